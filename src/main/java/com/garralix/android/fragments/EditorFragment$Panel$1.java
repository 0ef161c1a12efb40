package com.garralix.android.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

class EditorFragment$Panel$1 extends AnimatorListenerAdapter {
    final EditorFragment.Panel panel;
    final View view;
    
    EditorFragment$Panel$1(final EditorFragment.Panel panel, final View view) {
        super();
        this.panel = panel;
        this.view = view;
    }
    
    @Override
    public void onAnimationEnd(final Animator animator) {
        this.view.setVisibility(View.GONE);
    }
}
