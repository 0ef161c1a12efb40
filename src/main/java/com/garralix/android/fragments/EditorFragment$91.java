package com.garralix.android.fragments;

class EditorFragment$91 extends EditorFragment.EmptyStateWatcher {
    final EditorFragment this$0;
    final EditorFragment.GalleryStrip val$strip;
    
    EditorFragment$91(final EditorFragment this$0, final EditorFragment.GalleryStrip val$strip) {
        this$0.super();
        this.this$0 = this$0;
        this.val$strip = val$strip;
    }
    
    @Override
    public void onEmptyStateChanged(final boolean b) {
        this.val$strip.setEmptyState(b);
    }
}
