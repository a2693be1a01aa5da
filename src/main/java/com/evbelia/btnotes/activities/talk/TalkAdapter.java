/*
 * Binds talks to grid cards that show title, speaker, date and a preview of up to eleven
 * paragraphs; talks in a folder with a non-empty password show a placeholder image instead. Each
 * card's three-dot menu can move the talk to a folder (asking for the folder password first when
 * there is one), copy it, delete it, open it as a mind map, or export it as an XML file into a
 * chosen directory. The folder picker built by generateFolderDialog and the navigation in
 * onFolderClicked share the adapter, folders and selectedFolder fields, which each new dialog
 * resets. The talk list belongs to the caller: add and remove change it in place and notify the
 * RecyclerView.
 */
package com.evbelia.btnotes.activities.talk;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import ar.com.daidalos.afiledialog.FileChooserDialog;

import com.activeandroid.Model;
import com.activeandroid.query.Select;
import com.evbelia.btnotes.R;
import com.evbelia.btnotes.activities.note.MindMapActivity;
import com.evbelia.btnotes.activities.talk.folders.FolderListAdapter;
import com.evbelia.btnotes.common.Utils;
import com.evbelia.btnotes.common.XmlExporter;
import com.evbelia.btnotes.common.views.IconizedMenu;
import com.evbelia.btnotes.model.Folder;
import com.evbelia.btnotes.model.Paragraf;
import com.evbelia.btnotes.model.Talk;

import java.io.File;
import java.io.FileWriter;
import java.text.DateFormat;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

public class TalkAdapter extends RecyclerView.Adapter<TalkAdapter.ViewHolder> implements FolderListAdapter.FolderListListener {
    /**
     * Folder picker state shared between generateFolderDialog and onFolderClicked; only one
     * picker's state is held at a time.
     */
    private FolderListAdapter adapter;
    private List<Folder> folders;
    private Folder selectedFolder;

    public interface OnItemClickListener {
        void onItemClick(View v, int position);
    }

    /**
     * The caller's list itself, not a copy, so changes the caller makes need a notify call to
     * show.
     */
    private final List<Talk> values;
    OnItemClickListener mItemClickListener;

    /**
     * Card view holder; taps on the card go to the item listener, and taps on the three-dot image
     * open the action menu.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final TextView talkTitle;
        private final TextView talkDate;
        private final TextView talkSpeaker;
        private final CardView cardView;
        private final ImageView preview;
        private final LinearLayout previewLayout;
        private final ImageView dotsImage;
        private final SharedPreferences settings;
        /**
         * Used to build the preview lines in onBindViewHolder and to open the folder picker.
         */
        private final Context context;

