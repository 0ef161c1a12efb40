/*
 * Text view that sets the font from IconFonts.getDefaultTypeface in every constructor. It extends
 * AppCompatTextView directly, so no extra line spacing is added. Overriding getDefaultTypeface
 * changes the font.
 */
package com.garralix.android.views.components;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.garralix.android.common.IconFonts;

public class TextViewLogoRegular extends AppCompatTextView {
    public TextViewLogoRegular(Context context) {
        super(context);
        initTypeface();
    }

    public TextViewLogoRegular(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTypeface();
    }

    public TextViewLogoRegular(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initTypeface();
    }

    /**
     * setTextAppearance runs before initTypeface, so the appearance keeps its size and color but
     * loses its typeface.
     */
    public TextViewLogoRegular(Context context, int resid){
        super(context);
        setTextAppearance(getContext(), resid);
        initTypeface();
    }

    private void initTypeface() {
        setTypeface(getDefaultTypeface());
    }

    /**
     * Called during construction, before any subclass fields are set.
     */
    public Typeface getDefaultTypeface() {
        return IconFonts.getDefaultTypeface(getContext());
    }

}
