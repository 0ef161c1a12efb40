package com.lyft.android.scissors;

import android.graphics.Rect;

/**
 * Sizes images for a crop viewport.
 */
class SizeUtils {

    /**
     * The smallest size, keeping the source's aspect ratio, that still covers the target in both
     * directions, so a crop never runs out of image. A 4000x2000 source for a 1000x1000 target
     * gives 2000x1000.
     */
    static Rect computeTargetSize(int sourceWidth, int sourceHeight, int targetWidth, int targetHeight) {
        float scale = Math.max((float) targetWidth / sourceWidth, (float) targetHeight / sourceHeight);
        return new Rect(0, 0, Math.round(sourceWidth * scale), Math.round(sourceHeight * scale));
    }
}
