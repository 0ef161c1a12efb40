package com.garralix.android.views;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

import com.garralix.android.exception.ShouldNeverHappenException;
import com.garralix.android.util.CrashReporter;

/**
 * A GridLayoutManager whose layout pass logs the RecyclerView inconsistency error to
 * CrashReporter instead of letting it propagate, like the Safe* layouts do for drawing. The
 * adapters change their item lists from several callbacks, so a pass can meet a stale count.
 */
public class GridLayoutManagerWrapper extends GridLayoutManager {

    public GridLayoutManagerWrapper(Context context, int spanCount) {
        super(context, spanCount);
    }

    public GridLayoutManagerWrapper(Context context, int spanCount, int orientation, boolean reverseLayout) {
        super(context, spanCount, orientation, reverseLayout);
    }

    public GridLayoutManagerWrapper(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            CrashReporter.logException(new ShouldNeverHappenException("GridLayoutManagerWrapper onLayoutChildren error", e));
        }
    }
}
