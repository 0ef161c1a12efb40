/*
 * Turns touch gestures into a scale and a centre position for an image inside a fixed-ratio
 * viewport, and writes them into a Matrix for drawing. updateSize has to run first with the image
 * and view sizes: it sets the viewport, the clamp bounds, the minimum scale that keeps the
 * viewport covered and the allowed travel. handleTouch then pans with one pointer and pinch-scales
 * with two, snapping the position back within the margins when a pointer lifts, and applyToMatrix
 * reads the result.
 */
package com.lyft.android.scissors;

import android.annotation.TargetApi;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Build;
import android.view.MotionEvent;

class TouchManager {
    private final int maxPointers;
    /**
     * Slots are indexed by pointer index; a null current point means no finger in that slot, and
     * previous points hold the last location for deltas.
     */
    private final Vector2[] currentPoints;
    private final Vector2[] previousPoints;
    private final CropConfig config;
    private Rect bounds;
    private int viewportWidth;
    private int viewportHeight;
    private float viewportRatio;
    private int imageWidth;
    private int imageHeight;
    /**
     * Starts negative so the first computeMinScale raises it to the minimum that covers the
     * viewport.
     */
    private float scale = -1.0F;
    /**
     * Screen position of the image centre, since applyToMatrix moves the centre there last.
     */
    private Vector2 position = new Vector2();
    private float minScale;
    private float maxScale;
    /**
     * Half of how far the scaled image overhangs the viewport on each axis, which is how far the
     * centre may move from the view centre.
     */
    private int verticalMargin;
    private int horizontalMargin;

    public TouchManager(int maxPointers, CropConfig config) {
        this.maxPointers = maxPointers;
        this.config = config;
        this.currentPoints = new Vector2[maxPointers];
        this.previousPoints = new Vector2[maxPointers];
        this.minScale = config.getMinScale();
        this.maxScale = config.getMaxScale();
    }

    @TargetApi(Build.VERSION_CODES.FROYO)
    public void handleTouch(MotionEvent event) {
        int pointerIndex = event.getActionIndex();
        // Only the first maxPointers pointers are tracked; actions from later pointers are ignored
        // entirely.
        if(pointerIndex >= this.maxPointers) {
            return;
        }

        if(isPointerUpAction(event.getActionMasked())) {
            this.previousPoints[pointerIndex] = null;
            this.currentPoints[pointerIndex] = null;
        } else {
            this.trackPointers(event);
        }

        this.moveWithSinglePointer();
        this.handleMultiTouch();
        // Clamping waits until a finger lifts, so the image can be dragged past its limits
        // mid-gesture and snaps back on release.
        if(isPointerUpAction(event.getActionMasked())) {
            this.clampPosition();
        }

    }

    public void applyToMatrix(Matrix matrix) {
        // Order matters: the image centre goes to the origin, is scaled there, then moved to
        // position; a 1000x800 image at scale 0.5 and position (540, 960) shows as 500x400 centred
        // on that point.
        matrix.postTranslate((float) (-this.imageWidth) / 2.0F, (float) (-this.imageHeight) / 2.0F);
        matrix.postScale(this.scale, this.scale);
        matrix.postTranslate(this.position.getX(), this.position.getY());
    }

    public void updateSize(int imageWidth, int imageHeight, int viewWidth, int viewHeight) {
        this.viewportRatio = this.config.getViewportRatio();
        this.bounds = new Rect(0, 0, viewWidth / 2, viewHeight / 2);
        this.computeViewport(imageWidth, imageHeight, viewWidth, viewHeight);
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        // Without an image the viewport is still sized, but scale, margins and clamping are
        // skipped because computeMinScale divides by the image size.
        if(imageWidth <= 0 || imageHeight <= 0) {
            return;
        }

        this.computeMinScale();
        this.updateMargins();
        this.clampPosition();
    }

    public int getViewportWidth() {
        return this.viewportWidth;
    }

    public int getViewportHeight() {
        return this.viewportHeight;
    }

    public float getViewportRatio() {
        return this.viewportRatio;
    }

    public void setViewportRatio(float ratio) {
        this.viewportRatio = ratio;
        // Also writes the shared CropConfig, so the next updateSize of any manager built with that
        // config picks up the ratio.
        this.config.setViewportRatio(ratio);
    }

