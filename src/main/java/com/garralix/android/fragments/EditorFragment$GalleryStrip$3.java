package com.garralix.android.fragments;

import android.animation.ValueAnimator;
import android.view.View;

class EditorFragment$GalleryStrip$3 implements ValueAnimator.AnimatorUpdateListener {
    final EditorFragment.GalleryStrip this$1;
    final View val$view;
    
    EditorFragment$GalleryStrip$3(final EditorFragment.GalleryStrip this$1, final View val$view) {
        this.this$1 = this$1;
        this.val$view = val$view;
    }
    
    @Override
    public void onAnimationUpdate(final ValueAnimator valueAnimator) {
        this.val$view.getLayoutParams().height = (int)valueAnimator.getAnimatedValue();
        this.val$view.requestLayout();
    }
}
