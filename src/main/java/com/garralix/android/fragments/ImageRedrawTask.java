/*
 * Holds one CustomImageView and calls its play method when run, so playback can be posted to a
 * handler or view; instances come only from create.
 */
package com.garralix.android.fragments;

import com.garralix.android.views.components.CustomImageView;

final class ImageRedrawTask implements Runnable {
    private final CustomImageView imageView;
    
    private ImageRedrawTask(final CustomImageView imageView) {
        this.imageView = imageView;
    }
    
    static Runnable create(final CustomImageView customImageView) {
        return new ImageRedrawTask(customImageView);
    }
    
    @Override
    public void run() {
        this.imageView.play();
    }
}
