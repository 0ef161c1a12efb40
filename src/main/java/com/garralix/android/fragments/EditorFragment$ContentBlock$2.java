package com.garralix.android.fragments;

import android.animation.ValueAnimator;
import android.view.View;

class EditorFragment$ContentBlock$2 implements ValueAnimator.AnimatorUpdateListener {
    final EditorFragment.ContentBlock item;
    final View view;
    
    EditorFragment$ContentBlock$2(final EditorFragment.ContentBlock item, final View view) {
        this.item = item;
        this.view = view;
    }
    
    @Override
    public void onAnimationUpdate(final ValueAnimator valueAnimator) {
        this.view.getLayoutParams().height = (int)valueAnimator.getAnimatedValue();
        this.view.requestLayout();
    }
}
