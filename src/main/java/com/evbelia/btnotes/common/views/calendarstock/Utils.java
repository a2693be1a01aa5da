/*
 * Holds a screen-size check and the paragraph colours read from an app resource array.
 */
package com.evbelia.btnotes.common.views.calendarstock;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;

import com.evbelia.btnotes.R;

public class Utils {

    public static boolean isTablet(Context context) {
        // The masked size class is compared as a number, so large and xlarge screens both count as
        // tablets.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static class ColorUtils {

        /**
         * The paragraph colours to choose from; the first, white (-1), is a paragraph's default.
         */
        public static int[] colorChoice(Context context) {
            TypedArray ta = context.getResources().obtainTypedArray(R.array.color_choice);
            int[] colors = new int[ta.length()];
            for (int i = 0; i < colors.length; i++) {
                colors[i] = ta.getColor(i, 0);
            }
            // A recycled TypedArray must not be used again, which is why the colours are copied
            // into the int array first.
            ta.recycle();
            return colors;
        }
    }
}