    public float getScale() {
        return this.scale;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public Vector2 getPosition() {
        return this.position;
    }

    public void recalculate() {
        if (imageWidth <= 0 || imageHeight <= 0) {
            return;
        }
        computeMinScale();
        updateMargins();
        clampPosition();
    }

    public boolean isZoomedIn() {
        return getScale() > minScale;
    }

    private void moveWithSinglePointer() {
        if(this.countPointers() == 1) {
            this.position.add(this.getPointerOffset(0));
        }
    }

    private void handleMultiTouch() {
        if(this.countPointers() == 2) {
            this.updateScale();
            this.updateMargins();
        }
    }

    /**
     * Keeps the centre within the view centre plus or minus the margins; for a 1080-wide view
     * bounds.right is 540, and a 100 margin limits x to 440..640.
     */
    private void clampPosition() {
        if(this.bounds == null) {
            return;
        }
        float y = this.position.getY();
        if((float) this.bounds.bottom - y >= (float) this.verticalMargin) {
            y = (float) (this.bounds.bottom - this.verticalMargin);
        } else if(y - (float) this.bounds.bottom >= (float) this.verticalMargin) {
            y = (float) (this.bounds.bottom + this.verticalMargin);
        }

        float x = this.position.getX();
        if(x <= (float) (this.bounds.right - this.horizontalMargin)) {
            x = (float) (this.bounds.right - this.horizontalMargin);
        } else if(x > (float) (this.bounds.right + this.horizontalMargin)) {
            x = (float) (this.bounds.right + this.horizontalMargin);
        }

        this.position.set(x, y);
    }

    private void trackPointers(MotionEvent event) {
        for(int i = 0; i < this.maxPointers; ++i) {
            // A pointer seen for the first time gets no previous point, so its first offset is
            // zero rather than a jump from a stale location.
            if(i < event.getPointerCount()) {
                float x = event.getX(i);
                float y = event.getY(i);
                if(this.currentPoints[i] == null) {
                    this.currentPoints[i] = new Vector2(x, y);
                    this.previousPoints[i] = null;
                } else {
                    if(this.previousPoints[i] == null) {
                        this.previousPoints[i] = new Vector2();
                    }

                    this.previousPoints[i].copyFrom(this.currentPoints[i]);
                    this.currentPoints[i].set(x, y);
                }
            } else {
                this.previousPoints[i] = null;
                this.currentPoints[i] = null;
            }
        }

    }

    /**
     * Picks the largest viewport of the configured ratio, or of the image ratio when that is 0,
     * that fits inside the view less padding; a 1080x1920 view (ratio 0.5625) with ratio 1 and no
     * padding is limited by width, giving 1080x1080.
     */
    private void computeViewport(int imageWidth, int imageHeight, int viewWidth, int viewHeight) {
        float imageRatio = (float) imageWidth / (float) imageHeight;
        float containerRatio = (float) viewWidth / (float) viewHeight;
        float viewRatio = this.config.getViewportRatio();
        if(Float.compare(0.0F, viewRatio) != 0) {
            imageRatio = viewRatio;
        }

        if(imageRatio > containerRatio) {
            this.viewportWidth = viewWidth - this.config.getOverlayPadding() * 2;
            this.viewportHeight = (int) (1.0F / imageRatio * (float) this.viewportWidth);
        } else {
            this.viewportHeight = viewHeight - this.config.getOverlayPadding() * 2;
            this.viewportWidth = (int) (imageRatio * (float) this.viewportHeight);
        }

    }


    private void updateMargins() {
        // centerOffset halves the overhang: a 2000-pixel image at scale 0.6 is 1200 wide, so with
        // a 1080 viewport the margin is 60.
        this.horizontalMargin = centerOffset((int) ((float) this.imageWidth * this.scale), this.viewportWidth);
        this.verticalMargin = centerOffset((int) ((float) this.imageHeight * this.scale), this.viewportHeight);
    }

    private void computeMinScale() {
        // The larger ratio makes the scaled image cover the viewport on both axes: a 1080x1080
        // viewport over 4000x3000 gives max(0.27, 0.36) = 0.36, and a lower current scale is
        // raised to it.
        this.minScale = Math.max((float) this.viewportWidth / (float) this.imageWidth, (float) this.viewportHeight / (float) this.imageHeight);
        this.scale = Math.max(this.scale, this.minScale);
    }

    private void updateScale() {
        // The current finger spread divided by the previous one multiplies the scale, so spreading
        // from 200 to 300 pixels zooms 1.5x; with no previous pair getMidpoint uses current points
        // and the factor is 1.
        Vector2 panVector = difference(this.currentPoints[0], this.currentPoints[1]);
        Vector2 avoidVector = this.getMidpoint(0, 1);
        float panDistance = panVector.length();
        float avoidDistance = avoidVector.length();
        float newScale = this.scale;
        // A zero previous spread leaves the scale unchanged instead of dividing by zero.
        if(avoidDistance != 0.0F) {
            newScale *= panDistance / avoidDistance;
        }

        if(newScale < this.minScale) {
            newScale = this.minScale;
        }

        this.scale = newScale > this.maxScale ? this.maxScale : newScale;
    }

    private boolean hasPointer(int id) {
        return this.currentPoints[id] != null;
    }

    private int countPointers() {
        int count = 0;

        for(int i = 0; i < this.maxPointers; ++i) {
            if(this.currentPoints[i] != null) {
                ++count;
            }
        }

        return count;
    }

    private Vector2 getPointerOffset(int id) {
        Vector2 offset;
        if(this.hasPointer(id)) {
            Vector2 reference = this.previousPoints[id] != null ? this.previousPoints[id] : this.currentPoints[id];
            offset = Vector2.subtract(this.currentPoints[id], reference);
        } else {
            offset = new Vector2();
        }

        return offset;
    }

    private Vector2 getMidpoint(int id1, int id2) {
        return this.previousPoints[id1] != null && this.previousPoints[id2] != null ? difference(this.previousPoints[id1], this.previousPoints[id2]) : difference(this.currentPoints[id1], this.currentPoints[id2]);
    }

    private static int centerOffset(int childSize, int parentSize) {
        return (childSize - parentSize) / 2;
    }

    private static Vector2 difference(Vector2 v1, Vector2 v2) {
        return Vector2.subtract(v2, v1);
    }

    private static boolean isPointerUpAction(int action) {
        return action == MotionEvent.ACTION_POINTER_UP || action == MotionEvent.ACTION_UP;
    }
}
