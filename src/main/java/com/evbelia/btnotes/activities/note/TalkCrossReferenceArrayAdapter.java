/*
 * Shows verses as clickable rows, each with its talk's title and speaker above the paragraf text,
 * and opens NoteActivity at that talk and paragraf when a row is tapped.
 */
package com.evbelia.btnotes.activities.note;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.evbelia.btnotes.R;
import com.evbelia.btnotes.common.Utils;
import com.evbelia.btnotes.model.Verse;

import java.util.List;

public class TalkCrossReferenceArrayAdapter extends ArrayAdapter<Verse> {
    private final Context context;
    private final List<Verse> values;

    public TalkCrossReferenceArrayAdapter(Context context, List<Verse> values) {
        super(context, R.layout.simple_list_reference, values);
        this.context = context;
        this.values = values;
    }

    @Override
    public View getView(
            final int position, View convertView, ViewGroup parent){
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A fresh row is inflated on every call instead of reusing convertView, so each row gets
        // its own click listener bound to its position.
        View rowView = inflater.inflate(R.layout.simple_talk_list_reference, parent, false);
        TextView talkTitle = (TextView) rowView.findViewById(R.id.talk_title);
        TextView paragraf = (TextView) rowView.findViewById(R.id.paragraf);
        // A talk with title T and speaker S is shown as "T (S)".
        talkTitle.setText(values.get(position).talk.title + " ("+values.get(position).talk.speaker+")");
        try{
            // The paragraf text is HTML; if rendering it with the custom tag handler throws, the
            // catch shows the raw markup text instead.
            paragraf.setText(Utils.trimTrailingWhitespace(HtmlCompat.fromHtml(values.get(position).paragraf.text, null, new HtmlTagHandler())));
        }
        catch (Exception e){
            paragraf.setText(values.get(position).paragraf.text);
        }
        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(context, NoteActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                // The same extra keys are sent from the search result list, so both routes open a
                // note the same way.
                intent.putExtra("TALK_ID", values.get(position).talk.getId());
                intent.putExtra("PARAGRAF_ID", values.get(position).paragraf.getId());
                context.startActivity(intent);
            }
        });

        return rowView;
    }
}
