package com.evbelia.btnotes.activities.note;

import android.os.Build;
import android.text.Html;
import android.text.Spanned;

/**
 * Html.fromHtml in the legacy mode on every platform level.
 */
public class HtmlCompat {

    public static Spanned fromHtml(String source) {
        return fromHtml(source, null, null);
    }

    @SuppressWarnings("deprecation")
    public static Spanned fromHtml(String source, Html.ImageGetter imageGetter, Html.TagHandler tagHandler) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY, imageGetter, tagHandler);
        }
        return Html.fromHtml(source, imageGetter, tagHandler);
    }
}
