/*
 * Stand-in for the MaaS360 rich text editor library (com.fiberlink.maas360.android.richtexteditor),
 * which no registry serves: a row of formatting and lookup buttons for the editor it is set on.
 */
package com.fiberlink.maas360.android.richtexteditor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

public class RichTextActions extends LinearLayout {

    private RichEditText editor;

    public RichTextActions(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        String[] labels = {"B", "I", "U", "S", "Dict", "WOL"};
        for (int i = 0; i < labels.length; i++) {
            final int action = i;
            Button button = new Button(context);
            button.setText(labels[i]);
            button.setAllCaps(false);
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (action < 4) {
                        editor.toggle(action);
                    } else {
                        editor.analyse(action == 4 ? "dict" : "wol");
                    }
                }
            });
            addView(button, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
    }

    void setEditor(RichEditText editor) {
        this.editor = editor;
    }
}
