/*
 * LinearLayoutManager with a guarded layout pass. The constructors pass straight to the
 * superclass. onLayoutChildren catches an IndexOutOfBoundsException from the superclass pass,
 * wraps it in ShouldNeverHappenException and logs it, so that pass ends early instead of crashing.
 */
package com.garralix.android.views;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

import com.garralix.android.exception.ShouldNeverHappenException;
import com.garralix.android.util.CrashReporter;

/**
 * A LinearLayoutManager whose layout pass logs the RecyclerView inconsistency error to
 * CrashReporter instead of letting it propagate, like GridLayoutManagerWrapper.
 */
public class LinearLayoutManagerWrapper extends LinearLayoutManager {

    public LinearLayoutManagerWrapper(Context context) {
        super(context);
    }

    public LinearLayoutManagerWrapper(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    public LinearLayoutManagerWrapper(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        // Only IndexOutOfBoundsException is caught; any other exception from the pass still
        // propagates to RecyclerView.
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            CrashReporter.logException(new ShouldNeverHappenException("LinearLayoutManagerWrapper onLayoutChildren error", e));
        }
    }
}
