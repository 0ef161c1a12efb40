/*
 * Callback that is told a load failed, and is given the CustomCameraView save task, the bitmap
 * task and the Throwable.
 */
package com.garralix.android.views.callbacks;

import com.garralix.android.views.components.CustomCameraView;

public interface LoadFailureCallback {
    void onLoadFailed(CustomCameraView.ImageSaveTask imageSaveTask, CustomCameraView.PictureBitmapTask pictureBitmapTask, Throwable error);
}
