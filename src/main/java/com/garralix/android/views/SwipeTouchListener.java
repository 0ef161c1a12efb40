/*
 * Reports a horizontal drag as swiping progress, then on release as a left swipe, right swipe or
 * cancel, and reports single taps through a gesture detector.
 */
package com.garralix.android.views;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class SwipeTouchListener implements View.OnTouchListener {


    private final GestureDetector gestureDetector = new GestureDetector(new TapGestureListener());
    View view;
    float downX;
    float dragDelta;

    public SwipeTouchListener(View view) {
        this.view = view;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downX = event.getRawX();
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            dragDelta = event.getRawX() - downX;
            onSwiping(dragDelta);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {

            // Threshold is 100 raw pixels: a drag from x 300 to 180 gives -120 and a left swipe,
            // while one to 250 gives -50 and a cancel.
            if (Math.abs(dragDelta) > 100) {
                if (dragDelta > 0) {
                    onSwipeRight();
                } else {
                    onSwipeLeft();
                }
            } else {
                onSwipeCancel();
            }
        } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
            onSwipeCancel();
        }
        // onDown returning true makes down events consumed, so the rest of the gesture keeps
        // arriving.
        return gestureDetector.onTouchEvent(event);
    }

    public void onSwipeCancel() {
    }

    public void onSwiping(float dragDelta) {
    }

    public void onSwipeRight() {
    }

    public void onSwipeLeft() {
    }

    public void onSingleTap() {
    }

    private final class TapGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            // Runs after the down branch above and clears the last gesture's delta, so a tap
            // without moves is not read as a swipe.
            dragDelta = 0;
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            onSingleTap();
            return true;
        }
    }
}
