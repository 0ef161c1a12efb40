/*
 * Sets left and right insets from each view's adapter position; views without one get none.
 */
package com.garralix.android.views;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

// Adds horizontal spacing between items, with an optional separate spacing at both ends.

public class SpacingItemDecoration extends RecyclerView.ItemDecoration {

  private final int spacing;
  private final int edgeSpacing;

  public SpacingItemDecoration(int spacing) {
    // -1 marks that the ends use the inner spacing.
    this(spacing, -1);
  }

  public SpacingItemDecoration(int spacing, int edgeSpacing) {
    this.spacing = spacing;
    this.edgeSpacing = edgeSpacing;
  }

  @Override
  public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
    int position = parent.getChildAdapterPosition(view);

    if (position == -1) {
      outRect.set(0, 0, 0, 0);
    } else {
      if (position == 0) {
        outRect.left = edgeSpacing == -1 ? spacing : edgeSpacing;
      }
      // With spacing 8 and edge 16 over three items, item 0 gets left 16 right 8, item 1 right 8,
      // item 2 right 16; a lone item gets 16 on both sides.
      if (position == parent.getAdapter().getItemCount() - 1) {
        outRect.right = edgeSpacing == -1 ? spacing : edgeSpacing;
      } else {
        outRect.right = spacing;
      }
    }
  }
}
