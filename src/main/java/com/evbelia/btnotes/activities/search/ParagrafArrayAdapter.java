/*
 * Backs the search result list, where each row shows a paragraf's talk title and its HTML text,
 * rendered and trimmed of trailing whitespace. Rows are read from the values list, which the
 * search screen grows one page at a time through addAll and empties with clear.
 */
package com.evbelia.btnotes.activities.search;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.evbelia.btnotes.R;
import com.evbelia.btnotes.activities.note.HtmlCompat;
import com.evbelia.btnotes.activities.note.HtmlTagHandler;
import com.evbelia.btnotes.common.Utils;
import com.evbelia.btnotes.model.Paragraf;

import java.util.ArrayList;
import java.util.Collection;

public class ParagrafArrayAdapter extends ArrayAdapter<Paragraf> {
    private final Context context;
    private final ArrayList<Paragraf> values;

    public ParagrafArrayAdapter(Context context, ArrayList<Paragraf> values) {
        super(context, R.layout.simple_list_reference, values);
        this.context = context;
        this.values = values;
    }

    @Override
    public View getView(
            final int position, View convertView, ViewGroup parent){
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflates a fresh row on each call rather than reusing convertView, and uses the same row
        // layout as the cross-reference list.
        View rowView = inflater.inflate(R.layout.simple_talk_list_reference, parent, false);
        TextView talkText = (TextView) rowView.findViewById(R.id.talk_title);
        TextView paragrafText = (TextView) rowView.findViewById(R.id.paragraf);
        talkText.setText(values.get(position).talk.title);
        paragrafText.setText(Utils.trimTrailingWhitespace(HtmlCompat.fromHtml(values.get(position).text, null, new HtmlTagHandler())));

        return rowView;
    }

    @Override
    public void addAll(Collection<? extends Paragraf> collection) {
        // Appends to values and notifies the list, so a new page of results lands below the rows
        // already shown instead of replacing them.
        values.addAll(collection);
        notifyDataSetChanged();
    }

    @Override
    public void clear() {
        // Clearing both lists and then notifying leaves the list empty before the first page of a
        // new search is added.
        super.clear();
        values.clear();
        notifyDataSetChanged();
    }
}
