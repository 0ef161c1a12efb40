/*
 * Draws a horizontal divider under each child of a RecyclerView and reserves space below it
 * through item offsets. When a view-holder class is given, only children whose holder is exactly
 * that class get a divider and an offset; otherwise every child does. onDraw hands off to
 * drawDividers, which stretches the divider across the list width minus padding. getItemOffsets
 * sizes the gap from the drawable's intrinsic height plus the extra spacing that useLargeSpacing
 * and useDefaultSpacing toggle. Hiding and showing change only the drawable's alpha, so the
 * reserved space stays.
 */
package com.garralix.android.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.garralix.android.R;
import com.garralix.android.common.AppResources;

/**
 * Divider decoration for use with {@link android.support.v7.widget.RecyclerView}'s.
 * <p>
 * Padding defaults to 0, 0, in which case the padding of the {@link RecyclerView} is used.
 */
public class DividerDecoration extends RecyclerView.ItemDecoration {
    /**
     * Single drawable reused for every child; hideDividers and showDividers change its alpha in
     * place.
     */
    private Drawable divider;
    private int leftPadding = 0;

    private int rightPadding = 0;
    /**
     * Lets hide and show touch the drawable only when the state actually flips.
     */
    private boolean visible;
    /**
     * Compared with equals against the holder's runtime class, so a subclass does not match; null
     * means every child.
     */
    private Class<?> targetViewHolderClass;

    public DividerDecoration(Context context, Class<?> targetViewHolderClass, Drawable divider,
                             int dividerHeight) {
        this.divider = divider;
        this.dividerHeight = dividerHeight;
        this.visible = true;
        this.targetViewHolderClass = targetViewHolderClass;
    }

    public DividerDecoration(Context context) {
        this(context, null);
    }

    public DividerDecoration(Context context,
                             Class<?> targetViewHolderClass) {
        this(context, targetViewHolderClass, AppResources.getDrawable(R.drawable.list_divider),
                AppResources.getDimensionPixelOffset(R.dimen.divider_height));
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        drawDividers(canvas, parent);
    }

    /**
     * Height of the drawn bounds only; getItemOffsets sizes the reserved gap from the drawable's
     * intrinsic height instead, so the two can differ.
     */
    private int dividerHeight;
    /**
     * Extra space reserved below each item on top of the divider; see useLargeSpacing.
     */
    private int extraSpacing = 0;

    /**
     * Draw dividers onto the {@link Canvas}.
     *
     * @param canvas The {@link Canvas} to draw the dividers onto.
     * @param parent The {@link RecyclerView} the divider is being drawn in.
     */
    public void drawDividers(Canvas canvas, RecyclerView parent) {
        final int left;
        final int right;

        // Both custom paddings at zero means the RecyclerView's own padding is used; e.g. width
        // 1080 with padding 16 and 16 gives left 16 and right 1064.
        if (leftPadding == 0 && rightPadding == 0) {
            left = parent.getPaddingLeft();
            right = parent.getWidth() - parent.getPaddingRight();
        } else {
            left = leftPadding;
            right = parent.getWidth() - rightPadding;
        }

        final int childCount = parent.getChildCount();

        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);

            if (targetViewHolderClass == null
                    || targetViewHolderClass
                    .equals(parent.getChildViewHolder(child).getClass())) {
                final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child
                        .getLayoutParams();
                // The divider begins just under the child's bottom margin and is dividerHeight
                // pixels tall.
                final int top = child.getBottom() + params.bottomMargin;
                final int bottom = top + dividerHeight;

                divider.setBounds(left, top, right, bottom);
                divider.draw(canvas);
            }
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                               RecyclerView.State state) {
        // Holders of any other class get no offset, so outRect keeps whatever values it arrived
        // with.
        if (targetViewHolderClass != null) {
            if (targetViewHolderClass.equals(parent.getChildViewHolder(view).getClass())) {
                outRect.set(0, 0, 0, divider.getIntrinsicHeight() + extraSpacing);
            }
        } else {
            outRect.set(0, 0, 0, divider.getIntrinsicHeight() + extraSpacing);
        }
    }

    /**
     * The large-card layout keeps a full inset (spacing_inset) between items.
     */
    public void useLargeSpacing() {
        // Adds the inset dimension to every reserved gap; it takes effect the next time
        // getItemOffsets runs for each child.
        extraSpacing = AppResources.getDimensionPixelOffset(R.dimen.spacing_inset);
    }

    public void useDefaultSpacing() {
        extraSpacing = 0;
    }

    public void hideDividers() {
        if (visible) {
            visible = false;

            // Alpha 0 makes the draws invisible, but getItemOffsets still reserves the same space.
            divider.setAlpha(0);
        }
    }

    public void showDividers() {
        if (!visible) {
            visible = true;

            divider.setAlpha(255);
        }
    }
}
