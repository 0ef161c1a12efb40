/*
 * Text input field that sets its typeface in each constructor, after the superclass has applied
 * XML attributes, so this font takes their place. Subclasses change the font only by overriding
 * getDefaultTypeface.
 */
package com.garralix.android.views.components;

import android.content.Context;
import android.graphics.Typeface;
import android.support.design.widget.TextInputEditText;
import android.util.AttributeSet;

import com.garralix.android.common.IconFonts;

public class TextInputEditTextBody extends TextInputEditText {
    public TextInputEditTextBody(Context context) {
        super(context);
        initTypeface();
    }

    public TextInputEditTextBody(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTypeface();
    }

    public TextInputEditTextBody(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initTypeface();
    }

    private void initTypeface() {
        setTypeface(getDefaultTypeface());
    }

    /**
     * The base constructors call this, so an override runs before any subclass fields are set.
     */
    public Typeface getDefaultTypeface() {
        return IconFonts.getRegularTypeface(getContext());
    }
}
