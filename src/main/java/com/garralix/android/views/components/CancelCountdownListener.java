/*
 * Handles a press on the cancel control by stopping the host view's countdown first. It then tells
 * the view's listener about the cancel, if a listener is set.
 */
package com.garralix.android.views.components;

import android.view.View;

class CancelCountdownListener extends CustomCameraView.PressFeedbackListener {
    final CustomCameraView cameraView;

    CancelCountdownListener(CustomCameraView cameraView, View view) {
        cameraView.super(view);
        this.cameraView = cameraView;
    }

    @Override
    public void onPressed() {
        cameraView.cancelCountdown();
        // A missing listener is allowed, and the countdown is still cancelled.
        if (cameraView.customViewListener != null) {
            cameraView.customViewListener.onCancel();
        }
    }
}
