package com.garralix.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * A vertical LinearLayout whose rows can be reordered by dragging. A row added with
 * addDraggableView is picked up by pressing its handle; it then follows the finger, and each time
 * its middle passes a neighbour's middle the two change places and the OnViewSwapListener hears
 * of it with both child indexes. Near the top or bottom edge of the container's scroll view the
 * scroll view is moved along. A press anywhere else in the layout is reported to the
 * DragListener.
 */
public class CustomDragLinearLayout extends LinearLayout {

    /**
     * Told of a press on the layout outside a drag handle.
     */
    public interface DragListener {
        void onContainerTouch();
    }

    /**
     * Told when a drag starts, at each swap (the dragged row's index before the swap, and the
     * neighbour's index, which the dragged row takes), and when the drag ends.
     */
    public interface OnViewSwapListener {
        void onSwap(View firstView, int firstPosition, View secondView, int secondPosition);

        void onDragStart();

        void onDragEnd();
    }

    private static final float SCROLL_EDGE_FRACTION = 0.15f;
    private static final int SCROLL_STEP_DP = 8;

    private ScrollView containerScrollView;
    private DragListener dragListener;
    private OnViewSwapListener swapListener;

    private View draggedView;
    private float lastTouchY;

    public CustomDragLinearLayout(Context context) {
        super(context);
        init();
    }

    public CustomDragLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setOrientation(VERTICAL);
        // The dragged row is drawn last, over its neighbours.
        setChildrenDrawingOrderEnabled(true);
    }

    public void setContainerScrollView(ScrollView scrollView) {
        containerScrollView = scrollView;
    }

    public void setCustomDragLinearLayoutListener(DragListener listener) {
        dragListener = listener;
    }

    public void setOnViewSwapListener(OnViewSwapListener listener) {
        swapListener = listener;
    }

    /**
     * Adds the row at the end; pressing dragHandle (a view inside the row) starts dragging it.
     */
    public void addDraggableView(final View child, View dragHandle) {
        addView(child);
        dragHandle.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN && child.getParent() == CustomDragLinearLayout.this) {
                    startDrag(child, event.getRawY());
                    return true;
                }
                return false;
            }
        });
    }

    private void startDrag(View child, float rawY) {
        draggedView = child;
        lastTouchY = rawY;
        invalidate();
        requestDisallowInterceptTouchEvent(true);
        if (containerScrollView != null) {
            containerScrollView.requestDisallowInterceptTouchEvent(true);
        }
        if (swapListener != null) {
            swapListener.onDragStart();
        }
    }

    @Override
    protected int getChildDrawingOrder(int childCount, int i) {
        if (draggedView == null) {
            return i;
        }
        int draggedIndex = indexOfChild(draggedView);
        if (i == childCount - 1) {
            return draggedIndex;
        }
        return i >= draggedIndex ? i + 1 : i;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return draggedView != null || super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (draggedView == null) {
            boolean handled = super.dispatchTouchEvent(event);
            // A press that did not start a drag from a handle is a press on the container.
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN && draggedView == null && dragListener != null) {
                dragListener.onContainerTouch();
            }
            return handled;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                float rawY = event.getRawY();
                draggedView.setTranslationY(draggedView.getTranslationY() + rawY - lastTouchY);
                lastTouchY = rawY;
                swapIfNeeded();
                scrollIfNeeded();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                endDrag();
                return true;
            default:
                return true;
        }
    }

    private void swapIfNeeded() {
        int index = indexOfChild(draggedView);
        float middle = draggedView.getTop() + draggedView.getTranslationY() + draggedView.getHeight() / 2f;
        if (index > 0) {
            View above = getChildAt(index - 1);
            if (middle < above.getTop() + above.getHeight() / 2f) {
                swap(index, index - 1, above);
                return;
            }
        }
        if (index < getChildCount() - 1) {
            View below = getChildAt(index + 1);
            if (middle > below.getTop() + below.getHeight() / 2f) {
                swap(index, index + 1, below);
            }
        }
    }

    private void swap(int draggedIndex, int otherIndex, View other) {
        View dragged = draggedView;
        // The dragged row keeps its place on screen: its translation makes up for the move.
        float screenTop = dragged.getTop() + dragged.getTranslationY();
        int newTop;
        int otherNewTop;
        if (otherIndex < draggedIndex) {
            newTop = other.getTop();
            otherNewTop = other.getTop() + dragged.getHeight();
        } else {
            newTop = other.getBottom() - dragged.getHeight();
            otherNewTop = dragged.getTop();
        }
        detachViewFromParent(dragged);
        attachViewToParent(dragged, otherIndex, dragged.getLayoutParams());
        // Both rows are moved now, so the next move compares against their new places; the
        // layout pass that follows settles them exactly.
        dragged.offsetTopAndBottom(newTop - dragged.getTop());
        other.offsetTopAndBottom(otherNewTop - other.getTop());
        dragged.setTranslationY(screenTop - newTop);
        requestLayout();
        if (swapListener != null) {
            swapListener.onSwap(dragged, draggedIndex, other, otherIndex);
        }
    }

    private void scrollIfNeeded() {
        if (containerScrollView == null) {
            return;
        }
        int[] location = new int[2];
        containerScrollView.getLocationOnScreen(location);
        float edge = containerScrollView.getHeight() * SCROLL_EDGE_FRACTION;
        int step = Math.round(SCROLL_STEP_DP * getResources().getDisplayMetrics().density);
        int scrollBefore = containerScrollView.getScrollY();
        if (lastTouchY < location[1] + edge) {
            containerScrollView.scrollBy(0, -step);
        } else if (lastTouchY > location[1] + containerScrollView.getHeight() - edge) {
            containerScrollView.scrollBy(0, step);
        }
        draggedView.setTranslationY(draggedView.getTranslationY() + containerScrollView.getScrollY() - scrollBefore);
    }

    private void endDrag() {
        View dragged = draggedView;
        draggedView = null;
        dragged.animate().translationY(0).setDuration(150).start();
        if (containerScrollView != null) {
            containerScrollView.requestDisallowInterceptTouchEvent(false);
        }
        invalidate();
        if (swapListener != null) {
            swapListener.onDragEnd();
        }
    }
}
