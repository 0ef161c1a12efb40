/*
 * Holds crop settings read from XML attributes, with setters that replace out-of-range values by
 * defaults; a viewport ratio of 0 means follow the image's own ratio, and the scale limits bound
 * zooming in TouchManager.
 */
package com.lyft.android.scissors;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

class CropConfig {
    private float viewportRatio = 0.0F;
    private float maxScale = 10.0F;
    private float minScale = 0.0F;
    private int overlayPadding = 0;
    private int overlayColor = -939524096;

    public int getOverlayColor() {
        return this.overlayColor;
    }

    void setOverlayColor(int overlayColor) {
        this.overlayColor = overlayColor;
    }

    public int getOverlayPadding() {
        return this.overlayPadding;
    }

    void setOverlayPadding(int overlayPadding) {
        this.overlayPadding = overlayPadding;
    }

    public float getViewportRatio() {
        return this.viewportRatio;
    }

    void setViewportRatio(float viewportRatio) {
        // Zero or negative ratios collapse to 0, which computeViewport reads as use the image
        // ratio.
        this.viewportRatio = viewportRatio <= 0.0F ? 0.0F : viewportRatio;
    }

    public float getMaxScale() {
        return this.maxScale;
    }

    void setMaxScale(float maxScale) {
        // A non-positive maximum falls back to 10, the same as the field's initial value.
        this.maxScale = maxScale <= 0.0F ? 10.0F : maxScale;
    }

    public float getMinScale() {
        return this.minScale;
    }

    void setMinScale(float minScale) {
        this.minScale = minScale <= 0.0F ? 0.0F : minScale;
    }

    public static CropConfig fromAttributes(Context context, AttributeSet attrs) {
        CropConfig config = new CropConfig();
        // With no attributes, as from the one-argument view constructor, the field defaults stand;
        // the TypedArray is recycled once read.
        if(attrs != null) {
            TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.CropView);
            config.setViewportRatio(arr.getFloat(R.styleable.CropView_cropviewViewportRatio, 0.0F));
            config.setMaxScale(arr.getFloat(R.styleable.CropView_cropviewMaxScale, 10.0F));
            config.setMinScale(arr.getFloat(R.styleable.CropView_cropviewMinScale, 0.0F));
            config.setOverlayColor(arr.getColor(R.styleable.CropView_cropviewViewportOverlayColor, -939524096));
            config.setOverlayPadding(arr.getDimensionPixelSize(R.styleable.CropView_cropviewViewportOverlayPadding, 0));
            arr.recycle();
        }

        return config;
    }
}
