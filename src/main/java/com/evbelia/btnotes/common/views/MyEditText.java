/*
 * An EditText whose constructor, getText and setText overrides only delegate to the superclass, so
 * it behaves exactly like a standard EditText.
 */
package com.evbelia.btnotes.common.views;

import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.TextView;

public class MyEditText extends EditText{

	public MyEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		
	}
	
	public Editable getText() {
		return super.getText();
	}
	
	
	public void setText(CharSequence text, TextView.BufferType type) {
		super.setText(text, type);
		
	}

}
