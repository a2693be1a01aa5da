package com.evbelia.btnotes.common;

import android.graphics.drawable.Drawable;
import android.view.View;

public class Utils {

    /**
     * Html.fromHtml ends paragraphs with blank lines; this drops whitespace at the end only.
     */
    public static CharSequence trimTrailingWhitespace(CharSequence source) {
        if (source == null)
            return "";
        int i = source.length();
        while (--i >= 0 && Character.isWhitespace(source.charAt(i))) {
        }
        return source.subSequence(0, i + 1);
    }

    public static void setViewBackgroundWithoutResettingPadding(View v, int backgroundResId) {
        setViewBackgroundWithoutResettingPadding(v, v.getResources().getDrawable(backgroundResId));
    }

    /**
     * A new background can bring its own padding; the view's padding is put back after it.
     */
    public static void setViewBackgroundWithoutResettingPadding(View v, Drawable background) {
        int left = v.getPaddingLeft(), top = v.getPaddingTop(), right = v.getPaddingRight(), bottom = v.getPaddingBottom();
        v.setBackground(background);
        v.setPadding(left, top, right, bottom);
    }
}
