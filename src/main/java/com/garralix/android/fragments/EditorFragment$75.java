package com.garralix.android.fragments;

import android.view.View;
import android.view.Window;

import com.garralix.android.R;
import com.garralix.android.util.KeyboardUtils;
import com.garralix.android.views.components.CustomCameraView;
import com.garralix.android.views.components.CustomImageView;
import com.garralix.android.views.components.ModalContainerView;

class EditorFragment$75 implements ModalContainerView.ModalListener {
    final EditorFragment fragment;
    final boolean flag;
    
    EditorFragment$75(final EditorFragment editorFragment, final boolean flag) {
        this.fragment = editorFragment;
        this.flag = flag;
    }
    
    @Override
    public void onDismissed() {
        this.fragment.hideToolbar();
        this.fragment.focusView.requestFocus();
        this.fragment.cameraController.stopPreview();
        this.fragment.cameraController.reset();
        this.fragment.toolbarContainer.setVisibility(View.VISIBLE);
    }
    
    @Override
    public void onShown(final CustomImageView customImageView) {
        if (this.fragment.isActive()) {
            final Window window = this.fragment.getActivity().getWindow();
            if (window != null) {
                KeyboardUtils.hide(window.getCurrentFocus());
            }
        }
        this.fragment.cameraController.show(true, this.flag);
        this.fragment.cameraShown = true;
        if (CustomCameraView.videoEnabled && !this.flag) {
            this.fragment.showTooltip(this.fragment.cameraView.getPreviewFrame(), R.string.long_tap_for_video, 3000L);
        }
    }
}
