/*
 * Called with a row's view holder so its host can begin dragging that row.
 */
package com.evbelia.btnotes.common.helper;

import android.support.v7.widget.RecyclerView;

public interface OnStartDragListener {

    void onStartDrag(RecyclerView.ViewHolder viewHolder);
}
