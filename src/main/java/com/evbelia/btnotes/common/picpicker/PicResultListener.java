package com.evbelia.btnotes.common.picpicker;

import android.net.Uri;

/**
 * Receives the picture chosen through a PicPicker, or null when the pick was cancelled.
 */
public interface PicResultListener {
    void onPictureResult(Uri uri);
}
