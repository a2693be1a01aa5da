/*
 * Edits which tags are linked to one paragraf, stored in the Tag and TagParagraf tables. The
 * constructor shows every saved tag as a TagView in the flow layout, marked active when a link to
 * this paragraf exists. The edit row finds or creates a tag by name and adds it as active. The
 * link table does not change until the positive button, which rewrites this paragraf's links from
 * the active views, deletes tags left with no link at all, and has the manager save. Tags created
 * in the edit row are saved at once, so they stay stored even if the dialog is then cancelled.
 */
package com.evbelia.btnotes.activities.note;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.evbelia.btnotes.R;
import com.evbelia.btnotes.common.views.FlowLayout;
import com.evbelia.btnotes.common.views.TagView;
import com.evbelia.btnotes.model.Paragraf;
import com.evbelia.btnotes.model.Tag;
import com.evbelia.btnotes.model.TagParagraf;

import java.util.List;

public class TagDialog extends AlertDialog {

    /**
     * Holds one TagView per shown tag; the positive button reads these children to decide which
     * link rows to write.
     */
    private final FlowLayout flowLayout;
    /**
     * Message shown in place of the flow while it has no tags.
     */
    private final TextView noTags;

    public TagDialog(final Context context,final Paragraf paragraf, final ParagrafManager manager) {
        super(context);
        setTitle(R.string.tag_dialog_title);
        View v = LayoutInflater.from(context).inflate(R.layout.add_tag_dialog, null, false);
        // Resize mode lets the window shrink when the keyboard opens, so the tag edit field stays
        // visible.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setView(v);
        final Button addTag = (Button) v.findViewById(R.id.add_tag);
        final Button addTagOk = (Button) v.findViewById(R.id.add_tag_ok);
        final EditText editTag = (EditText) v.findViewById(R.id.edit_tag);
        noTags = (TextView) v.findViewById(R.id.not_tags);
        flowLayout = (FlowLayout) v.findViewById(R.id.flow_layout);
        final LinearLayout editLayout = (LinearLayout) v.findViewById(R.id.edit_layout);

        // Swaps the add button for the edit row; the confirm button in that row swaps them back.
        addTag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editLayout.setVisibility(View.VISIBLE);
                editLayout.requestFocus();
                addTag.setVisibility(View.GONE);
            }
        });
        editTag.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Keeping confirm disabled while the field is empty stops a tag with an empty name
                // from being looked up or created.
                addTagOk.setEnabled((editTag.getText().length() > 0));
            }
        });
        addTagOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tag tag;
                // Reuses a stored tag with exactly this name, so typing an existing name links
                // that tag rather than saving a second row with the same name.
                List<Tag> exists = new Select()
                        .from(Tag.class)
                        .where("name = ?", editTag.getText().toString())
                        .execute();
                if(exists.size()>0){
                    tag = exists.get(0);
                }
                else{
                    tag = new Tag(editTag.getText().toString());
                    // Saving here gives the tag an id, which the duplicate check below compares
                    // and the later link rows store.
                    tag.save();
                }

                // A tag already shown is replaced, so it appears and is linked once.
                for (int i = flowLayout.getChildCount() - 1; i >= 0; i--) {
                    // Walking from the last child down keeps the indexes still to be checked valid
                    // after removeViewAt shifts later children.
                    if (((TagView) flowLayout.getChildAt(i)).getTagObject().getId().equals(tag.getId())) flowLayout.removeViewAt(i);
                }
                TagView tagView = new TagView(context, tag);
                // A tag added here starts active, so pressing OK links it to this paragraf.
                tagView.setActive(true);
                editTag.setText("");
                flowLayout.addView(tagView);
                redrawFlow();
                editLayout.setVisibility(View.GONE);
                addTag.setVisibility(View.VISIBLE);
            }
        });

        // Links of other paragrafs are untouched because the delete is filtered by this paragraf's
        // id.
        setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //Replace the paragraf's tag links with the active tags
                new Delete()
                        .from(TagParagraf.class)
                        .where("paragraf = ?", paragraf.getId())
                        .execute();
                // A view left inactive gets no link row, so unticking a tag drops its link.
                for (int i = 0; i < flowLayout.getChildCount(); i++) {
                    TagView tv = (TagView) flowLayout.getChildAt(i);
                    if (tv.isActive()) {
                        TagParagraf tp = new TagParagraf(tv.getTagObject(), paragraf);
                        tp.save();
                    }
                }
                // cleanTags must run after the new links are saved; otherwise a tag just linked
                // here would still count as unused and be deleted.
                cleanTags();
                manager.saveCurrent();
                dialog.dismiss();
            }
        });
        // Cancel only dismisses, so active or inactive changes made in the flow are not written.
        setButton(AlertDialog.BUTTON_NEUTRAL, context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // One link query per tag sets its starting state; with tags A and B and only A linked to
        // this paragraf, A starts active and B inactive.
        List<Tag> tags = new Select()
                .from(Tag.class)
                .execute();
        for (Tag tag : tags) {
            TagView tv = new TagView(context, tag);
            List<TagParagraf> links = new Select()
                    .from(TagParagraf.class)
                    .where("paragraf = ? AND tag = ?", paragraf.getId(),tag.getId())
                    .execute();
            if(links.size()>0){
                tv.setActive(true);
            }
            flowLayout.addView(tv);
        }
        redrawFlow();
    }

    /**
     * Switches from the empty message to the flow once a tag exists; nothing switches back, since
     * adding a tag removes at most one matching view before adding one.
     */
    private void redrawFlow() {
        if(flowLayout.getChildCount()>0){
            flowLayout.setVisibility(View.VISIBLE);
            noTags.setVisibility(View.GONE);
        }
    }

    /**
     * Scans the whole Tag table, not only this paragraf's tags: any tag with no link to any
     * paragraf is deleted, such as one created in the edit row and then left inactive.
     */
    private void cleanTags(){
        //Delete tags without paragrafs
        List<Tag> tags = new Select()
                .from(Tag.class)
                .execute();
        for(Tag tag : tags){
            List<TagParagraf> links = new Select()
                    .from(TagParagraf.class)
                    .where("tag = ?", tag.getId())
                    .execute();
            if(links.size()==0){
                tag.delete();
            }
        }
    }
}
