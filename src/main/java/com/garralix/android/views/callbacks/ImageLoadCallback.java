/*
 * Callback that is told an image load finished, with its file, uri, bitmap, flag z, exception and
 * time.
 */
package com.garralix.android.views.callbacks;

import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;

public interface ImageLoadCallback {
    void onImageLoaded(File file, Uri uri, Bitmap bitmap, boolean z, Exception exception, long time);
}
