package com.evbelia.btnotes.activities.talk;

/**
 * Implemented by the activity that hosts the talk pages.
 */
public interface OnFragmentInteractionListener {
    void onTalkClicked(long id);
}
