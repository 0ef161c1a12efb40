package com.garralix.android.fragments;

import android.text.Editable;

class EditorFragment$56 extends EditorFragment.TextChangeWatcher {
    Runnable pendingRunnable;
    final EditorFragment outerFragment;
    final EditorFragment.Section section;
    final EditorFragment.TextField field;
    
    EditorFragment$56(final EditorFragment outerFragment, final EditorFragment.Section section, final EditorFragment.TextField field) {
        outerFragment.super();
        this.outerFragment = outerFragment;
        this.section = section;
        this.field = field;
    }
    
    @Override
    public void onEmptyChanged(final boolean isEmpty) {
        this.pendingRunnable = () -> this.section.setEmpty(isEmpty);
    }
    
    @Override
    public void afterTextChanged(final Editable editable) {
        super.afterTextChanged(editable);
        if (this.pendingRunnable != null) {
            this.field.handler.removeCallbacksAndMessages(null);
            this.field.handler.postDelayed(this.pendingRunnable, 400L);
        }
    }
}
