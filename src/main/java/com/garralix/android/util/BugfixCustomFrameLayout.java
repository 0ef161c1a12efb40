/*
 * Each of the four constructors allocates the four-slot inset array before installing the
 * listener, because the listener writes into it whenever the window dispatches insets. On newer
 * devices the listener copies the left, top, right and bottom system window insets into that array
 * and returns a zeroed, consumed copy in their place.
 */
package com.garralix.android.util;

import android.content.Context;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.v4.view.OnApplyWindowInsetsListener;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.WindowInsetsCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * FrameLayout that, when DeviceUtils.isLollipopOrLater() is true, keeps the system window
 * insets in systemInsets and hands none of them to its children.
 */
public class BugfixCustomFrameLayout extends FrameLayout {

    /**
     * Index order is left, top, right, bottom, matching the writes in the listener.
     */
    private int[] systemInsets; //l,t,r,b

    public BugfixCustomFrameLayout(Context context) {
        super(context);
        systemInsets = new int[4];
        installInsetsListener();
    }

    public BugfixCustomFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        systemInsets = new int[4];
        installInsetsListener();
    }

    public BugfixCustomFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        systemInsets = new int[4];
        installInsetsListener();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public BugfixCustomFrameLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        systemInsets = new int[4];
        installInsetsListener();
    }

    // records the system window insets and consumes them so they are not applied to the children
    private void installInsetsListener() {
        // When this is false no listener is set, and the frame applies insets in the default way.
        if(DeviceUtils.isLollipopOrLater()){
            ViewCompat.setOnApplyWindowInsetsListener(this, new android.support.v4.view.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                        systemInsets[0] = insets.getSystemWindowInsetLeft();
                        systemInsets[1] = insets.getSystemWindowInsetTop();
                        systemInsets[2] = insets.getSystemWindowInsetRight();
                        systemInsets[3] = insets.getSystemWindowInsetBottom();

                        // Zeroing and consuming both happen so that no child sees a system window
                        // inset; the recorded values remain only in systemInsets.
                        insets = insets.replaceSystemWindowInsets(0, 0, 0, 0)
                                .consumeSystemWindowInsets();
                    }
                    // When the version check fails, the insets pass through unchanged.
                    return insets;
                }
            });
        }
    }
}
