/*
 * Resizes an activity's first content child to fit the visible window area when the soft keyboard
 * covers part of it, re-checking on every global layout. attach is the only entry point; the
 * instance stays alive only through the layout listener it registers.
 */
package com.garralix.android.util;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.garralix.android.common.DisplayUtils;

public class ScreenCompat {

    public static void attach(Activity activity) {
        new ScreenCompat(activity);
    }

    private View contentView;
    private FrameLayout.LayoutParams contentParams;
    private int previousHeight;
    int statusBarHeight;

    private ScreenCompat(Activity activity) {
        FrameLayout content = (FrameLayout) activity.findViewById(android.R.id.content);
        contentView = content.getChildAt(0);
        ViewTreeObserver vto = contentView.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                adjustForKeyboard();
            }
        });

        contentParams = (FrameLayout.LayoutParams) contentView.getLayoutParams();
        statusBarHeight = DisplayUtils.getStatusBarHeight(activity);
    }

    /**
     * Acts only when the visible height has changed. previousHeight starts at 0, so the first
     * layout always applies. The keyboard counts as shown when more than a quarter of the root is
     * hidden. Example: root 1920 and visible 1000 give a difference of 920, which is over 480, so
     * the height becomes 1000 plus statusBarHeight. Visible 1800 gives a difference of 120, so the
     * full 1920 is used.
     */
    private void adjustForKeyboard() {
        int height = visibleDisplayHeight();
        if (height != previousHeight) {
            int displayHeight = contentView.getRootView().getHeight();
            int heightDifference = displayHeight - height;
            if (heightDifference > (displayHeight / 4)) {
                // keyboard is probably visible: fit the content into the visible area
                contentParams.height = displayHeight - heightDifference + statusBarHeight;

            } else {
                // keyboard hidden: use the full height
                contentParams.height = displayHeight;
            }

            //set the layout
            contentView.requestLayout();
            previousHeight = height;
        }
    }

    private int visibleDisplayHeight() {
        Rect r = new Rect();
        contentView.getWindowVisibleDisplayFrame(r);
        // Height in pixels of the window's visible frame, which leaves out what system windows
        // such as the keyboard cover.
        return r.bottom - r.top;
    }

}
