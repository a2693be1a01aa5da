/*
 * Fills the reference list under the paragraph editor, one row per detected Reference, with the
 * reference label and its verse content. For each row it looks up the reference's verses in other
 * talks and shows a history icon when any exist; tapping the icon opens TalkCrossReferenceDialog.
 * A long press on the label opens an external full-bible activity at that book, chapter and verse.
 * The list passed to the constructor is kept as values, so the dialog's clear and addAll change
 * what getView reads.
 */
package com.evbelia.btnotes.activities.note;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evbelia.btnotes.R;
import com.evbelia.btnotes.model.Talk;
import com.evbelia.btnotes.model.Verse;
import com.evbelia.nwtutils.Reference;

import java.util.ArrayList;
import java.util.List;

/**
 * Class that manage display references in bottom of paragraph dialog
 */
public class ReferencesArrayAdapter extends ArrayAdapter<Reference> {
    /**
     * Context
     */
    private final Context context;
    /**
     * List of reference has been found in text
     */
    private final List<Reference> values;
    /**
     * Constant for call main reference activity
     */
    public final static String SELECTED_BOOK = "selectedBook";
    /**
     * Constant for call main reference activity
     */
    public final static String SELECTED_CHAP = "selectedChap";
    /**
     * Constant for call main reference activity
     */
    public final static String SELECTED_VERSE = "selectedVerse";
    /**
     * Size on reference text
     */
    private float textSize = 16f;

    /**
     * Talk of the paragraph being edited; its id is excluded when searching for verses in other
     * talks.
     */
    private final Talk talk;

    /**
     * Ctor for reference objects
     *
     * @param context  main
     * @param talk     talk the paragraph belongs to
     * @param selected list of references found
     */
    public ReferencesArrayAdapter(final Context context, final Talk talk, final List<Reference> selected) {
        // The layout id given to super is not used for rows, because getView inflates the layout
        // itself.
        super(context, R.layout.simple_list_reference, selected);
        this.context = context;
        this.values = selected;
        this.talk = talk;
    }

    /**
     * Change verse text size in bible
     *
     * @param size of font
     */
    public void setBibleTextSize(float size) {
        // Applies to rows drawn afterwards; the reference label is always 2sp larger than the
        // verse text.
        this.textSize = size;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        // A recycled row is reused as is; only a new row is inflated.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.simple_list_reference, parent, false);
        }
        final TextView referenceText = (TextView) view.findViewById(R.id.reference);
        final TextView verseText = (TextView) view.findViewById(R.id.text);
        final ImageView history = (ImageView) view.findViewById(R.id.history);
        referenceText.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize + 2);
        verseText.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        // verses of this reference used in other talks, one per talk
        List<Verse> externalVerses = new ArrayList<>();
        // Each verse id is looked up in other talks, and only the first verse per talk id is kept.
        // For example, ids A and B both used in talk 7 give one entry.
        for (String verseid : values.get(position).getVerseIds()) {
            List<Verse> versesub = Verse.getExternalTalks(verseid, talk.getId());
            for (Verse v : versesub) {
                boolean exist = false;
                for (Verse exv : externalVerses) {
                    if (v.talk.getId() == exv.talk.getId()) {
                        exist = true;
                        break;
                    }
                }
                if (!exist)
                    externalVerses.add(v);
            }
        }
        referenceText.setText(values.get(position).toString());
        // Targets the activity by explicit package and class name. NEW_TASK lets a non-activity
        // context start it. If the app is missing, a toast is shown. Returning true consumes the
        // long press.
        referenceText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                Intent myIntent = new Intent();
                myIntent.setClassName("com.evbelia.floatingbible", "com.evbelia.floatingbible.fullbible.FullBibleActivity");
                myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                myIntent.putExtra(SELECTED_BOOK, values.get(position).book);
                myIntent.putExtra(SELECTED_CHAP, values.get(position).chapter);
                myIntent.putExtra(SELECTED_VERSE, values.get(position).verseId);
                try {
                    context.startActivity(myIntent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(context, R.string.no_floating_bible, Toast.LENGTH_SHORT).show();
                }
                return true;
            }
        });
        verseText.setText(values.get(position).content);
        // The click listener is set either way, but a hidden icon cannot be tapped.
        if (externalVerses.size() > 0) history.setVisibility(View.VISIBLE);
        else history.setVisibility(View.GONE);
        history.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the list built for this row, because every getView call rebinds the
                // listener and so recycled rows never show stale results.
                TalkCrossReferenceDialog dlg = new TalkCrossReferenceDialog(context, externalVerses);
                dlg.show();
            }
        });
        return view;
    }
}
