package com.garralix.android.fragments;

class EditorFragment$66 extends EditorFragment.TextChangeWatcher {
    final EditorFragment outerFragment;
    final EditorFragment.ContentBlock item;
    
    EditorFragment$66(final EditorFragment outerFragment, final EditorFragment.ContentBlock item) {
        outerFragment.super();
        this.outerFragment = outerFragment;
        this.item = item;
    }
    
    @Override
    public void onEmptyChanged(final boolean isEmpty) {
        this.item.setEmpty(isEmpty);
    }
}
