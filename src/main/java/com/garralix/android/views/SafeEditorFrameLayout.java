/*
 * A FrameLayout whose onDraw, drawChild and dispatchDraw catch any Throwable from the superclass.
 * Each error is reported to CrashReporter wrapped in ShouldNeverHappenException instead of leaving
 * the draw pass.
 */
package com.garralix.android.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StyleRes;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.garralix.android.exception.ShouldNeverHappenException;
import com.garralix.android.util.CrashReporter;

public class SafeEditorFrameLayout extends FrameLayout {

    public SafeEditorFrameLayout(@NonNull Context context) {
        super(context);
    }

    public SafeEditorFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public SafeEditorFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SafeEditorFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr, @StyleRes int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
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
        // When drawing the child throws, false is returned, telling the caller that no invalidate
        // was issued.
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
            // super.dispatchDraw calls the overridden drawChild for each child, so a failing child
            // is caught there and the rest still draw. This catch covers failures outside those
            // calls.
            super.dispatchDraw(canvas);
        } catch (Throwable tr) {
            CrashReporter.logException(new ShouldNeverHappenException("SafeEditorFrameLayout dispatchDraw error", tr));
        }
    }
}
