/*
 * Sizes a FrameLayout so one side follows the other. With a nonzero ratio, the width sets the
 * height by that width-to-height ratio, or the height sets the width. With a zero ratio, one
 * measure spec is copied to the other axis so the view comes out square. The ratio comes from XML
 * or setRatio, and setDefaultDimenSpec picks the driving axis. Both are read at the next measure
 * pass.
 */
package com.garralix.android.views.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.garralix.android.R;
import com.garralix.android.util.CrashReporter;

public class SquareFrameLayout extends FrameLayout {

    /**
     * Width divided by height; 0 turns off the ratio branch in onMeasure and makes the view square
     * instead.
     */
    private float ratio = 0F;
    /**
     * 0 lets the width drive the other side; any other value lets the height drive.
     */
    private int defaultDimenSpec = 0;

    public SquareFrameLayout(Context context) {
        super(context);
        readAttributes(context, null);
    }

    public SquareFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    public SquareFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray typedArray = null;
            try {
                // Index 0 is the first attribute of the SquareFrameLayout styleable; when it is
                // absent, or reading throws and the error is logged, ratio stays 0.
                typedArray = context.obtainStyledAttributes(attrs, R.styleable.SquareFrameLayout, 0, 0);
                ratio = typedArray.getFloat(0, 0F);
            } catch (Exception e) {
                CrashReporter.logException(e);
            } finally {
                // Recycling in finally hands the TypedArray back even when reading failed.
                if (typedArray != null) {
                    typedArray.recycle();
                }
            }
        }
    }

    public void setRatio(float ratio) {
        this.ratio = ratio;
    }

    public float getRatio() {
        return ratio;
    }

    public void setDefaultDimenSpec(int defaultDimenSpec) {
        this.defaultDimenSpec = defaultDimenSpec;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width-driven, a 300px width with ratio 1.5 gives height round(300 / 1.5) = 200;
        // height-driven, 200px gives width 300.
        if (ratio != 0) {
            int specW, specH;
            //Determine which dimension should be used to establish sizes.
            if (defaultDimenSpec == 0) {
                specW = MeasureSpec.getSize(widthMeasureSpec);
                specH = Math.round(specW / ratio);
            } else {
                specH = MeasureSpec.getSize(heightMeasureSpec);
                specW = Math.round(specH * ratio);
            }
            //Apply measurements.
            super.onMeasure(MeasureSpec.makeMeasureSpec(specW, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(specH, MeasureSpec.EXACTLY));
        } else {
            //Capture height if default dimension is height.
            if (defaultDimenSpec == 0) {
                // The whole spec, mode included, is copied, so both axes get the same constraint
                // and size.
                heightMeasureSpec = widthMeasureSpec;
            } else {
                widthMeasureSpec = heightMeasureSpec;
            }

            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
