/*
 * An EditTextBody drawn with IconFonts.getRoundedBoldLocalized. It keeps the parent's cut, copy
 * and paste callbacks, and its constructors only forward their arguments.
 */
package com.garralix.android.views.components;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.garralix.android.common.IconFonts;

public class EditTextBold extends EditTextBody {
    public EditTextBold(Context context) {
        super(context);
    }

    public EditTextBold(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditTextBold(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public Typeface getDefaultTypeface() {
        return IconFonts.getRoundedBoldLocalized(getContext());
    }
}
