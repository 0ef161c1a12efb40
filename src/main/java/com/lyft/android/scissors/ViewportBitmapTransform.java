package com.lyft.android.scissors;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;

/**
 * Scales each bitmap to SizeUtils' target size for the stored width and height.
 */
class ViewportBitmapTransform extends com.bumptech.glide.load.resource.bitmap.e {
    private final int width;
    private final int height;

    public ViewportBitmapTransform(com.bumptech.glide.load.engine.a.e pool, int width, int height) {
        super((BitmapPool) pool);
        this.width = width;
        this.height = height;
    }

    @Override
    protected Bitmap a(com.bumptech.glide.load.engine.a.e pool, Bitmap toTransform, int outWidth, int outHeight) {
        // The outWidth and outHeight passed in are ignored; only the constructor's size is used.
        Rect imageRect = SizeUtils.computeTargetSize(toTransform.getWidth(), toTransform.getHeight(), this.width, this.height);
        return Bitmap.createScaledBitmap(toTransform, imageRect.width(), imageRect.height(), true);
    }

    public static com.bumptech.glide.load.resource.bitmap.e create(com.bumptech.glide.load.engine.a.e pool, int width, int height) {
        return new ViewportBitmapTransform(pool, width, height);
    }
}
