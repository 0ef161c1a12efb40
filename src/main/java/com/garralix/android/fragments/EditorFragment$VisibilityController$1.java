package com.garralix.android.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

class EditorFragment$VisibilityController$1 extends AnimatorListenerAdapter {
    final EditorFragment.VisibilityController this$1;
    final View val$view;
    
    EditorFragment$VisibilityController$1(final EditorFragment.VisibilityController this$1, final View val$view) {
        super();
        this.this$1 = this$1;
        this.val$view = val$view;
    }
    
    @Override
    public void onAnimationEnd(final Animator animator) {
        this.val$view.setVisibility(View.GONE);
    }
}
