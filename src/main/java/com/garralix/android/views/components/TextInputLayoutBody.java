/*
 * Text input layout that sets the same regular font on its label and on its inner edit text when
 * it is built. Subclasses pick another font by overriding getDefaultTypeface.
 */
package com.garralix.android.views.components;

import android.content.Context;
import android.graphics.Typeface;
import android.support.design.widget.TextInputLayout;
import android.util.AttributeSet;

import com.garralix.android.common.IconFonts;

public class TextInputLayoutBody extends TextInputLayout {
    public TextInputLayoutBody(Context context) {
        super(context);
        initTypeface();
    }

    public TextInputLayoutBody(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTypeface();
    }

    public TextInputLayoutBody(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initTypeface();
    }

    private void initTypeface() {
        setTypeface(getDefaultTypeface());
        // getEditText is null while no EditText child is attached, so in that case only the
        // layout's own typeface is set here.
        if(getEditText()!=null)
            getEditText().setTypeface(getDefaultTypeface());
    }

    public Typeface getDefaultTypeface() {
        return IconFonts.getRegularTypeface(getContext());
    }
}
