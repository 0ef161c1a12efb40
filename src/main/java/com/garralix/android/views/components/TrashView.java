package com.garralix.android.views.components;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.garralix.android.R;

/**
 * The trash marker of the chat heads: an overlay window with the trash icon that the service
 * shows under the selected head (showAt, with the head's x) and hides again. It is active while
 * shown.
 */
public class TrashView extends FrameLayout {

    private final WindowManager.LayoutParams layoutParams;
    private final int size;
    private boolean active;

    public TrashView(Context context) {
        super(context);
        size = getResources().getDimensionPixelSize(R.dimen.view_bubble_size);
        ImageView icon = new ImageView(context);
        icon.setImageResource(R.drawable.ic_trash_fixed);
        icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        addView(icon, new LayoutParams(size, size, Gravity.CENTER));

        layoutParams = new WindowManager.LayoutParams(size, size,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT);
        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        // Just under the row of heads.
        layoutParams.y = size * 2;
        setVisibility(View.GONE);
    }

    public WindowManager.LayoutParams getWindowLayoutParams() {
        return layoutParams;
    }

    /**
     * Shows the marker with its left edge at x.
     */
    public void showAt(int x) {
        active = true;
        layoutParams.x = x;
        setVisibility(View.VISIBLE);
        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        if (getParent() != null && windowManager != null) {
            windowManager.updateViewLayout(this, layoutParams);
        }
    }

    public void hide() {
        active = false;
        setVisibility(View.GONE);
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Hides the marker before its window goes.
     */
    public void destroy() {
        hide();
        animate().cancel();
    }
}
