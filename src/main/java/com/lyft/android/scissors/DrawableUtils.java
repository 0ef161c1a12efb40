package com.lyft.android.scissors;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

/**
 * Rasterises drawables that are not bitmaps, so CraftCropView can crop them like any image.
 */
class DrawableUtils {

    /**
     * Draws the drawable into a new bitmap of the given size; a size of 0 or less falls back to the
     * drawable's own, and to 1 pixel when it has none.
     */
    static Bitmap asBitmap(Drawable drawable, int width, int height) {
        int bitmapWidth = width > 0 ? width : Math.max(1, drawable.getIntrinsicWidth());
        int bitmapHeight = height > 0 ? height : Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, bitmapWidth, bitmapHeight);
        drawable.draw(canvas);
        return bitmap;
    }
}
