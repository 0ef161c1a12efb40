/*
 * Builds one overlay bubble and turns touches on it into spring moves. The constructor sizes a
 * window to the service's bubble size and gives both springs one shared listener. That listener
 * copies the spring values into the window's x and y and forwards each update to the service's
 * current mode. onTouchEvent follows a gesture from down to up or cancel. Once the finger passes
 * the touch slop, it asks the mode whether dragging is allowed and then pins the springs to the
 * finger. On release it reports the velocity and, for an undragged up, a tap.
 */
package com.garralix.android.views.chatheads;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.garralix.android.R;
import com.garralix.android.services.ChatHeadService;
import com.facebook.rebound.SimpleSpringListener;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringListener;
import com.facebook.rebound.SpringSystem;

/**
 * One floating bubble: its own window, a round picture of the craft it stands for, and two
 * springs that hold its window position (x and y). Dragging moves the springs with the finger;
 * every spring movement moves the window and is reported to the service's current mode, which
 * also hears of releases (with the fling velocity) and taps.
 */
public class ChatHeadView extends FrameLayout {

    /**
     * CAPTURED keeps the finger from moving the springs and skips onRelease; every ACTION_DOWN
     * puts the head back to FREE.
     */
    public enum State {
        FREE, CAPTURED
    }

    /**
     * Within this distance of the close view's middle a dragged head is captured by it.
     */
    public float captureRadius;

    private final WindowManager windowManager;
    private final ChatHeadService host;
    private final WindowManager.LayoutParams layoutParams;
    private final ImageView imageView;
    private final Spring horizontalSpring;
    private final Spring verticalSpring;
    /**
     * Pixels the finger must travel from its down point before a gesture can become a drag.
     */
    private final int touchSlop;

    private State state = State.FREE;
    private VelocityTracker velocityTracker;
    /**
     * dragging starts only once the slop is passed and the mode agrees; touching covers the whole
     * gesture from down to up or cancel.
     */
    private boolean dragging;
    private boolean touching;
    /**
     * Raw screen coordinates of the down event; a move measures the finger's offset from these.
     */
    private float downRawX;
    private float downRawY;
    /**
     * Spring values at the down event. A move sets each spring to this plus the finger's offset,
     * so a head at x 100 with the finger moved 30 right goes to 130.
     */
    private double downX;
    private double downY;
    /**
     * Vertical finger travel of the current drag, handed to the mode with every spring update.
     */
    private int offsetY;

    private final SpringListener springListener = new SimpleSpringListener() {
        @Override
        public void onSpringUpdate(Spring spring) {
            // One listener serves both springs, so a change in either rewrites both coordinates.
            layoutParams.x = (int) horizontalSpring.getCurrentValue();
            layoutParams.y = (int) verticalSpring.getCurrentValue();
            // Without a parent the view is not in a window yet or any more; the params still
            // follow the springs.
            if (getParent() != null) {
                windowManager.updateViewLayout(ChatHeadView.this, layoutParams);
            }
            ChatHeadMode mode = host.getCurrentMode();
            if (mode != null) {
                // Moves while the finger is down or the head coasts after a fling are the user's.
                boolean userDriven = touching || horizontalSpring.getSpringConfig() == SpringConfig.stopSpring;
                // The mode gets the negation: true only for moves the code drives, with the spring
                // that changed passed as the active one.
                mode.onSpringUpdate(ChatHeadView.this, !userDriven, host.getScreenWidth(), host.getScreenHeight(),
                        spring, horizontalSpring, verticalSpring, offsetY);
            }
        }
    };

