/*
 * Layout variant of TextInputLayoutBody that swaps in the localized rounded bold font. The base
 * constructor applies it to the layout and to any attached edit text.
 */
package com.garralix.android.views.components;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.garralix.android.common.IconFonts;

public class TextInputLayoutLogo extends TextInputLayoutBody {

    public TextInputLayoutLogo(Context context) {
        super(context);
    }

    public TextInputLayoutLogo(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextInputLayoutLogo(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Called from the base constructor, so it must not depend on state of this class.
     */
    @Override
    public Typeface getDefaultTypeface() {
        return IconFonts.getLocalizedRoundedBoldTypeface(getContext());
    }

}
