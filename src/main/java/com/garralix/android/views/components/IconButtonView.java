/*
 * A Button drawn in the icon typeface. setText uses the given text as a key into
 * IconFonts.iconCodes and shows the value it finds, converted to a String, instead of the text
 * itself.
 */
package com.garralix.android.views.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.TextView;

import com.garralix.android.common.IconFonts;

public class IconButtonView extends Button {

    public IconButtonView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyIconTypeface();
    }

    public IconButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyIconTypeface();
    }

    public IconButtonView(Context context) {
        super(context);
        applyIconTypeface();
    }

    private void applyIconTypeface() {
        setTypeface(IconFonts.getIconTypeface(getContext()));
    }

    /**
     * TextView's constructors also call setText, so text from XML attributes is mapped the same
     * way; the caller's original text is not kept.
     */
    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        super.setText(String.valueOf(IconFonts.iconCodes.get(text)), type);
    }

}