    public ChatHeadView(Context context, WindowManager windowManager, SpringSystem springSystem, ChatHeadService host) {
        super(context);
        this.windowManager = windowManager;
        this.host = host;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // For example, a 40 px bubble gives a 60 px capture radius.
        captureRadius = host.getBubbleSize() * 1.5f;

        int size = host.getBubbleSize();
        // Android O and later require TYPE_APPLICATION_OVERLAY for overlay windows, and older
        // releases use TYPE_PHONE. NOT_FOCUSABLE leaves key input to the window below, and
        // LAYOUT_NO_LIMITS lets the head go partly off screen.
        layoutParams = new WindowManager.LayoutParams(size, size,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT);
        // With TOP|LEFT gravity, x and y are offsets from the screen's top-left corner, the same
        // values the springs hold.
        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;

        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(getResources().getColor(R.color.image_placeholder_background));
        setBackground(circle);
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Clipping to the oval background's outline makes the picture round; before Lollipop the
        // picture is not clipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setClipToOutline(true);
        }

        horizontalSpring = springSystem.createSpring();
        verticalSpring = springSystem.createSpring();
        horizontalSpring.addListener(springListener);
        verticalSpring.addListener(springListener);
    }

    public WindowManager.LayoutParams getWindowLayoutParams() {
        return layoutParams;
    }

    public Spring getHorizontalSpring() {
        return horizontalSpring;
    }

    public Spring getVerticalSpring() {
        return verticalSpring;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    /**
     * Shows the craft's picture in the bubble; null leaves the plain circle.
     */
    public void setImage(Uri uri) {
        imageView.setImageURI(uri);
    }

    /**
     * Stops the springs; the head is not used after this.
     */
    public void release() {
        // Listeners go first so that destroying the springs sends no more updates to the window or
        // the mode.
        horizontalSpring.removeAllListeners();
        verticalSpring.removeAllListeners();
        horizontalSpring.destroy();
        verticalSpring.destroy();
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        ChatHeadMode mode = host.getCurrentMode();
        if (mode == null) {
            return false;
        }
        // One tracker per gesture: obtained here and recycled on up or cancel.
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touching = true;
                dragging = false;
                state = State.FREE;
                downRawX = event.getRawX();
                downRawY = event.getRawY();
                downX = horizontalSpring.getCurrentValue();
                downY = verticalSpring.getCurrentValue();
                offsetY = 0;
                return true;
            case MotionEvent.ACTION_MOVE: {
                float dx = event.getRawX() - downRawX;
                float dy = event.getRawY() - downRawY;
                // If the mode refuses, dragging stays false and a later move asks again.
                if (!dragging && Math.hypot(dx, dy) > touchSlop) {
                    dragging = mode.canDrag(this);
                    if (dragging) {
                        // stopSpring marks the moves that follow as user-driven for the spring
                        // listener.
                        horizontalSpring.setSpringConfig(SpringConfig.stopSpring);
                        verticalSpring.setSpringConfig(SpringConfig.stopSpring);
                    }
                }
                if (dragging && state == State.FREE) {
                    offsetY = (int) dy;
                    // Velocity in pixels per second.
                    velocityTracker.computeCurrentVelocity(1000);
                    horizontalSpring.setCurrentValue(downX + dx, false).setVelocity(velocityTracker.getXVelocity());
                    verticalSpring.setCurrentValue(downY + dy, false).setVelocity(velocityTracker.getYVelocity());
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                touching = false;
                // The velocity must be read before the tracker is recycled.
                velocityTracker.computeCurrentVelocity(1000);
                int velX = (int) velocityTracker.getXVelocity();
                int velY = (int) velocityTracker.getYVelocity();
                velocityTracker.recycle();
                velocityTracker = null;
                // A cancel is never a tap, even without a drag.
                boolean tap = !dragging && event.getActionMasked() == MotionEvent.ACTION_UP;
                // The mode hears of the release before any tap.
                if (state == State.FREE) {
                    mode.onRelease(this, velX, velY, horizontalSpring, verticalSpring, false);
                }
                if (tap) {
                    mode.onHeadTouched(this);
                }
                dragging = false;
                return true;
            }
            default:
                // Other actions, such as a second finger, are not consumed.
                return false;
        }
    }
}
