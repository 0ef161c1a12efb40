/*
 * An AutofitTextView that sets IconFonts.getRoundedBoldTypefaceAlt in each constructor. It extends
 * AutofitTextView directly rather than AutofitTextViewBody, but follows the same overridable
 * getDefaultTypeface pattern.
 */
package com.garralix.android.views.components;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.garralix.android.common.IconFonts;

import me.grantland.widget.AutofitTextView;

public class AutofitTextViewRobotoMedium extends AutofitTextView {

    public AutofitTextViewRobotoMedium(Context context) {
        super(context);
        applyDefaultTypeface();
    }

    public AutofitTextViewRobotoMedium(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyDefaultTypeface();
    }

    public AutofitTextViewRobotoMedium(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyDefaultTypeface();
    }

    protected void applyDefaultTypeface() {
        setTypeface(getDefaultTypeface());
    }

    /**
     * Invoked from the constructors through applyDefaultTypeface, so an overriding subclass runs
     * before its own fields are set.
     */
    public Typeface getDefaultTypeface() {
        return IconFonts.getRoundedBoldTypefaceAlt(getContext());
    }

}
