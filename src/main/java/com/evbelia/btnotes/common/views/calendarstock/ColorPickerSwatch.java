/*
 * A plain View whose background is a GradientDrawable filled with its colour; a tap sends that
 * colour to the listener given at construction.
 */
package com.evbelia.btnotes.common.views.calendarstock;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

/**
 * One colour of the picker: a filled square, outlined when it is the selected colour.
 */
public class ColorPickerSwatch extends View implements View.OnClickListener {

    private final int mColor;
    private final OnColorSelectedListener mOnColorSelectedListener;

    public interface OnColorSelectedListener {
        void onColorSelected(int color);
    }

    public ColorPickerSwatch(Context context, int color, boolean checked, OnColorSelectedListener listener) {
        super(context);
        mColor = color;
        mOnColorSelectedListener = listener;
        GradientDrawable dr = new GradientDrawable();
        dr.setColor(color);
        // The selected swatch gets a 6-pixel black border, every other swatch a 1-pixel grey one.
        dr.setStroke(checked ? 6 : 1, checked ? Color.BLACK : Color.GRAY);
        setBackground(dr);
        setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Needs the non-null listener passed to the constructor.
        mOnColorSelectedListener.onColorSelected(mColor);
    }
}
