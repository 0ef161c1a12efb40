/*
 * A ButtonBody that uses IconFonts.getRoundedBoldLocalized; the inherited constructors apply it,
 * so these constructors only forward their arguments.
 */
package com.garralix.android.views.components;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.garralix.android.common.IconFonts;

public class ButtonBold extends ButtonBody {
    /**
     * Calls ButtonBody's four-argument constructor, so it needs API 21 at runtime as well.
     */
    public ButtonBold(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public ButtonBold(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ButtonBold(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ButtonBold(Context context) {
        super(context);
    }

    @Override
    public Typeface getDefaultTypeface() {
        return IconFonts.getRoundedBoldLocalized(getContext());
    }
}
