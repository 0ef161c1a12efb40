/*
 * Gives each grid cell left, right, top and bottom insets so that columns share the horizontal
 * spacing evenly, in left-to-right or right-to-left order. The column is taken as position modulo
 * span count, which holds when each item fills one span.
 */
package com.garralix.android.views;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.garralix.android.util.DeviceUtils;

public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {
  protected int spacing, edgeSpacing, spanCount;
  protected boolean includeEdge;

  public GridSpacingItemDecoration(Context context, int spacing, int spanCount, boolean includeEdge) {
    this(context, spacing, spacing, spanCount, includeEdge);
  }

  public GridSpacingItemDecoration(Context context, int spacing, int edgeSpacing, int spanCount, boolean includeEdge) {
    this.spanCount = spanCount;
    this.spacing = spacing;
    this.edgeSpacing = edgeSpacing;
    this.includeEdge = includeEdge;
  }

  public void setSpacing(int spacing, int edgeSpacing, boolean includeEdge) {
    this.spacing = spacing;
    this.edgeSpacing = edgeSpacing;
    this.includeEdge = includeEdge;
  }

  public void setSpanCount(int spanCount) {
    this.spanCount = spanCount;
  }

  @Override
  public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
    int position = parent.getChildAdapterPosition(view);

    // A view with no adapter position gets no insets.
    if (position == -1) {
      outRect.set(0, 0, 0, 0);
    } else {
      applyOffsets(position, outRect, view, parent, state);
    }
  }

  public void applyOffsets(int position, Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
    int column = position % spanCount; // item column

    if (includeEdge) {
      if (isRtl(parent)) {
        // With edges, each column totals spacing*(spanCount+1)/spanCount; for spacing 12 and 3
        // spans, columns 0, 1, 2 get left 12, 8, 4 and right 4, 8, 12, all 16 wide, mirrored here
        // for RTL.
        outRect.right = spacing - column * spacing / spanCount;
        outRect.left = (column + 1) * spacing / spanCount;
      } else {
        outRect.left = spacing - column * spacing / spanCount;
        outRect.right = (column + 1) * spacing / spanCount;
      }
      if (position < spanCount) { // top edge
        outRect.top = edgeSpacing;
      }
      outRect.bottom = edgeSpacing; // item bottom
    } else {
      if (isRtl(parent)) {
        // Without edges, the same example gives left 0, 4, 8 and right 8, 4, 0, so outer edges
        // stay flush and every gap is 12.
        outRect.right = column * spacing / spanCount;
        outRect.left = spacing - (column + 1) * spacing / spanCount;
      } else {
        outRect.left = column * spacing / spanCount;
        outRect.right = spacing - (column + 1) * spacing / spanCount;
      }
      // Only rows after the first get a top inset.
      if (position >= spanCount) {
        outRect.top = edgeSpacing; // item top
      }
    }
  }

  public boolean isRtl(RecyclerView parent) {
    if (DeviceUtils.supportsRtl()) {
      return parent.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    } else {
      return false;
    }
  }
}
