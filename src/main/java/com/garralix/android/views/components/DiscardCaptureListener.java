/*
 * Handles a press on the discard control after a capture. It passes both files to the trash
 * listener and releases video playback when captureMode is 2. It deletes the recorded file unless
 * isFrontCameraVideo is set, then clears the file and URI fields and resets capture.
 */
package com.garralix.android.views.components;

import android.view.View;

class DiscardCaptureListener extends CustomCameraView.PressFeedbackListener {
    final CustomCameraView cameraView;

    DiscardCaptureListener(CustomCameraView cameraView, View view) {
        cameraView.super(view);
        this.cameraView = cameraView;
    }

    @Override
    public void onPressed() {
        // The listener is called before any file is deleted, so it still sees both file
        // references.
        if (cameraView.trashClickListener != null) {
            cameraView.trashClickListener.onTrashClick(cameraView.capturedFile, cameraView.videoFile);
        }
        if (cameraView.captureMode == 2) {
            cameraView.releaseVideoPlayer();
            cameraView.releaseVideoPreview();
        }
        // At most one file is deleted: the video file when present, otherwise the captured file.
        if (cameraView.videoFile != null) {
            if (!cameraView.isFrontCameraVideo) {
                cameraView.videoFile.delete();
            }
            cameraView.videoFile = null;
        } else if (cameraView.capturedFile != null) {
            if (!cameraView.isFrontCameraVideo) {
                cameraView.capturedFile.delete();
            }
            cameraView.capturedFile = null;
        }
        // Cleared again here so it is null even when the video branch ran.
        cameraView.capturedFile = null;
        cameraView.capturedUri = null;
        cameraView.resetCapture();
    }
}
