// Stand-in for the aFileDialog library's FileChooserDialog (not served by any registry here):
// a dialog that browses external storage and reports the chosen file, or folder in folder mode.
package ar.com.daidalos.afiledialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FileChooserDialog extends Dialog {

    public interface OnFileSelectedListener {
        void onFileSelected(Dialog source, File file);

        /**
         * This stub never calls this overload, so listeners get only the single-file call; the
         * aFileDialog library calls it when the user types the name of a new file to create in
         * folder, which this dialog offers no way to do.
         */
        void onFileSelected(Dialog source, File folder, String name);
    }

    private final List<OnFileSelectedListener> listeners = new ArrayList<>();
    private final ArrayAdapter<String> adapter;
    private final List<File> entries = new ArrayList<>();
    private final Button select;
    private boolean folderMode;
    private File current;

    public FileChooserDialog(Context context) {
        super(context);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        // In folder mode this button picks the folder being shown.
        select = new Button(context);
        select.setId(android.R.id.button1);
        select.setText(android.R.string.ok);
        select.setVisibility(View.GONE);
        select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifySelected(current);
            }
        });
        ListView list = new ListView(context);
        list.setId(android.R.id.list);
        adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                File f = entries.get(position);
                if (f.isDirectory()) {
                    browse(f);
                } else {
                    notifySelected(f);
                }
            }
        });
        layout.addView(select);
        layout.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(layout);
        browse(Environment.getExternalStorageDirectory());
    }

    public void setFolderMode(boolean folderMode) {
        this.folderMode = folderMode;
        select.setVisibility(folderMode ? View.VISIBLE : View.GONE);
        browse(current);
    }

    public void addListener(OnFileSelectedListener listener) {
        listeners.add(listener);
    }

    /** Lists the parent as "..", then the subfolders and, unless in folder mode, the files. */
    private void browse(File folder) {
        current = folder;
        setTitle(folder.getAbsolutePath());
        entries.clear();
        adapter.clear();
        if (folder.getParentFile() != null) {
            entries.add(folder.getParentFile());
            adapter.add("..");
        }
        File[] files = folder.listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File f : files) {
                if (f.isDirectory()) {
                    entries.add(f);
                    adapter.add(f.getName() + "/");
                }
            }
            for (File f : files) {
                if (!folderMode && f.isFile()) {
                    entries.add(f);
                    adapter.add(f.getName());
                }
            }
        }
    }

    private void notifySelected(File file) {
        for (OnFileSelectedListener l : new ArrayList<>(listeners)) {
            l.onFileSelected(this, file);
        }
    }
}
