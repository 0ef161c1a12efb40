/*
 * Callback that receives a single Bitmap through onBitmap.
 */
package com.garralix.android.views.callbacks;

import android.graphics.Bitmap;

public interface BitmapCallback {
    void onBitmap(Bitmap bitmap);
}
