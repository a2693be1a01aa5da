/*
 * Shows a mixed list of talks and folders as cards and runs the actions offered from each card's
 * three-dots menu. For talks, the menu can move, delete or open the talk as a mind map. For
 * folders, it can export the folder to a file, rename it, set or remove its password, delete it or
 * move it. A password-protected folder asks for its password before these actions go ahead. Moves
 * use a folder-chooser dialog whose list reports clicks back to this adapter, which tracks the
 * chosen target in selectedFolder. After each database change, refresh() asks the owner to reload
 * the list.
 */
package com.evbelia.btnotes.activities.talk;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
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

/**
 * Works on the caller's List<Item> directly, so a position in that list is the adapter position.
 * It also acts as the FolderListListener of the move dialog's folder list.
 */
public class TalkFolderAdapter extends RecyclerView.Adapter<TalkFolderAdapter.ViewHolder>
        implements FolderListAdapter.FolderListListener{

    /**
     * The same list instance given to the constructor. add and remove change it and send the
     * matching RecyclerView notifications.
     */
    private final List<Item> values;
    /**
     * Called with the tapped card's Item. It must be set through SetOnItemClickListener before any
     * card can be tapped.
     */
    OnItemClickListener mItemClickListener;
    /**
     * Taken from the parent in onCreateViewHolder. The popup handlers and the locked-talk icon in
     * onBindViewHolder rely on it being set by then.
     */
    private Context context;
    /**
     * The list adapter of the move dialog that is currently open. generateFolderDialog replaces
     * it, and enterFolder refills it.
     */
    private FolderListAdapter adapter;
    private List<Folder> folders;
    /**
     * The target of the pending move; null means the top level. Each new move dialog resets it,
     * and each folder clicked in that dialog sets it.
     */
    private Folder selectedFolder;
    private Listener listener;

    /**
     * Implemented by the owner, which is told after a folder or talk has been saved or deleted so
     * it can rebuild the list.
     */
    public interface Listener {
        void needRefresh();
    }

    public interface OnItemClickListener {
        void onItemClick(View view, Item item );
    }

    /**
     * Does nothing when no listener has been set.
     */
    private void refresh() {
        if (listener != null) {
            listener.needRefresh();
        }
    }


    /**
     * Fills the given builder, which is the per-click builder from the folder menu, with a
     * password field and shows it. OK stores the typed text as the new password. The remove button
     * appears only when the folder already has a non-empty password.
     */
    private void setPassword(final Context context, final AlertDialog.Builder builder,final Folder folder) {

        builder.setTitle(context.getResources().getString(R.string.enter_password));

        final EditText password = new EditText(context);
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        password.setTextColor(context.getResources().getColor(R.color.primary_text));
        builder.setView(password);
        builder.setPositiveButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                    // Saving empty text stores "", and every password check in this class treats
                    // "" the same as no password.
                    folder.password = password.getText().toString();
                    folder.save();
                refresh();
                    dialog.dismiss();
            }
        });

        if (folder.password != null && !"".equals(folder.password)) {
            builder.setNegativeButton(context.getResources().getString(R.string.remove_password), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                        // Null clears the lock, so later checks skip the password prompt for this
                        // folder.
                        folder.password = null;
                        folder.save();
                    refresh();
                }
            });
        }
        builder.setNeutralButton(context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Builds the move dialog for a Folder or, for any other model, a Talk. It starts with the
     * top-level folders. Clicking folders in the list moves through the tree and sets
     * selectedFolder, and OK applies the result.
     */
    private Dialog generateFolderDialog(final Context context, final Model folderOrTalk) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);

        final View view = LayoutInflater.from(context).inflate(R.layout.folder_dialog, null, false);

        final ListView list = (ListView) view.findViewById(R.id.folderList);

        // Cleared so the choice from an earlier dialog does not carry over. If nothing is clicked,
        // OK moves the item to the top level.
        selectedFolder = null;
        folders = new Select().from(Folder.class).where("parent is null").execute();
        adapter = new FolderListAdapter(context, folders);
        // Folder clicks in this list come back to onFolderClicked, which both selects the folder
        // and shows its contents.
        adapter.setListener(this);

        list.setAdapter(adapter);

        builder.setTitle(R.string.select_folder).setView(view).setPositiveButton(R.string.select_folder, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if(folderOrTalk instanceof Folder) {
                    // A folder cannot be moved into itself or into one of its descendants
                    // No folder picked (still at the top of the chooser) moves it to the top level
                    if(selectedFolder != null && (folderOrTalk.getId().equals(selectedFolder.getId()) || Folder.isDescendent((Folder) folderOrTalk, selectedFolder))) {
                        // Returns without saving, so the folder keeps its current parent.
                        new AlertDialog.Builder(context).setMessage(R.string.impossible_move).create().show();
                        return;
                    } else {
                        ((Folder)folderOrTalk).parent = selectedFolder;
                    }
                } else {
                    ((Talk) folderOrTalk).folder = selectedFolder;
                }
                // Saves the new parent or folder link, then asks the owner to reload so the card
                // list matches.
                folderOrTalk.save();
                refresh();
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });

        return builder.create();
    }

    /**
     * Called by the move dialog's folder list with the clicked folder's id. A folder with a
     * non-empty password is opened only after the typed text matches it. Any other folder, or an
     * id that does not load, is opened at once.
     */
    @Override
    public void onFolderClicked(final long folderId) {
        final Folder intentFolder = Folder.load(Folder.class, folderId);

        if(intentFolder != null && intentFolder.password != null && intentFolder.password.length() > 0) {
            // The pending move target is set before the prompt appears.
            selectedFolder = intentFolder;
            final EditText curpassword = new EditText(context);
            AlertDialog.Builder passwordBuilder = passwordPrompt(context, curpassword);
            passwordBuilder.setNegativeButton(context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).setPositiveButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface confirmDialog, int which) {
                    // Compares against selectedFolder, which at this point is the folder loaded
                    // above.
                    if(curpassword.getText().toString().equals(selectedFolder.password)) {
                        enterFolder(folderId);
                    } else {
                        new AlertDialog.Builder(context).setTitle(R.string.wrong_password).setMessage(R.string.wrong_password_msg).create().show();
                    }
                    confirmDialog.dismiss();
                }
            }).create().show();
        } else {
            selectedFolder = intentFolder;
            enterFolder(folderId);
        }
    }

    /**
     * Replaces the chooser's entries with the children of folderId. The first entry is that
     * folder's parent, renamed to "..". For example, for folder B inside A with children C and D,
     * the entries become A shown as "..", C, D. For a top-level folder, the parent is null and
     * that null is added first. An id of -1 lists the top-level folders with no ".." entry.
     */
    private void enterFolder(long folderId) {
        adapter.clear();

        List<Folder> newFolders;

        if (folderId != -1) {
            final Folder parent = Folder.load(Folder.class, folderId).parent;
            newFolders = new Select().from(Folder.class).where("parent = ?", folderId).execute();
            if (parent != null) {
                // The name is changed only on the loaded object, for display in the chooser;
                // nothing here saves it.
                parent.name = "..";
            }
            adapter.add(parent);
        } else {
            newFolders = new Select().from(Folder.class).where("parent is null").execute();
        }
        adapter.addAll(newFolders);
    }

    public void SetOnItemClickListener(final OnItemClickListener mItemClickListener) {
        this.mItemClickListener = mItemClickListener;
    }

    /**
     * Inserts and notifies for that one position, so only the new row is bound and animated.
     */
    public void add(int position, Item item) {
        values.add(position, item);
        notifyItemInserted(position);
    }

    /**
     * The item must be in the list, because its index found by indexOf is used directly for both
     * the removal and the notification.
     */
    public void remove(Item item) {
        int position = values.indexOf(item);
        values.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * Keeps the caller's list instead of copying it, so the caller and this adapter share the same
     * contents.
     */
    public TalkFolderAdapter(List<Item> items) {
        values = items;
    }

    /**
     * Makes the field a password field and gives a builder that asks for the current password in it.
     */
    static AlertDialog.Builder passwordPrompt(Context context, EditText curpassword) {
        curpassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        curpassword.setTextColor(context.getResources().getColor(R.color.primary_text));
        // The caller adds its own buttons and shows the dialog. Both the adapter and ViewHolder
        // use this, so it is static.
        return new AlertDialog.Builder(context).setTitle(R.string.enter_current_password).setView(curpassword);
    }

    /**
     * Holds the views of one card. The card is bound to whatever Item sits at its current adapter
     * position.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final LinearLayout previewLayout;
        private final TextView talkTitle;
        private final TextView talkSpeaker;
        private final TextView talkDate;
        private final CardView cardView;
        private final ImageView dotsImage;
        private final ImageView preview;
        private final Context context;

        public ViewHolder(View v) {
            super(v);
            context = v.getContext();
            talkTitle = (TextView) v.findViewById(R.id.talk_title);
            talkDate = (TextView) v.findViewById(R.id.talk_date);
            talkSpeaker = (TextView) v.findViewById(R.id.talk_speaker);
            cardView = (CardView) v.findViewById(R.id.card_view);
            dotsImage = (ImageView) v.findViewById(R.id.threedots);
            // A tap on the card goes to the item click listener, while a tap on the three dots
            // opens the action menu.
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

        /**
         * Picks the talk or folder menu from the item type when the menu opens. The click handler
         * looks up the item again at the holder's adapter position when an entry is chosen.
         */
        public void showPopup(final View v) {
            final IconizedMenu popup = new IconizedMenu(v.getContext(), v);
            popup.setOnMenuItemClickListener(new IconizedMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Each case of the talk branch returns, so the folder code below runs only for
                    // folder items.
                    if (values.get(getAdapterPosition()).type.equals(Item.ItemType.TALK)) {
                        final Talk talk = Talk.load(Talk.class, values.get(getAdapterPosition()).id);
                        switch (item.getItemId()) {
                            case R.id.action_set_folder:
                                // A talk inside a locked folder can be moved only after that
                                // folder's password is typed correctly.
                                if (talk.folder != null && talk.folder.password != null && !talk.folder.password.equals("")) {
                                    final EditText curpassword = new EditText(v.getContext());
                                    AlertDialog.Builder passwordBuilder = passwordPrompt(v.getContext(), curpassword);
                                    passwordBuilder.setNegativeButton(v.getContext().getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }).setPositiveButton(v.getContext().getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface confirmDialog, int which) {
                                            if (curpassword.getText().toString().equals(talk.folder.password)) {
                                                // Uses the ViewHolder's own context field, which was
                                                // taken from the card view.
                                                final Dialog dialog = generateFolderDialog(context, talk);
                                                dialog.show();

                                            } else {
                                                new AlertDialog.Builder(v.getContext()).setTitle(R.string.wrong_password).setMessage(R.string.wrong_password_msg).create().show();
                                            }
                                            confirmDialog.dismiss();
                                        }
                                    }).create().show();
                                } else {
                                    final Dialog dialog = generateFolderDialog(context, talk);
                                    dialog.show();
                                }
                                // Runs as soon as a dialog has been shown, before any choice is
                                // made; the move itself triggers another refresh from the dialog's
                                // OK handler.
                                refresh();
                                return true;
                            case R.id.action_delete:
                                // The row is taken out of the list and its removal notified first.
                                // Then the talk's row is deleted, and the owner is asked to
                                // reload.
                                remove(values.get(getAdapterPosition()));
                                talk.delete();
                                refresh();
                                return true;
                            case R.id.action_open_as_map:
                                Intent intent = new Intent(v.getContext(), MindMapActivity.class);
                                // Passes the talk's database id under the "TALK_ID" key to the
                                // mind-map screen.
                                intent.putExtra("TALK_ID", talk.getId());
                                v.getContext().startActivity(intent);
                                return true;
                            default:
                                return false;
                        }
                    }

                    // Only folder items reach this point, so the Item id is loaded as a Folder.
                    final Folder folder = Folder.load(Folder.class, values.get(getAdapterPosition()).id);
                    // Created fresh for each menu click and used by both the rename and the
                    // password paths.
                    final AlertDialog.Builder folderBuilder = new AlertDialog.Builder(context);

                    switch (item.getItemId()) {
                        case R.id.action_share:
                            final FileChooserDialog dialogshare = new FileChooserDialog(v.getContext());
                            // Folder mode means the user picks a directory, and the export file is
                            // created inside it.
                            dialogshare.setFolderMode(true);
                            // A locked folder is shared only after its password is entered.
                            if (folder.password != null && !folder.password.equals("")) {
                                final EditText curpassword = new EditText(context);
                                AlertDialog.Builder passwordBuilder = passwordPrompt(context, curpassword);
                                passwordBuilder.setNegativeButton(context.getResources().getString(R.string.cancel), null).setPositiveButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface confirmDialog, int which) {
                                        if (curpassword.getText().toString().equals(folder.password)) {
                                            dialogshare.show();
                                        } else {
                                            new AlertDialog.Builder(context).setTitle(R.string.wrong_password).setMessage(R.string.wrong_password_msg).create().show();
                                        }
                                    }
                                }).create().show();
                            } else {
                                dialogshare.show();
                            }
                            // The listener is attached after the chooser or password prompt is
                            // shown, but its callbacks run only when the user picks a directory.
                            dialogshare.addListener(new FileChooserDialog.OnFileSelectedListener() {
                                @Override
                                public void onFileSelected(Dialog source, File file) {
                                    source.hide();
                                    try {
                                        // The name comes from the folder id; for folder 7 it is
                                        // "Folder_7_export.btnotes". FileWriter truncates an
                                        // existing file, so a second export replaces the first.
                                        File exportFile = new File(file, "Folder_" + folder.getId() + "_export.btnotes");
                                        if (!exportFile.exists()) {
                                            exportFile.createNewFile();
                                        }
                                        FileWriter writer = new FileWriter(exportFile);
                                        // The finally block closes the writer even if the export
                                        // throws. The exception is then reported by the toast
                                        // below.
                                        try {
                                            XmlExporter.exportFolder(writer, folder);
                                            writer.flush();
                                        } finally {
                                            writer.close();
                                        }

                                        Toast toast = Toast.makeText(source.getContext(), v.getContext().getString(R.string.export_ok), Toast.LENGTH_LONG);
                                        toast.show();
                                    } catch (Exception e) {
                                        // Shows the export error text followed by the exception's
                                        // message.
                                        Toast toast = Toast.makeText(source.getContext(), v.getContext().getString(R.string.export_error) +e.getMessage(), Toast.LENGTH_LONG);
                                        toast.show();
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onFileSelected(Dialog source, File folder, String name) {
                                    source.hide();
                                }
                            });

                            return true;
                        case R.id.btn_modify:
                            // Opens a rename dialog filled with the current name. OK saves
                            // whatever text is in the field, including empty text.
                            folderBuilder.setTitle(context.getResources().getString(R.string.enter_folder_name));

                            final EditText folderName = new EditText(context);
                            folderName.setText(folder.name);
                            folderName.setTextColor(context.getResources().getColor(R.color.primary_text));
                            folderBuilder.setView(folderName);
                            folderBuilder.setPositiveButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    folder.name = folderName.getText().toString();
                                    folder.save();
                                    refresh();
                                }
                            });
                            folderBuilder.setNegativeButton(context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            folderBuilder.create().show();
                            return true;
                        case R.id.btn_password:
                            // A folder that already has a password needs that password before it
                            // can be changed or removed. An unlocked folder goes straight to
                            // setPassword.
                            if (folder.password != null && !folder.password.equals("")) {
                                final EditText curpassword = new EditText(context);
                                AlertDialog.Builder passwordBuilder = passwordPrompt(context, curpassword);
                                passwordBuilder.setNegativeButton(context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).setPositiveButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface confirmDialog, int which) {
                                        if (curpassword.getText().toString().equals(folder.password)) {
                                            setPassword(context, folderBuilder, folder);
                                        } else {
                                            new AlertDialog.Builder(context).setTitle(R.string.wrong_password).setMessage(R.string.wrong_password_msg).create().show();
                                        }
                                        confirmDialog.dismiss();
                                    }
                                }).create().show();
                            } else {
                                setPassword(context, folderBuilder, folder);
                            }

                            return true;
                        case R.id.btn_delete:
                            // Unlike deleting a talk, the folder's row stays in values here, so
                            // the updated list comes from the owner's refresh.
                            folder.delete();
                            refresh();
                            return true;
                        case R.id.btn_change_folder:
                            // The folder being moved is passed to the move dialog, which blocks
                            // moving it into itself or into one of its own descendants.
                            final Dialog dialog = generateFolderDialog(context, folder);
                            dialog.show();
                            return true;
                    }
                    // Menu ids not handled here return false, so the popup does not treat the
                    // click as handled.
                    return false;
                }
            });

            MenuInflater inflater = popup.getMenuInflater();
            if (values.get(getAdapterPosition()).type.equals(Item.ItemType.TALK)) {
                inflater.inflate(R.menu.menu_talk_item, popup.getMenu());
            } else {
                inflater.inflate(R.menu.menu_folder_item, popup.getMenu());
            }
            popup.show();
        }

        @Override
        public void onClick(View v) {
            // Passes the Item at the holder's current position, which can differ from the position
            // it was bound at after inserts or removals.
            mItemClickListener.onItemClick(v, values.get(getAdapterPosition()));

        }
    }

    /**
     * Every card uses the same layout. The parent's context is stored in the adapter's field,
     * which later dialogs use.
     */
    @Override
    public TalkFolderAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                           int viewType) {
        context = parent.getContext();
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_talks, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final Item item = values.get(position);

        // Folders show only the folder icon, and the text preview is hidden.
        if (item.type.equals(Item.ItemType.FOLDER)) {
            holder.previewLayout.setVisibility(View.GONE);
            holder.preview.setVisibility(View.VISIBLE);
            holder.preview.setImageDrawable(holder.context.getResources().getDrawable(R.drawable.ic_folder_black_48dp));
        } else {
            // Recycled holders still hold preview lines from their last item, so those are removed
            // before new ones are added.
            holder.previewLayout.removeAllViews();
            int i = 0;
            // When item.password is true, a lock icon is shown instead of the paragraph text.
            if (!item.password) {
                holder.previewLayout.setVisibility(View.VISIBLE);
                holder.preview.setVisibility(View.GONE);
                for (Paragraf p : item.paragraf) {
                    // i counts up from 0, and lines are added while i is at most 10. The twelfth
                    // paragraph finds i at 11 and breaks, so at most 11 lines are shown.
                    if (i <= 10) {
                        i++;
                    } else {
                        break;
                    }

                    TextView t = new TextView(holder.context);
                    t.setBackgroundColor(holder.context.getResources().getColor(R.color.transparent));

                    // The paragraph color is stored as text holding an int. Text that is not a
                    // number makes parseInt throw a NumberFormatException.
                    setColor(t, Integer.parseInt(p.color));

                    t.setTextSize(10);
                    t.setMaxLines(1);
                    t.setEllipsize(TextUtils.TruncateAt.END);
                    // Renders the paragraph's HTML into styled text and trims trailing whitespace,
                    // so each line stays on one row.
                    t.setText(Utils.trimTrailingWhitespace(Html.fromHtml(p.text)));
                    // Left padding grows with indent; for example, indent 2 gives 2*10+20 = 40
                    // pixels.
                    t.setPadding(p.indent * 10 + 20, 0, 20, 0);
                    t.setAlpha(0.8f);

                    holder.previewLayout.addView(t);
                }
            } else {
                holder.preview.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_lock_outline_black_48dp));
                holder.previewLayout.setVisibility(View.GONE);
                holder.preview.setVisibility(View.VISIBLE);
            }
        }
        holder.talkTitle.setText(item.title);
        holder.talkSpeaker.setText(item.speaker);
        // Formats the date as short date and time in the default locale. A null date clears the
        // field, so a recycled card does not show an old date.
        if (item.date != null) {
            holder.talkDate.setText(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(item.date));
        } else {
            holder.talkDate.setText("");
        }
    }

    /**
     * White is skipped, so the transparent background set in onBindViewHolder stays. For other
     * colors, the view's background must be a ColorDrawable. It is copied from its mutated
     * constant state, recolored and set back without changing the padding applied earlier.
     */
    private void setColor(View v, int color) {
        if (color == Color.WHITE) return;
        ColorDrawable dr = (ColorDrawable) v.getBackground().mutate().getConstantState().newDrawable();
        dr.setColor(color);
        Utils.setViewBackgroundWithoutResettingPadding(v, dr);

    }

    /**
     * Without a listener, refresh() does nothing after saves and deletes.
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // The count follows the shared list, so changes made outside add and remove show up only
        // when the owner sends its own notifications.
        return values.size();
    }
}
