/*
 * Same input field as TextInputEditTextBody, but with the localized rounded bold font. Its
 * constructors only delegate, because the base constructor already reaches the override below.
 */
package com.garralix.android.views.components;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.garralix.android.common.IconFonts;

public class TextInputEditTextLogo extends TextInputEditTextBody {

    public TextInputEditTextLogo(Context context) {
        super(context);
    }

    public TextInputEditTextLogo(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextInputEditTextLogo(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Runs during the base constructor, so it may use only getContext and no fields of this class.
     */
    @Override
    public Typeface getDefaultTypeface() {
        return IconFonts.getLocalizedRoundedBoldTypeface(getContext());
    }

}
