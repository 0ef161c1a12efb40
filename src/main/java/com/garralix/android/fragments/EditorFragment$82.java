package com.garralix.android.fragments;

import android.text.Editable;

class EditorFragment$82 extends EditorFragment.EmptyStateWatcher {
    Runnable pendingUpdate;
    final EditorFragment this$0;
    final EditorFragment.MaterialRow row;
    final EditorFragment.EditableField editableField;
    
    EditorFragment$82(final EditorFragment this$0, final EditorFragment.MaterialRow row, final EditorFragment.EditableField field) {
        this$0.super();
        this.this$0 = this$0;
        this.row = row;
        this.editableField = field;
    }
    
    @Override
    public void onEmptyStateChanged(final boolean b) {
        this.pendingUpdate = (Runnable)(() -> this.row.updateEmptyState(b));
    }
    
    @Override
    public void afterTextChanged(final Editable editable) {
        super.afterTextChanged(editable);
        // Defer the row update until typing pauses
        if (this.pendingUpdate != null) {
            this.editableField.handler.removeCallbacksAndMessages(null);
            this.editableField.handler.postDelayed(this.pendingUpdate, 400L);
        }
    }
}
