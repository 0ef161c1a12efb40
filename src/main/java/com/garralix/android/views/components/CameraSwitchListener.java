/*
 * Handles a press on the camera-switch control by flipping the host camera view between back and
 * front facing. It then stops the preview, releases the camera and resets capture, so the next
 * capture starts on the other camera.
 */
package com.garralix.android.views.components;

import android.hardware.Camera.CameraInfo;
import android.view.View;

class CameraSwitchListener extends CustomCameraView.PressFeedbackListener {
    final CustomCameraView cameraView;

    CameraSwitchListener(CustomCameraView cameraView, View view) {
        cameraView.super(view);
        this.cameraView = cameraView;
    }

    @Override
    public void onPressed() {
        cameraView.previewFormat = -1;

        // Any facing other than back, including an unset value, switches to back.
        if (cameraView.cameraFacing == CameraInfo.CAMERA_FACING_BACK) {
            cameraView.cameraFacing = CameraInfo.CAMERA_FACING_FRONT;
        } else {
            cameraView.cameraFacing = CameraInfo.CAMERA_FACING_BACK;
        }

        cameraView.stopPreviewInternal(true);
        cameraView.releaseCameraResources();
        cameraView.resetCapture();
    }
}
