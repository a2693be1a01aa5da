package com.evbelia.btnotes.common.helper;

import android.view.View;

/**
 * Receives the moves and swipes that the ItemTouchHelper callback reports.
 */
public interface ItemTouchHelperAdapter {

    boolean onItemMove(int fromPosition, int toPosition);

    void onSwiped(int position, int direction, View view);
}
