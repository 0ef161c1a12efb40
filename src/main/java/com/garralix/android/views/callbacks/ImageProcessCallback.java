/*
 * Callback that reports a processed image with its source file and uri, the bitmap, its width,
 * height and orientation, and a failed flag.
 */
package com.garralix.android.views.callbacks;

import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;

public interface ImageProcessCallback {
    void onImageProcessed(File file, Uri uri, Bitmap bitmap, int width, int height, int orientation, boolean failed);
}
