/*
 * A plain View that adds no drawing or behaviour of its own beyond the inflation constructor.
 */
package com.evbelia.btnotes.common.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class Chrono extends View {

	public Chrono(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

}
