/*
 * A RelativeLayout that wraps draw, onDraw, drawChild and dispatchDraw in try blocks. Any
 * Throwable goes to CrashReporter as a ShouldNeverHappenException, so drawing errors do not
 * propagate.
 */
package com.garralix.android.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.garralix.android.exception.ShouldNeverHappenException;
import com.garralix.android.util.CrashReporter;

public class SafeEditorRelativeLayout extends RelativeLayout {
    public SafeEditorRelativeLayout(Context context) {
        super(context);
    }

    public SafeEditorRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SafeEditorRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SafeEditorRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void draw(Canvas canvas) {
        // draw covers the whole pass, including background and children. A failure the inner
        // overrides miss stops here, and the rest of that pass is skipped.
        try {
            super.draw(canvas);
        } catch (Throwable tr) {
            CrashReporter.logException(new ShouldNeverHappenException("SafeEditorFrameLayout onDraw error", tr));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        try {
            super.onDraw(canvas);
        } catch (Throwable tr) {
            CrashReporter.logException(new ShouldNeverHappenException("SafeEditorFrameLayout onDraw error", tr));
        }
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        // Returns false when the child throws, meaning no invalidate was issued.
        boolean result = false;
        try {
            result = super.drawChild(canvas, child, drawingTime);
        } catch (Throwable tr) {
            CrashReporter.logException(new ShouldNeverHappenException("SafeEditorFrameLayout drawChild error", tr));
        }
        return result;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        try {
            // Failures in a single child are caught per child in drawChild, so the other children
            // keep drawing.
            super.dispatchDraw(canvas);
        } catch (Throwable tr) {
            CrashReporter.logException(new ShouldNeverHappenException("SafeEditorFrameLayout dispatchDraw error", tr));
        }
    }
}
