/*
 * Wraps one CustomImageView in a Runnable whose run calls play on it, letting playback be queued
 * for later; the private constructor leaves create as the sole factory.
 */
package com.garralix.android.fragments;

import com.garralix.android.views.components.CustomImageView;

final class ImageRefreshTask implements Runnable {
    private final CustomImageView imageView;
    
    private ImageRefreshTask(final CustomImageView imageView) {
        this.imageView = imageView;
    }
    
    static Runnable create(final CustomImageView customImageView) {
        return new ImageRefreshTask(customImageView);
    }
    
    @Override
    public void run() {
        this.imageView.play();
    }
}
