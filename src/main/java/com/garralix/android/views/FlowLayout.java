/*
 * Arranges children left to right in rows, starting a new row whenever the next child plus its
 * horizontal margins would pass the width inside the padding. onMeasure measures every visible
 * child and adds up row widths and heights to find the container's size. onLayout then regroups
 * the measured children into rows in the rows, rowHeights and rowLefts lists and places them, so
 * it depends on the measured sizes from onMeasure. The container gravity shifts each row
 * horizontally and the whole block of rows vertically. The per-child gravity in FlowLayoutParams
 * positions a child within its row's height.
 */
package com.garralix.android.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.garralix.android.R;

import java.util.ArrayList;
import java.util.List;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class FlowLayout extends ViewGroup {

    /**
     * Container gravity, by default top plus START on API 14 and up, or LEFT below it. setGravity
     * makes sure both a horizontal and a vertical part are present.
     */
    private int gravity = Gravity.TOP | (supportsRtl() ? Gravity.START : Gravity.LEFT);


    /**
     * Layout params carrying margins and a per-child gravity. onMeasure and onLayout cast every
     * child's params to this type.
     */
    public static class FlowLayoutParams extends MarginLayoutParams {

        /**
         * <p>Indicates how to position the child in the vertical direction.</p>
         *
         * @see android.view.Gravity#TOP
         * @see android.view.Gravity#BOTTOM
         * @see android.view.Gravity#CENTER_VERTICAL
         * @see android.view.Gravity#FILL_VERTICAL
         */
        public int gravity = -1;

        /**
         * Converts params from another layout. The superclass constructor copies only width and
         * height, so margins are copied here when the source has them, keeping margins set for
         * another layout.
         */
        public FlowLayoutParams(final ViewGroup.LayoutParams layoutParams) {
            super(layoutParams);
            if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams source = (ViewGroup.MarginLayoutParams) layoutParams;
                leftMargin = source.leftMargin;
                topMargin = source.topMargin;
                rightMargin = source.rightMargin;
                bottomMargin = source.bottomMargin;
            }
        }

        public FlowLayoutParams(final int width, final int height) {
            super(width, height);
        }

        public FlowLayoutParams(final Context context, final AttributeSet attributeSet) {

            super(context, attributeSet);
            // Reads the child gravity from index 0 of the FlowLayout_Layout attribute array. -1
            // when absent means no row gravity, so the child sits at the top of its row.
            TypedArray a = context.obtainStyledAttributes(attributeSet, R.styleable
                    .FlowLayout_Layout);

            try {
                gravity = a.getInt(0, -1);
            } finally {
                a.recycle();
            }
        }

    }

    public FlowLayout(final Context context) {
        this(context, null);
    }

    public FlowLayout(final Context context, final AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public FlowLayout(final Context context, final AttributeSet attributeSet, final int style) {
        super(context, attributeSet, style);

        TypedArray styled = context.obtainStyledAttributes(attributeSet, R.styleable.FlowLayout,
                style, 0);

        try {
            int styledGravity = styled.getInt(0, -1);
            // Only a positive value is applied, so an absent attribute (-1) or 0 leaves the
            // default gravity in place.
            if (styledGravity > 0) {
                setGravity(styledGravity);
            }
        } finally {
            styled.recycle();
        }
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // super.onMeasure sets a provisional size; setMeasuredDimension at the end replaces it.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Row width is the spec size minus horizontal padding. The height size keeps the padding
        // included.
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() -
                getPaddingRight();
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        int lineWidth = 0;
        // height starts with the vertical padding, so the final height already includes it; width
        // gets its padding added after the loop.
        int height = getPaddingTop() + getPaddingBottom();
        int lineHeight = 0;
        int width = 0;

        final int childCount = getChildCount();
        for (int i = 0; i < childCount; ++i) {
            View child = getChildAt(i);

            final int lastViewIndex = childCount - 1;

            boolean lastView = i == lastViewIndex;

            // if View is gone, dont measure
            if (child.getVisibility() == View.GONE) {
                // A gone child is skipped, but if it is the last child it still closes the open
                // row; otherwise the final row's size would be lost.
                if (lastView) {
                    width = Math.max(width, lineWidth);
                    height += lineHeight;
                }

                continue;
            }

            // The explicit measure below, built from this layout's own specs, overrides this
            // result.
            measureChildWithMargins(child, widthMeasureSpec, lineWidth, heightMeasureSpec, height);
            FlowLayoutParams layoutParams = (FlowLayoutParams) child.getLayoutParams();

            int childWidthMode = MeasureSpec.AT_MOST;
            int childWidthSize = widthSize;

            int childHeightMode = MeasureSpec.AT_MOST;
            int childHeightSize = heightSize;

            // A MATCH_PARENT width becomes exactly the inner width minus the child's horizontal
            // margins, so that child fills a row by itself. A fixed size is exact, and
            // WRAP_CONTENT gets at most the inner width.
            if (layoutParams.width == LayoutParams.MATCH_PARENT) {
                childWidthMode = MeasureSpec.EXACTLY;
                childWidthSize = widthSize - layoutParams.leftMargin - layoutParams.rightMargin;
            } else if (layoutParams.width >= 0) {
                childWidthMode = MeasureSpec.EXACTLY;
                childWidthSize = layoutParams.width;
            }

            // A fixed height is exact, and an UNSPECIFIED parent passes UNSPECIFIED on. Otherwise
            // the child gets at most the parent's full spec height. MATCH_PARENT lands in that
            // last case and is measured again to its row height in onLayout.
            if (layoutParams.height >= 0) {
                childHeightMode = MeasureSpec.EXACTLY;
                childHeightSize = layoutParams.height;
            } else if (heightMode == MeasureSpec.UNSPECIFIED) {
                childHeightMode = MeasureSpec.UNSPECIFIED;
                childHeightSize = 0;
            }

            child.measure(MeasureSpec.makeMeasureSpec(childWidthSize, childWidthMode),
                    MeasureSpec.makeMeasureSpec(childHeightSize, childHeightMode));

            int childWidth = child.getMeasuredWidth() + layoutParams.leftMargin +
                    layoutParams
                    .rightMargin;

            // Example with inner width 300 and children 120, 120 and 100 wide including margins:
            // 120, then 240, then 340 > 300, so the third child starts row two at 100, and width
            // becomes max(240, 100) = 240. A first child wider than the row also takes this branch
            // but only adds an empty line of height 0.
            if (lineWidth + childWidth > widthSize) {
                width = Math.max(width, lineWidth);
                height += lineHeight;
                lineHeight = child.getMeasuredHeight() + layoutParams.topMargin +
                        layoutParams.bottomMargin;
                lineWidth = childWidth;
            } else {
                lineWidth += childWidth;
                lineHeight = Math.max(lineHeight, child.getMeasuredHeight() + layoutParams
                        .topMargin + layoutParams.bottomMargin);
            }

            // The last visible child closes its row here.
            if (lastView) {
                width = Math.max(width, lineWidth);
                height += lineHeight;
            }

        }

        width += getPaddingLeft() + getPaddingRight();
        // EXACTLY uses the spec size. AT_MOST and UNSPECIFIED report the content size computed
        // above.
        setMeasuredDimension((widthMode == MeasureSpec.EXACTLY) ? MeasureSpec.getSize(widthMeasureSpec) : width,
                (heightMode == MeasureSpec
                        .EXACTLY) ? heightSize : height);
    }

    /**
     * Parallel per-row lists, where index i in all three refers to the same row. They are cleared
     * and refilled in each onLayout.
     */
    private final List<List<View>> rows = new ArrayList<List<View>>();
    private final List<Integer> rowHeights = new ArrayList<Integer>();
    private final List<Integer> rowLefts = new ArrayList<Integer>();

    @Override
    protected void onLayout(final boolean changed, final int l, final int t, final int r, final
    int
            b) {

        // Rows from the previous layout pass still hold child references and would otherwise be
        // placed again.
        rows.clear();
        rowHeights.clear();
        rowLefts.clear();

        // flowWidth matches onMeasure's widthSize, so both passes wrap at the same points.
        // flowHeight keeps the padding.
        final int flowWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        final int flowHeight = getHeight();

        int rowsHeight;
        int lineWidth = 0;
        int lineHeight = 0;
        int top = getPaddingTop();

        List<View> row = new ArrayList<View>();

        float horizontalAlignment = 0.0f;
        // The mask keeps only the low horizontal bits, so START reads as LEFT and END as RIGHT,
        // whatever the layout direction.
        switch (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) {

            case Gravity.CENTER_HORIZONTAL:
                horizontalAlignment = 0.5f;
                break;

            case Gravity.RIGHT:
                horizontalAlignment = 1.0f;
                break;

            case Gravity.LEFT:
            default:
                horizontalAlignment = 0.0f;
        }

        int childCount = getChildCount();
        for (int i = 0; i < childCount; ++i) {
            View child = getChildAt(i);

            if (child.getVisibility() == GONE) {
                continue;
            }

            FlowLayoutParams layoutParams = (FlowLayoutParams) child
                    .getLayoutParams();

            final int childWidth = child.getMeasuredWidth() + layoutParams.leftMargin +
                    layoutParams.rightMargin;
            final int childHeight = child.getMeasuredHeight() + layoutParams.topMargin +
                    layoutParams.bottomMargin;

            // Same wrap rule as onMeasure, tested against the width inside the padding with
            // margins included.
            if (lineWidth + childWidth > flowWidth) {
                // The row's left start puts the leftover space in front of it, scaled by the
                // alignment. With flowWidth 300 and lineWidth 240, centering gives 0.5 × 60 = 30
                // plus the left padding, and right gives 60. If the first child overflows, an
                // empty row of height 0 is recorded; it places nothing and adds no height.
                rowHeights.add(lineHeight);
                rows.add(row);
                rowLefts.add(
                        (int) (horizontalAlignment * (flowWidth - lineWidth)) + getPaddingLeft());

                top += lineHeight;
                lineHeight = 0;
                lineWidth = 0;
                row = new ArrayList<View>();
            }

            lineWidth += childWidth;
            lineHeight = Math.max(lineHeight, childHeight);
            row.add(child);
        }

        {
            // The last row is always closed after the loop, even with no children, so there is at
            // least one row.
            rowHeights.add(lineHeight);
            rows.add(row);
            rowLefts.add((int) (horizontalAlignment * (flowWidth - lineWidth)) + getPaddingLeft());
            top += lineHeight;
        }

        // Sum of all row heights plus vertical padding, used for the vertical gravity below.
        rowsHeight = top + getPaddingBottom();

        int verticalOffset = 0;
        // Example: flowHeight 500 and rowsHeight 300 give an offset of 100 when centered and 200
        // at the bottom. When the rows are taller than the view, the offset is negative and the
        // rows start above the top padding.
        switch (gravity & Gravity.VERTICAL_GRAVITY_MASK) {

            case Gravity.CENTER_VERTICAL:
                verticalOffset = (flowHeight - rowsHeight) / 2;
                break;

            case Gravity.BOTTOM:
                verticalOffset = flowHeight - rowsHeight;
                break;

            case Gravity.TOP:
            default:
                verticalOffset = 0;
        }

        // The second pass restarts at the top padding, and verticalOffset is added per child.
        top = getPaddingTop();
        int rowCount = rows.size();

        for (int i = 0; i < rowCount; ++i) {
            int rowHeight = rowHeights.get(i);
            List<View> childs = rows.get(i);
            int left = rowLefts.get(i);

            int viewsInRowCount = childs.size();

            for (int j = 0; j < viewsInRowCount; ++j) {
                View child = childs.get(j);

                if (child.getVisibility() == View.GONE) {
                    continue;
                }

                FlowLayoutParams layoutParams = (FlowLayoutParams) child
                        .getLayoutParams();

                // A MATCH_PARENT height child is measured again to fill its row height minus
                // vertical margins. Its width stays as it was measured in onMeasure.
                if (layoutParams.height == LayoutParams.MATCH_PARENT) {

                    int childWidthMode = MeasureSpec.EXACTLY;
                    int childWidthSize = child.getMeasuredWidth();

                    int childHeightMode = MeasureSpec.EXACTLY;
                    int childHeightSize = rowHeight - layoutParams.topMargin - layoutParams
                            .bottomMargin;

                    // The MATCH_PARENT width branch keeps the measured width; only a fixed width
                    // replaces it.
                    if (layoutParams.width == LayoutParams.MATCH_PARENT) {
                        childWidthMode = MeasureSpec.EXACTLY;
                        childWidthSize = child.getMeasuredWidth();
                    } else if (layoutParams.width >= 0) {
                        childWidthMode = MeasureSpec.EXACTLY;
                        childWidthSize = layoutParams.width;
                    }

                    child.measure(MeasureSpec.makeMeasureSpec(childWidthSize, childWidthMode),
                            MeasureSpec.makeMeasureSpec(childHeightSize, childHeightMode));
                }

                int width = child.getMeasuredWidth();
                int height = child.getMeasuredHeight();

                int topOffset = 0;

                // isVertical is false for the default -1, leaving topOffset at 0. The switch
                // compares the full value, so a combined value such as BOTTOM with a horizontal
                // bit also stays at the top. Example with rowHeight 60, child height 30 and
                // margins 5 and 5: BOTTOM gives 20, CENTER gives 10.
                if (Gravity.isVertical(layoutParams.gravity)) {
                    switch (layoutParams.gravity) {
                        case Gravity.BOTTOM:
                            topOffset = rowHeight - height - layoutParams.topMargin -
                                    layoutParams.bottomMargin;
                            break;

                        case Gravity.CENTER_VERTICAL:
                        case Gravity.CENTER:
                            topOffset = (rowHeight - height - layoutParams.topMargin -
                                    layoutParams.bottomMargin) / 2;
                            break;

                        case Gravity.TOP:
                        default:
                            topOffset = 0;
                            break;
                    }
                }

                // The child's bounds use its measured size, offset by its left and top margins.
                child.layout(left + layoutParams.leftMargin,
                        top + layoutParams.topMargin + topOffset + verticalOffset,
                        left + width + layoutParams.leftMargin,
                        top + height + topOffset + layoutParams.topMargin + verticalOffset);

                // The next child starts after this one's width and both horizontal margins,
                // matching the childWidth used for wrapping.
                left += width + layoutParams.leftMargin
                        + layoutParams.rightMargin;
            }
            // Rows stack by their recorded height, which includes the children's vertical margins.
            top += rowHeight;
        }

    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        // Children added without params get MATCH_PARENT for both sizes, so each takes a full row.
        return createLayoutParams();
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(final AttributeSet attributeSet) {
        return createLayoutParams(attributeSet);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(final ViewGroup.LayoutParams layoutParams) {
        return createLayoutParams(layoutParams);
    }

    public FlowLayoutParams createLayoutParams(final AttributeSet attributeSet) {
        return new FlowLayoutParams(getContext(), attributeSet);
    }

    protected FlowLayoutParams createLayoutParams() {
        return new FlowLayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
    }

    protected FlowLayoutParams createLayoutParams(final ViewGroup.LayoutParams layoutParams) {
        return new FlowLayoutParams(layoutParams);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams lp) {
        // Params of any other class fail this check, so they are converted through
        // generateLayoutParams(LayoutParams); the casts in onMeasure and onLayout rely on that.
        return super.checkLayoutParams(lp)
                && (lp instanceof FlowLayout.FlowLayoutParams);
    }

    @TargetApi(14)
    public void setGravity(int gravity) {
        // Missing parts are filled in, so setGravity(Gravity.BOTTOM) stores BOTTOM plus START. A
        // layout is requested only when the value differs from the stored one.
        if (this.gravity != gravity) {
            if ((Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK & gravity) == 0) {
                gravity |= supportsRtl() ? Gravity.START : Gravity.LEFT;
            }
            if ((Gravity.VERTICAL_GRAVITY_MASK & gravity) == 0) {
                gravity |= Gravity.TOP;
            }

            this.gravity = gravity;

            requestLayout();
        }
    }

    public int getGravity() {
        return gravity;
    }

    /**
     * True on API 14 and up, which picks START over LEFT as the default horizontal gravity.
     */
    private static boolean supportsRtl() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }
}
