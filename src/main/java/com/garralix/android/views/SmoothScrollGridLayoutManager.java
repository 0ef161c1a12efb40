/*
 * Grid layout manager whose smoothScrollToPosition runs a custom scroller with its own speed,
 * which stops with the target item snapped to the start edge.
 */
package com.garralix.android.views;

import android.content.Context;
import android.graphics.PointF;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

public class SmoothScrollGridLayoutManager extends GridLayoutManagerWrapper {

	public SmoothScrollGridLayoutManager(Context context, int spanCount) {
		super(context, spanCount);
	}

	public SmoothScrollGridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
		super(context, spanCount, orientation, reverseLayout);
	}

	public SmoothScrollGridLayoutManager(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	@Override
	public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, final int position) {
		// The anonymous subclass keeps the inner class's vector and snap rules and only sets the
		// speed.
		RecyclerView.SmoothScroller smoothScroller = new GridSmoothScroller(recyclerView.getContext()) {

			@Override
			public PointF computeScrollVectorForPosition(final int targetPosition) {
				return super.computeScrollVectorForPosition(targetPosition);
			}

			@Override
			protected float calculateSpeedPerPixel(final DisplayMetrics displayMetrics) {
				// Milliseconds per pixel: at densityDpi 160 this is 0.25 ms, so a 1000 px scroll
				// takes about 250 ms; higher densities scroll each pixel faster.
				return 40F / displayMetrics.densityDpi;
			}
		};

		smoothScroller.setTargetPosition(position);

		startSmoothScroll(smoothScroller);
	}

	class GridSmoothScroller extends LinearSmoothScroller {

		public GridSmoothScroller(final Context context) {
			super(context);
		}

		@Override
		public PointF computeScrollVectorForPosition(final int position) {
			// The direction toward the target comes from the enclosing layout manager.
			return SmoothScrollGridLayoutManager.this.computeScrollVectorForPosition(position);
		}

		@Override
		protected int getVerticalSnapPreference() {
			// Vertical scrolls end with the target's top aligned to the list's top.
			return SNAP_TO_START;
		}
	}
}
