package com.evbelia.btnotes.activities.note;

/**
 * What the editor and the tag dialog call back on once a paragraph is saved, and what keeps an
 * open editor across the activity's recreation.
 */
public interface ParagrafManager {

    void saveCurrent();

    void saveCurrentAndNext();

    void saveCurrentAndNextRight();

    boolean isDialogShown();

    String getDialogData();

    void restoreDialog(int index, String text);
}
