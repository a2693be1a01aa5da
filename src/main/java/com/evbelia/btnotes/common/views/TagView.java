package com.evbelia.btnotes.common.views;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

import com.evbelia.btnotes.R;
import com.evbelia.btnotes.common.Utils;
import com.evbelia.btnotes.model.Tag;

/**
 * Clickable label for one Tag that toggles between the normal and the active background.
 */
public class TagView extends TextView {

	private boolean active;
	private final Tag tag;
	
	private OnActiveChangeListener mListener;

	/**
	 * Creates a new view for the given tag 
	 * @param context the Context
	 * @param tag the Tag model
	 */
	public TagView(Context context, Tag tag) {
		super(context);
		// setBackground needs Jelly Bean; older APIs take the deprecated setBackgroundDrawable.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			setBackground(context.getResources().getDrawable(R.drawable.tag_bg));
		} else {
			// for earlier APIs:
			//noinspection deprecation
			setBackgroundDrawable(context.getResources().getDrawable(R.drawable.tag_bg));
		}
		// Padding is set after the background, because a new background can replace the padding
		// with the drawable's own.
		this.setPadding(10,10,10,10);
		this.tag = tag;
		this.setText(tag.name);
		
		this.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A click flips the state. The listener is told only here, so setActive never
				// notifies it.
				active = !active;
				Utils.setViewBackgroundWithoutResettingPadding(TagView.this, active ? R.drawable.tag_bg_active : R.drawable.tag_bg);
				if(mListener != null) {
					mListener.onActiveChang(TagView.this, active);
				}
				
			}
		});
	}

	public Tag getTagObject() {
		return tag;
	}

	/**
	 * Sets the state of this tag to active an reroutes the back ground 
	 * @param active true or false
	 *
	 */
	public void setActive(boolean active) {
		this.active = active;
		Utils.setViewBackgroundWithoutResettingPadding(TagView.this, active ? R.drawable.tag_bg_active : R.drawable.tag_bg);
	}

	public boolean isActive() {
		return active;
	}
	
	public interface OnActiveChangeListener {
		
		void onActiveChang(TagView view, boolean active);
		
	}
	
	/**
	 * Sets a new active change listener
	 * @param listener the listener
	 *
	 */
	public void setOnActiveChangeListener(OnActiveChangeListener listener) {
		mListener = listener;
	}

}
