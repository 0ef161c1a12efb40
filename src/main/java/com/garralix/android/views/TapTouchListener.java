/*
 * Turns touches into three callbacks: press on a down, tap on an up within 10 pixels of the down
 * point on both axes, and release on an up, outside or cancel event.
 */
package com.garralix.android.views;

import android.view.MotionEvent;
import android.view.View;

public abstract class TapTouchListener implements View.OnTouchListener {

    private float downX, downY;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
            onPress();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            float newX = event.getX();
            float newY = event.getY();
            // Down at (50,50), up at (58,41): offsets 8 and 9, so a tap.
            if (Math.abs(downX - newX) <= 10 && Math.abs(downY - newY) <= 10) {
                onTap();
            }
            onRelease();
        } else if (event.getAction() == MotionEvent.ACTION_OUTSIDE || event.getAction() == MotionEvent.ACTION_CANCEL) {
            onRelease();
        }

        // Consumes every event so the whole gesture keeps arriving.
        return true;
    }

    public abstract void onTap();

    public abstract void onPress();

    public abstract void onRelease();

}
