/*
 * Binds Folder entries to rows that show the folder name, or ".." for a null entry. Each row click
 * goes to a FolderListListener as the folder's id, or as -1 for a null entry. setListener must be
 * called before any row is clicked.
 */
package com.evbelia.btnotes.activities.talk.folders;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.evbelia.btnotes.R;
import com.evbelia.btnotes.model.Folder;

import java.util.List;

public class FolderListAdapter extends ArrayAdapter<Folder> {

    private final Context context;
    private final List<Folder> values;
    private FolderListListener listener;

    public FolderListAdapter(Context context, List<Folder> values) {
        // The layout given to the superclass is not used for rows, because getView inflates its
        // own layout.
        super(context, R.layout.simple_list_reference , values);
        this.context = context;
        this.values = values;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View rowView = convertView;

        if(convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.layout_icon_node, parent, false);
        }

        final TextView textView = (TextView) rowView.findViewById(R.id.node_value);
        // A null entry stands for the parent folder link
        textView.setText(values.get(position) != null ? values.get(position).name : "..");
        // The click handler is set on every bind. A recycled row therefore drops the handler of
        // its previous position and reads the entry at the current position when clicked.
        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onFolderClicked( values.get(position)!=null ? values.get(position).getId() : -1);
            }
        });



        return rowView;
    }

    public void setListener(FolderListListener listener) {
        this.listener = listener;
    }

    public interface FolderListListener {
        void onFolderClicked(long folderId);
    }
}