        public ViewHolder(View v) {
            super(v);
            context = v.getContext();
            settings = v.getContext().getSharedPreferences("BTNOTES", Context.MODE_PRIVATE);
            talkTitle = (TextView) v.findViewById(R.id.talk_title);
            talkDate = (TextView) v.findViewById(R.id.talk_date);
            talkSpeaker = (TextView) v.findViewById(R.id.talk_speaker);
            cardView = (CardView) v.findViewById(R.id.card_view);
            dotsImage = (ImageView) v.findViewById(R.id.threedots);
            cardView.setOnClickListener(this);
            preview = (ImageView) v.findViewById(R.id.preview);
            previewLayout = (LinearLayout) v.findViewById(R.id.previewLinear);
            dotsImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPopup(v);
                }
            });
        }

        public void showPopup(final View v) {
            IconizedMenu popup = new IconizedMenu(v.getContext(), v);
            popup.setOnMenuItemClickListener(new IconizedMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // The talk is looked up when the item is clicked, using the holder's current
                    // adapter position, so it follows any insertions or removals made since
                    // binding.
                    final Talk talk = values.get(getAdapterPosition());
                    boolean doAction = true;
                    switch (item.getItemId()) {
                        case R.id.action_set_folder:
                            Dialog dialog;
                            // A folder with a password guards moving its talks; a null or empty
                            // password skips the prompt.
                            if (talk.folder != null && talk.folder.password != null && !talk.folder.password.equals("")) {
                                final EditText curpassword = new EditText(v.getContext());
                                AlertDialog.Builder passwordBuilder = TalkFolderAdapter.passwordPrompt(v.getContext(), curpassword);
                                passwordBuilder.setNegativeButton(v.getContext().getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                }).setPositiveButton(v.getContext().getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface confirmDialog, int which) {
                                        // Only an exact match with the stored password opens the
                                        // picker; any other text shows a wrong-password alert, and
                                        // the prompt closes in both cases.
                                        if (curpassword.getText().toString().equals(talk.folder.password)) {
                                            Dialog dialog = generateFolderDialog(context, talk);
                                            dialog.show();
                                        } else {
                                            AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                                            builder.setTitle(R.string.wrong_password).setMessage(R.string.wrong_password_msg)
                                                    .create().show();
                                        }
                                        confirmDialog.dismiss();
                                    }
                                });
                                dialog = passwordBuilder.create();
                                dialog.show();

                            } else {
                                dialog = generateFolderDialog(context, talk);
                                dialog.show();
                            }


                            break;
                        case R.id.action_copy:
                            talk.copy();
                            // After copying, the item listener gets the same click a plain tap on
                            // this card would send.
                            mItemClickListener.onItemClick(v, getAdapterPosition());
                            break;
                        case R.id.action_delete:
                            // The row is removed from the list before the database delete, because
                            // remove finds the position with indexOf on the list.
                            remove(talk);
                            talk.delete();
                            break;
                        case R.id.action_open_as_map:
                            Intent mindIntent = new Intent(v.getContext(), MindMapActivity.class);
                            mindIntent.putExtra("TALK_ID", talk.getId());
                            v.getContext().startActivity(mindIntent);
                            break;
                        case R.id.action_share:
                            FileChooserDialog dialogshare = new FileChooserDialog(v.getContext());
                            // Folder mode makes the chooser pick a directory, which arrives
                            // through the two-argument callback below.
                            dialogshare.setFolderMode(true);
                            dialogshare.show();
                            dialogshare.addListener(new FileChooserDialog.OnFileSelectedListener() {
                                @Override
                                public void onFileSelected(Dialog source, File folder, String name) {
                                    // This callback only closes the chooser and writes nothing.
                                    source.hide();
                                }

                                @Override
                                public void onFileSelected(Dialog source, File file) {
                                    source.hide();
                                    try {
                                        // The name is built from the talk id, e.g. id 42 gives
                                        // Talk_42_export.btnotes, so exporting the same talk again
                                        // reuses the file.
                                        File exportFile = new File(file, "Talk_" + talk.getId() + "_export.btnotes");
                                        if (!exportFile.exists()) {
                                            exportFile.createNewFile();
                                        }
                                        // FileWriter without append replaces any earlier export in
                                        // that file.
                                        FileWriter writer = new FileWriter(exportFile);
                                        try {
                                            XmlSerializer serializer = Xml.newSerializer();
                                            serializer.setOutput(writer);
                                            serializer.startDocument("UTF-8", true);
                                            XmlExporter.generateSingleTalk(serializer, talk);
                                            serializer.endDocument();
                                            writer.flush();
                                        } finally {
                                            // The writer is closed in finally, even when
                                            // serialization throws; the exception still reaches
                                            // the catch below.
                                            writer.close();
                                        }
                                        Toast toast = Toast.makeText(source.getContext(), v.getContext().getString(R.string.export_ok), Toast.LENGTH_LONG);
                                        toast.show();
                                    } catch (Exception e) {
                                        // Any failure, from creating the file to writing the XML,
                                        // ends here and is shown with the exception message added
                                        // to the error text.
                                        Toast toast = Toast.makeText(source.getContext(), v.getContext().getString(R.string.export_error) + e.getMessage(), Toast.LENGTH_LONG);
                                        toast.show();
                                        e.printStackTrace();
                                    }
                                }
                            });
                            break;
                        default:
                            // Returning false for unknown item ids leaves those clicks unhandled
                            // by this listener.
                            doAction = false;
                            break;
                    }
                    return doAction;
                }
            });
            MenuInflater inflater = popup.getMenuInflater();
            inflater.inflate(R.menu.menu_talk_item, popup.getMenu());
            popup.show();
        }

        @Override
        public void onClick(View v) {
            mItemClickListener.onItemClick(v, getAdapterPosition());
        }
    }

    /**
     * Builds a folder picker that starts at the root folders. It serves both folders and talks;
     * the target is the folder picked in this picker, none meaning the top level.
     */
    private Dialog generateFolderDialog(final Context context, final Model folderOrTalk) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        View dialog = LayoutInflater.from(context).inflate(R.layout.folder_dialog, null, false);
        ListView list = (ListView) dialog.findViewById(R.id.folderList);

        // Clears any choice left from an earlier picker, so confirming without tapping a folder
        // means the top level.
        selectedFolder = null;
        folders = new Select().from(Folder.class).where("parent is null").execute();
        adapter = new FolderListAdapter(context, folders);
        // Folder taps in the list go to onFolderClicked, which changes selectedFolder and the
        // folders shown.
        adapter.setListener(this);
        list.setAdapter(adapter);

        builder.setTitle(R.string.select_folder).setView(dialog)
                .setPositiveButton(R.string.select_folder, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (folderOrTalk instanceof Folder) {
                            // a folder cannot be moved into itself or into one of its descendants
                            // No folder picked moves it to the top level
                            if (selectedFolder != null && ((folderOrTalk.getId() != null && folderOrTalk.getId().equals(selectedFolder.getId())) ||
                                    Folder.isDescendent((Folder) folderOrTalk, selectedFolder))) {
                                new AlertDialog.Builder(context).setMessage(R.string.impossible_move).create().show();
                                return;
                            }
                            ((Folder) folderOrTalk).parent = selectedFolder;

                        } else {
                            ((Talk) folderOrTalk).folder = selectedFolder;
                        }
                        // Persists the new parent or folder; the impossible-move branch above
                        // returns before this, so nothing is saved then.
                        folderOrTalk.save();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        return builder.create();
    }

    @Override
    public void onFolderClicked(long folderId) {
        // The tapped folder becomes the move target immediately, before the user confirms.
        selectedFolder = Folder.load(Folder.class, folderId);
        adapter.clear();
        List<Folder> newFolders;
        // An id of -1 lists the root folders again; any other id lists that folder's children
        // under a parent row.
        if (folderId != -1L) {
            Folder parent = Folder.load(Folder.class, folderId).parent;
            newFolders = new Select().from(Folder.class)
                    .where("parent = ?", folderId).execute();
            if (parent != null) {
                // The parent is loaded just for this row and renamed ".." for display; it is added
                // even when null, which happens when the tapped folder is a root. For example,
                // tapping folder 5 whose parent is 2 lists folder 2 as ".." followed by the
                // children of 5.
                parent.name = "..";
            }
            adapter.add(parent);
        } else {
            newFolders = new Select().from(Folder.class)
                    .where("parent is null").execute();
        }
        adapter.addAll(newFolders);
    }

    public void SetOnItemClickListener(final OnItemClickListener mItemClickListener) {
        this.mItemClickListener = mItemClickListener;
    }

    /**
     * Inserts into the shared list and animates just that row in.
     */
    public void add(int position, Talk item) {
        values.add(position, item);
        notifyItemInserted(position);
    }

    public void remove(Talk item) {
        // The position comes from the list's indexOf, so the first element equal to the item is
        // removed.
        int position = values.indexOf(item);
        values.remove(position);
        notifyItemRemoved(position);
    }


    public TalkAdapter(List<Talk> list) {
        values = list;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent,
                                         int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_talks, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Talk talk = values.get(position);
        holder.talkTitle.setText(talk.title);
        holder.talkSpeaker.setText(talk.speaker);
        holder.talkDate.setText(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(talk.date));
        // Holders are recycled, so preview lines from the talk bound earlier must be cleared
        // before new ones are added.
        holder.previewLayout.removeAllViews();

        int i = 0;
        // The preview is shown only when the talk has no folder or its folder has no password;
        // otherwise the paragraph text stays hidden behind the preview image.
        if (talk.folder == null || (talk.folder.password == null || talk.folder.password.length() == 0)) {
            holder.previewLayout.setVisibility(View.VISIBLE);
            holder.preview.setVisibility(View.GONE);
            for (Paragraf p : talk.paragrafs()) {
                // The check runs before the increment, so i = 0 to 10 pass and at most 11
                // paragraphs are shown.
                if (i > 10)
                    break;
                i++;
                TextView t = new TextView(holder.context);
                t.setBackgroundColor(holder.context.getResources().getColor(R.color.transparent));
                // The paragraph colour is stored as a decimal integer string and is applied as
                // this line's background.
                setColor(t, Integer.parseInt(p.color));
                t.setTextSize(10);
                t.setMaxLines(1);
                t.setEllipsize(TextUtils.TruncateAt.END);
                // The paragraph text is HTML; it is rendered to styled text and trailing
                // whitespace is cut so one line shows as much as possible.
                t.setText(Utils.trimTrailingWhitespace(Html.fromHtml(p.text)));
                // Indentation is 10 px per level plus a 20 px base, e.g. indent 2 gives a 40 px
                // left padding.
                t.setPadding(p.indent * 10 + 20, 0, 20, 0);
                t.setAlpha(0.8f);
                holder.previewLayout.addView(t);
            }
        } else {
            holder.previewLayout.setVisibility(View.GONE);
            holder.preview.setVisibility(View.VISIBLE);
        }
    }

    private void setColor(View view, int c) {
        // -1 is skipped, which leaves the transparent background set in onBindViewHolder.
        if (c == -1)
            return;
        // mutate and newDrawable give this view its own drawable, so changing its colour does not
        // affect other views sharing the same state. The cast works because setBackgroundColor was
        // called first.
        ColorDrawable dr = (ColorDrawable) view.getBackground().mutate().getConstantState().newDrawable();
        dr.setColor(c);
        Utils.setViewBackgroundWithoutResettingPadding(view, dr);
    }

    @Override
    public int getItemCount() {
        return values.size();
    }
}
