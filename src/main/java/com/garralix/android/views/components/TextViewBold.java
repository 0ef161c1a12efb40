/*
 * Text view with the localized rounded bold font. It reuses TextViewBody's constructors, so the
 * override below is applied at construction.
 */
package com.garralix.android.views.components;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.garralix.android.common.IconFonts;

public class TextViewBold extends TextViewBody {
    public TextViewBold(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public TextViewBold(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextViewBold(Context context) {
        super(context);
    }

    public TextViewBold(Context context, int resId) {
        super(context, resId);
    }

    /**
     * Does not call super, so TextViewBody's 4dp extra line spacing is never set on this view.
     */
    @Override
    public Typeface getDefaultTypeface() {
        return IconFonts.getRoundedBoldLocalized(getContext());
    }
}
