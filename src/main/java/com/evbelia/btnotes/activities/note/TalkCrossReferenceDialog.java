/*
 * Shows the verses passed by the caller as a list in a plain dialog, with row drawing and taps
 * handled by TalkCrossReferenceArrayAdapter.
 */
package com.evbelia.btnotes.activities.note;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;

import com.evbelia.btnotes.R;
import com.evbelia.btnotes.model.Verse;

import java.util.List;

public class TalkCrossReferenceDialog extends Dialog {


    public TalkCrossReferenceDialog(Context context, final List<Verse> externalVerses) {
        super(context);
        setTitle(context.getString(R.string.cross_reference_dialog_title));
        View v = LayoutInflater.from(context).inflate(R.layout.cross_talk_reference_dialog, null, false);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        ListView list = (ListView) v.findViewById(R.id.talk_list);

        // Tap handling comes entirely from the adapter; this dialog adds no listener and does not
        // dismiss itself when a row starts NoteActivity.
        TalkCrossReferenceArrayAdapter adapter = new TalkCrossReferenceArrayAdapter(context, externalVerses);
        list.setAdapter(adapter);

        setContentView(v);
    }
}
