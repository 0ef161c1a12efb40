/*
 * Text view for body text that sets the regular font in every constructor. It is also the base
 * class for the bold and semibold variants, which override getDefaultTypeface.
 */
package com.garralix.android.views.components;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.garralix.android.common.IconFonts;

public class TextViewBody extends AppCompatTextView {
    public TextViewBody(Context context) {
        super(context);
        initTypeface();
    }

    public TextViewBody(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTypeface();
    }

    public TextViewBody(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initTypeface();
    }

    /**
     * The text appearance is applied before initTypeface, so its typeface is replaced while its
     * size and color stay.
     */
    public TextViewBody(Context context, int resid){
        super(context);
        setTextAppearance(getContext(), resid);
        initTypeface();
    }

    private void initTypeface() {
        setTypeface(getDefaultTypeface());
    }


    /**
     * Besides returning the font, this adds line spacing, so overrides that skip super also skip
     * the spacing.
     */
    public Typeface getDefaultTypeface() {

        // getLineSpacingMultiplier is available only from Jelly Bean on, hence the version guard.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

            float dpSpacing = 4;
            // 4dp is converted by screen density, e.g. 8px at density 2.0, and is added while the
            // current multiplier is kept.
            float pixelSpacing = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpSpacing, getResources().getDisplayMetrics());
            setLineSpacing(pixelSpacing, getLineSpacingMultiplier());
        }

        return IconFonts.getRegularTypeface(getContext());
    }
}
