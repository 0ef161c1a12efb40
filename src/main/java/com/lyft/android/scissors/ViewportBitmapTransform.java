/*
 * Glide transformation that rescales each decoded bitmap to the size SizeUtils.computeTargetSize
 * derives from its dimensions and the width and height given here, disregarding the output size
 * Glide requests.
 */
package com.lyft.android.scissors;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.security.MessageDigest;

class ViewportBitmapTransform extends BitmapTransformation {
    private final int width;
    private final int height;

    public ViewportBitmapTransform(BitmapPool pool, int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        Rect imageRect = SizeUtils.computeTargetSize(toTransform.getWidth(), toTransform.getHeight(), this.width, this.height);
        // Filtering is on so that the scaled result is smoothed.
        return Bitmap.createScaledBitmap(toTransform, imageRect.width(), imageRect.height(), true);
    }

    /**
     * Glide keys cached results by their transformation, here by the target size.
     */
    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        // Putting width and height in the key keeps cached results for different target sizes
        // apart.
        messageDigest.update(("ViewportBitmapTransform" + width + "x" + height).getBytes(CHARSET));
    }

    public static BitmapTransformation create(BitmapPool pool, int width, int height) {
        return new ViewportBitmapTransform(pool, width, height);
    }
}
