package com.garralix.android.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

class EditorFragment$ContentBlock$4 extends AnimatorListenerAdapter {
    final EditorFragment.ContentBlock item;
    final View view;
    
    EditorFragment$ContentBlock$4(final EditorFragment.ContentBlock item, final View view) {
        super();
        this.item = item;
        this.view = view;
    }
    
    @Override
    public void onAnimationEnd(final Animator animator) {
        if (this.item.itemContainer.indexOfChild(this.view) != -1) {
            this.item.itemContainer.removeView(this.view);
        }
    }
}
