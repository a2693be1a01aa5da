package com.evbelia.btnotes.activities.note;

/**
 * A paragraph editor, whichever the platform level picks.
 */
public interface ParagraDialogInterface {

    void show();

    boolean isShowing();

    String getDialogData();

    void setEditText(String editText);
}
