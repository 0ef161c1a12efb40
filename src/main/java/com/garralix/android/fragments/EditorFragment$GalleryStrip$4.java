package com.garralix.android.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

class EditorFragment$GalleryStrip$4 extends AnimatorListenerAdapter {
    final EditorFragment.GalleryStrip this$1;
    final View val$view;
    
    EditorFragment$GalleryStrip$4(final EditorFragment.GalleryStrip this$1, final View val$view) {
        super();
        this.this$1 = this$1;
        this.val$view = val$view;
    }
    
    @Override
    public void onAnimationEnd(final Animator animator) {
        if (this.this$1.container.indexOfChild(this.val$view) != -1) {
            this.this$1.container.removeView(this.val$view);
        }
    }
}
