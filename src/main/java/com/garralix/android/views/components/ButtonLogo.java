/*
 * A Button that sets IconFonts.getLocalizedRoundedBoldTypeface in each of its four constructors.
 * It extends Button directly, so it shares no code with ButtonBody.
 */
package com.garralix.android.views.components;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

import com.garralix.android.common.IconFonts;

public class ButtonLogo extends Button {

    public ButtonLogo(Context context) {
        super(context);
        applyDefaultTypeface();
    }

    public ButtonLogo(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyDefaultTypeface();
    }

    public ButtonLogo(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyDefaultTypeface();
    }

    /**
     * TargetApi only silences lint; this constructor still needs API 21 at runtime.
     */
    @TargetApi(21)
    public ButtonLogo(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        applyDefaultTypeface();
    }

    private void applyDefaultTypeface() {
        setTypeface(getDefaultTypeface());
    }

    /**
     * The private applyDefaultTypeface calls this from the constructors, so an override runs
     * before the subclass is initialized.
     */
    public Typeface getDefaultTypeface() {
        return IconFonts.getLocalizedRoundedBoldTypeface(getContext());
    }

}
