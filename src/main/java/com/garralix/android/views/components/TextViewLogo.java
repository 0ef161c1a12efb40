/*
 * Text view that sets the localized rounded bold font in each constructor. It extends
 * AppCompatTextView directly, so it gets none of TextViewBody's line spacing. Subclasses can swap
 * the font through getDefaultTypeface.
 */
package com.garralix.android.views.components;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.garralix.android.common.IconFonts;

public class TextViewLogo extends AppCompatTextView {
    public TextViewLogo(Context context) {
        super(context);
        initTypeface();
    }

    public TextViewLogo(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTypeface();
    }

    public TextViewLogo(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initTypeface();
    }

    /**
     * The text appearance is applied first, then initTypeface replaces its typeface.
     */
    public TextViewLogo(Context context, int resid){
        super(context);
        setTextAppearance(getContext(), resid);
        initTypeface();
    }

    private void initTypeface() {
        setTypeface(getDefaultTypeface());
    }

    /**
     * Runs inside the constructors, so an override must not rely on subclass fields.
     */
    public Typeface getDefaultTypeface() {
        return IconFonts.getLocalizedRoundedBoldTypeface(getContext());
    }

}
