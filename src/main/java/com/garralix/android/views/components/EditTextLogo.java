/*
 * An EditTextBody drawn with IconFonts.getLocalizedRoundedBoldTypeface. It keeps the parent's cut,
 * copy and paste callbacks, and its constructors only forward their arguments.
 */
package com.garralix.android.views.components;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.garralix.android.common.IconFonts;

public class EditTextLogo extends EditTextBody {
    public EditTextLogo(Context context) {
        super(context);
    }

    public EditTextLogo(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditTextLogo(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public Typeface getDefaultTypeface() {
        return IconFonts.getLocalizedRoundedBoldTypeface(getContext());
    }
}
