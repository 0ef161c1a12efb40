package com.garralix.android.views.chatheads;

import android.os.Bundle;

import com.garralix.android.services.ChatHeadService;
import com.facebook.rebound.Spring;

/**
 * One way of arranging the chat heads (the draggable bubble stack, or the row with one head
 * selected). ChatHeadService keeps one instance of each mode and switches between them; the heads
 * report their touches and spring movements to the current mode.
 */
public abstract class ChatHeadMode {

    /**
     * Takes over the service's heads, moving them into this mode's places.
     */
    public abstract void attachHeads(ChatHeadService host, Bundle bundle, int layoutWidth, int layoutHeight,
                                     boolean useAnimations);

    /**
     * Lets go of the heads before another mode takes them.
     */
    public abstract void detachHeads(int layoutWidth, int layoutHeight);

    /**
     * A spring of a head moved; useAnimations is true when a programmed move drives it, false when
     * the user's drag or fling does. offsetY is how far the head was dragged vertically.
     */
    public abstract void onSpringUpdate(ChatHeadView chatHead, boolean useAnimations, int width, int height,
                                        Spring activeSpring, Spring horizontalSpring, Spring verticalSpring, int offsetY);

    /**
     * The finger left a head with this velocity; returns whether the head may keep moving.
     */
    public abstract boolean onRelease(ChatHeadView chatHead, int velX, int velY, Spring horizontalSpring,
                                      Spring verticalSpring, boolean useAnimations);

    public abstract void onHeadRemoved(ChatHeadView head);

    /**
     * A head was tapped without being dragged.
     */
    public abstract void onHeadTouched(ChatHeadView head);

    /**
     * A head was dropped on the close view.
     */
    public abstract void onHeadCaptured(ChatHeadService host, ChatHeadView head);

    public abstract void closeTopHead();

    public abstract boolean canDrag(ChatHeadView head);

    /**
     * Makes this head the selected one; modes without a selection ignore it.
     */
    public void selectHead(ChatHeadView head) {
    }
}
