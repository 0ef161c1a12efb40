/*
 * An AutofitTextView that applies the regular IconFonts typeface in each constructor; subclasses
 * change the font only by overriding getDefaultTypeface.
 */
package com.garralix.android.views.components;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.garralix.android.common.IconFonts;

import me.grantland.widget.AutofitTextView;

public class AutofitTextViewBody extends AutofitTextView {

    public AutofitTextViewBody(Context context) {
        super(context);
        applyDefaultTypeface();
    }

    public AutofitTextViewBody(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyDefaultTypeface();
    }

    public AutofitTextViewBody(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyDefaultTypeface();
    }

    protected void applyDefaultTypeface() {
        setTypeface(getDefaultTypeface());
    }

    /**
     * Called from this class's constructors, so an override runs before the subclass's own fields
     * are initialized and must not depend on them.
     */
    public Typeface getDefaultTypeface() {
        return IconFonts.getRegularTypeface(getContext());
    }

}
