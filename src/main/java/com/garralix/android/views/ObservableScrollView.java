/*
 * A ScrollView that reports each scroll change to a ScrollListener as a delta, and tells a
 * ScrollEndListener when the bottom of the content is reached or left. It ignores programmatic
 * scrolls while scrollLocked is set, and can keep focus from moving into its children.
 */
package com.garralix.android.views;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.support.annotation.Px;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

import java.util.ArrayList;

public class ObservableScrollView extends ScrollView
{

    private ScrollListener scrollListener;
    private ScrollEndListener endListener;
    private boolean endPending = true;
    private boolean focusDisabled;

    public ObservableScrollView(Context context)
    {
        super(context);
    }

    public ObservableScrollView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public ObservableScrollView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public ObservableScrollView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void setOnScrollChangedListener(ScrollListener listener)
    {
        this.scrollListener = listener;
    }

    public void setScrollEndingListener(ScrollEndListener listener)
    {
        this.endListener = listener;
    }

    public void resendScrollPosition()
    {
        // The old and new positions are equal, so the listener receives dx and dy of 0 and the end
        // check runs again for the current position.
        onScrollChanged(getScrollX(), getScrollY(), getScrollX(), getScrollY());
    }

    @Override
    public void scrollBy(@Px int dx, @Px int dy) {
        if (!scrollLocked) super.scrollBy(dx, dy);
    }

    @Override
    public void scrollTo(int x, int y) {
        if (!scrollLocked) super.scrollTo(x, y);
    }

    /**
     * While this is true, scrollBy and scrollTo do nothing.
     */
    public boolean scrollLocked = false;

    @Override
    protected void onScrollChanged(int x, int y, int oldX, int oldY)
    {
        super.onScrollChanged(x, y, oldX, oldY);
        if (scrollListener != null) scrollListener.onScrolled(x - oldX, y - oldY);
        if (endListener != null)
        {
            // Distance from the bottom of the viewport to the last child's bottom. For example,
            // child bottom 2000, height 800 and scrollY 1200 give 0, which counts as the end. This
            // needs at least one child while an end listener is set.
            int bottomDiff = getChildAt(getChildCount() - 1).getBottom() - (getHeight() + getScrollY());

            if (bottomDiff <= 0)
            {
                // endPending lets onEndReached fire once per arrival. It is set again only after
                // the view leaves the end.
                if (endPending)
                {
                    endPending = false;
                    if (endListener != null) endListener.onEndReached();
                }
            }
            else
            {
                // onLeaveEnd is called on every scroll change away from the end, not only the
                // first one.
                endListener.onLeaveEnd();
                endPending = true;
            }
        }
    }

    public void setDisableFocus(boolean disabled)
    {
        focusDisabled = disabled;
    }

    @Override
    protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect)
    {
        // Returning true while disabled reports focus as handled without giving it to any child.
        return focusDisabled || super.onRequestFocusInDescendants(direction, previouslyFocusedRect);
    }

    @Override
    public ArrayList<View> getFocusables(int direction)
    {
        return focusDisabled ? new ArrayList<>() : super.getFocusables(direction);
    }

    @Override
    public void requestChildFocus(View child, View focused)
    {
        // Skipping the superclass call while disabled also skips ScrollView's scroll to the newly
        // focused child.
        if (!focusDisabled) super.requestChildFocus(child, focused);
    }

    public interface ScrollListener
    {
        void onScrolled(int dx, int dy);
    }

    public interface ScrollEndListener
    {
        void onEndReached();

        void onLeaveEnd();
    }

}
