/*
 * An AutofitTextViewBody that supplies IconFonts.getLocalizedRoundedBoldTypeface through
 * getDefaultTypeface. The parent constructors apply it, so these constructors only forward their
 * arguments.
 */
package com.garralix.android.views.components;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.garralix.android.common.IconFonts;

public class AutofitTextViewLogo extends AutofitTextViewBody {
    public AutofitTextViewLogo(Context context) {
        super(context);
    }

    public AutofitTextViewLogo(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutofitTextViewLogo(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Runs inside the parent constructor, before this class is fully built.
     */
    @Override
    public Typeface getDefaultTypeface() {
        return IconFonts.getLocalizedRoundedBoldTypeface(getContext());
    }
}
