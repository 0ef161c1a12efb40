/*
 * Toolbar whose own touch handling never consumes events.
 */
package com.garralix.android.views;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ToolbarWrapper extends Toolbar {

	public ToolbarWrapper(final Context context) {
		super(context);
	}

	public ToolbarWrapper(final Context context, @Nullable final AttributeSet attrs) {
		super(context, attrs);
	}

	public ToolbarWrapper(final Context context, @Nullable final AttributeSet attrs, final int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false on a down lets the parent offer the touch to views beneath, and this
		// view gets no more events of that gesture.
		return false;
	}
}
