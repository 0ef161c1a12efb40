package com.garralix.android.views.chatheads;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garralix.android.common.DisplayUtils;
import com.garralix.android.services.ChatHeadService;

/**
 * The round "x" target near the bottom middle of the screen that a chat head is dropped on to
 * close the heads. It rests below the screen edge, slides up while a head is moving (appear) and
 * back down when it stops or is captured (disappear), telling its listener so the service can
 * fade the screen behind it.
 */
public class CloseView extends FrameLayout {

    /**
     * Told when the close view slides in and when it goes away.
     */
    public interface CloseViewListener {
        void onShow();

        void onHide();
    }

    private static final int ANIMATION_DURATION = 200;

    private final WindowManager.LayoutParams layoutParams;
    private final Point windowPosition;
    private final int hiddenTranslation;
    private CloseViewListener listener;
    private boolean hidden = true;

    public CloseView(Context context, WindowManager windowManager, ChatHeadService host) {
        super(context);
        int size = host.getBubbleSize();
        int bottomMargin = DisplayUtils.dpToPx(context, 48);
        hiddenTranslation = size + bottomMargin * 2;

        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(0xCC000000);
        circle.setStroke(DisplayUtils.dpToPx(context, 2), Color.WHITE);
        setBackground(circle);
        TextView cross = new TextView(context);
        cross.setText("\u00D7");
        cross.setTextColor(Color.WHITE);
        cross.setTextSize(28);
        cross.setGravity(Gravity.CENTER);
        addView(cross, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        windowPosition = new Point((host.getScreenWidth() - size) / 2, host.getScreenHeight() - size - bottomMargin);
        layoutParams = new WindowManager.LayoutParams(size, size,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT);
        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        layoutParams.x = windowPosition.x;
        layoutParams.y = windowPosition.y;
        // Measured at once, so the distance checks have its size before the first layout pass.
        measure(MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY));
        setTranslationY(hiddenTranslation);
    }

    public WindowManager.LayoutParams getWindowLayoutParams() {
        return layoutParams;
    }

    public void setChatHeadCloseViewListener(CloseViewListener listener) {
        this.listener = listener;
    }

    /**
     * The top-left corner of the close view's window when shown.
     */
    public Point getWindowPosition() {
        return windowPosition;
    }

    /**
     * Where the view's translation is heading: 0 across, 0 down when shown, below the edge when
     * hidden.
     */
    public int getEndValueX() {
        return 0;
    }

    public int getEndValueY() {
        return hidden ? hiddenTranslation : 0;
    }

    public boolean isHidden() {
        return hidden;
    }

    /**
     * Slides the view in, unless it is disabled or already shown.
     */
    public void appear() {
        if (!isEnabled() || !hidden) {
            return;
        }
        hidden = false;
        animate().cancel();
        animate().translationY(0).setDuration(ANIMATION_DURATION).start();
        if (listener != null) {
            listener.onShow();
        }
    }

    /**
     * Slides the view out (or moves it out at once without animate). With notify, the listener
     * hears of it; a captured head keeps the faded screen until it is removed.
     */
    public void disappear(boolean notify, boolean animate) {
        if (hidden) {
            return;
        }
        hidden = true;
        animate().cancel();
        if (animate) {
            animate().translationY(hiddenTranslation).setDuration(ANIMATION_DURATION).start();
        } else {
            setTranslationY(hiddenTranslation);
        }
        if (notify && listener != null) {
            listener.onHide();
        }
    }
}
