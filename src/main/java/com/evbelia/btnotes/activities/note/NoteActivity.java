/*
 * Supplies the "PRO" flavor string and handles no extra drawer items itself.
 */
package com.evbelia.btnotes.activities.note;

public class NoteActivity extends BaseNoteActivity {

    @Override
    boolean onNavigationDrawerItemSelectedSpecific(int itemId) {
        return false;
    }

    public static final String flavor = "PRO";

}
