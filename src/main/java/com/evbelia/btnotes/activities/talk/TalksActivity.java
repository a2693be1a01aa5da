/*
 * Concrete talks screen: handles no menu items itself and ignores paragraph-specific talk clicks.
 */
package com.evbelia.btnotes.activities.talk;

import android.view.MenuItem;

public class TalksActivity extends BaseTalksActivity {

    @Override
    boolean onOptionsItemSelectedSpecific(MenuItem item) {
        return false;
    }

    @Override
    public void onTalkClicked(long id, long paragraf_id) {

    }
}
