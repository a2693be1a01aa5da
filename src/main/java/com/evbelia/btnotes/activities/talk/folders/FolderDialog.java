/*
 * Shows the folder tree as a navigable list. It starts with the folders whose parent is null, and
 * on each row click it rebuilds the same adapter from the database with the clicked folder's
 * children. Clicks arrive through FolderListListener as a folder id, or as -1 for a null row.
 */
package com.evbelia.btnotes.activities.talk.folders;

import android.app.Dialog;
import android.content.Context;
import android.widget.ListView;

import com.activeandroid.query.Select;
import com.evbelia.btnotes.R;
import com.evbelia.btnotes.model.Folder;
import com.evbelia.btnotes.model.Talk;

import java.util.List;

public class FolderDialog extends Dialog implements FolderListAdapter.FolderListListener{


    private final Talk talk;
    private FolderListAdapter adapter;
    private  long currentFolderId ;
    private final List<Folder> folders;

    public FolderDialog(Context context, Talk talk){
        super(context);
        setContentView(R.layout.folder_dialog);
        ListView list = (ListView)findViewById(R.id.folderList);

        this.folders = new Select().from(Folder.class).where("parent is null").execute();

        adapter = new FolderListAdapter(context, folders);
        adapter.setListener(this);
        list.setAdapter(adapter);
        this.talk = talk;
    }

    @Override
    public void onFolderClicked(long folderId){
       this.adapter.clear();
        List<Folder> newFolders;
       // -1 comes from a null row and returns to the top level. Otherwise the first row is the
       // clicked folder's parent renamed to "..", or null when the clicked folder is top-level, so
       // either way the row reads ".." and leads one level up.
       if(folderId!=-1) {
           final Folder parent = Folder.load(Folder.class, folderId).parent;
           newFolders = new Select().from(Folder.class).where("parent = ?", folderId).execute();
           if(parent!=null){
               parent.name = "..";
           }
           adapter.add(parent);
       } else {
           newFolders = new Select().from(Folder.class).where("parent is null").execute();
       }

        adapter.addAll(newFolders);
    }

}
