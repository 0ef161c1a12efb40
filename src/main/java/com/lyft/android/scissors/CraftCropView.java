/*
 * Shows a bitmap behind a darkened overlay with a bordered crop window, lets the user pan and
 * pinch it, then exports the windowed region. Touches go to viewportTouchManager, whose scale and
 * position build the draw matrix in each onDraw that has an image; size or image changes re-run
 * updateSize so the viewport and limits follow. getCroppedBitmap re-renders the preview at screen
 * resolution. loadFullSizeBitmap decodes fullSizeFile, applies its EXIF rotation and replays the
 * same scale and position through imageTouchManager at full resolution; that path recycles the
 * preview bitmap and leaves the view empty.
 */
package com.lyft.android.scissors;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatImageView;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.RenderScript;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.bumptech.glide.Glide;
import com.garralix.android.common.DisplayUtils;
import com.garralix.android.renderscript.RotateScript;
import com.garralix.android.util.BitmapUtils;
import com.garralix.android.util.CrashReporter;
import com.garralix.android.util.DeviceUtils;

import java.io.File;

public class CraftCropView extends AppCompatImageView {
    /**
     * Evaluated once at class load; loadFullSizeBitmap uses RenderScript rotation only when this
     * holds.
     */
    static final boolean isApiAvailable = DeviceUtils.isSdkAtLeast(18);
    /**
     * Used only during full-size export, where it replays the preview's scale and position in
     * full-resolution coordinates.
     */
    private TouchManager imageTouchManager;
    private Bitmap imageBitmap;
    private Paint overlayPaint = new Paint();
    private Paint borderPaint = new Paint();
    private Paint bitmapPaint = new Paint(6);
    /**
     * Receives every touch and drives both the on-screen preview and the viewport size.
     */
    private TouchManager viewportTouchManager;
    private Matrix imageMatrix = new Matrix();
    private File fullSizeFile;

    public CraftCropView(Context context) {
        super(context);
        this.initialize(context, null);
    }

    public CraftCropView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initialize(context, attrs);
    }

    void initialize(Context context, AttributeSet attrs) {
        CropConfig cropConfig = CropConfig.fromAttributes(context, attrs);
        cropConfig.setOverlayColor(0x92000000);
        // Both managers share this CropConfig, so a ratio set through either one is seen by the
        // other's next updateSize.
        this.viewportTouchManager = new TouchManager(2, cropConfig);
        this.imageTouchManager = new TouchManager(2, cropConfig);
        this.overlayPaint.setColor(cropConfig.getOverlayColor());
        this.borderPaint.setColor(0xFFFF586D);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (this.imageBitmap != null) {
            this.drawImage(canvas);
            this.drawOverlay(canvas);
        }
    }

    private void drawImage(Canvas canvas) {
        // Reset first so the post-transforms added by applyToMatrix do not stack on the previous
        // frame's.
        this.imageMatrix.reset();
        this.viewportTouchManager.applyToMatrix(this.imageMatrix);
        canvas.drawBitmap(this.imageBitmap, this.imageMatrix, this.bitmapPaint);
    }

    private void drawOverlay(Canvas canvas) {
        // The darkening is four rectangles around the centred viewport: left and right strips at
        // viewport height, plus full-width top and bottom bands. With a 1080x1920 view and a
        // 1080x1080 viewport the offsets are 0 and 420, so only the top and bottom bands show.
        int viewportWidth = this.viewportTouchManager.getViewportWidth();
        int viewportHeight = this.viewportTouchManager.getViewportHeight();
        int viewportXOffset = (this.getWidth() - viewportWidth) / 2;
        int viewportYOffset = (this.getHeight() - viewportHeight) / 2;
        canvas.drawRect(0.0f, (float) viewportYOffset, (float) viewportXOffset, (float) (this.getHeight() - viewportYOffset), this.overlayPaint);
        canvas.drawRect(0.0f, 0.0f, (float) this.getWidth(), (float) viewportYOffset, this.overlayPaint);
        canvas.drawRect((float) (this.getWidth() - viewportXOffset), (float) viewportYOffset, (float) this.getWidth(), (float) (this.getHeight() - viewportYOffset), this.overlayPaint);
        canvas.drawRect(0.0f, (float) (this.getHeight() - viewportYOffset), (float) this.getWidth(), (float) this.getHeight(), this.overlayPaint);
        // The 2dp border is drawn just outside each viewport edge, so it does not cover any
        // cropped pixels.
        int borderWidth = DisplayUtils.dpToPx(this.getContext(), 2);
        canvas.drawRect((float) (viewportXOffset - borderWidth), (float) (viewportYOffset - borderWidth), (float) viewportXOffset, (float) (this.getHeight() - viewportYOffset + borderWidth), this.borderPaint);
        canvas.drawRect((float) viewportXOffset, (float) (viewportYOffset - borderWidth), (float) (this.getWidth() - viewportXOffset), (float) viewportYOffset, this.borderPaint);
        canvas.drawRect((float) (this.getWidth() - viewportXOffset), (float) (viewportYOffset - borderWidth), (float) (this.getWidth() - viewportXOffset + borderWidth), (float) (this.getHeight() - viewportYOffset + borderWidth), this.borderPaint);
        canvas.drawRect((float) viewportXOffset, (float) (this.getHeight() - viewportYOffset), (float) (this.getWidth() - viewportXOffset), (float) (this.getHeight() - viewportYOffset + borderWidth), this.borderPaint);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // The viewport and the pan limits depend on the view size, so they are recomputed whenever
        // layout changes it.
        this.updateTouchBounds();
    }

    public float getImageRatio() {
        Bitmap bitmap = this.getImageBitmap();
        return bitmap != null ? ((float) bitmap.getWidth() / (float) bitmap.getHeight()) : 0.0f;
    }

    public float getViewportRatio() {
        return this.viewportTouchManager.getViewportRatio();
    }

    public void setViewportRatio(float ratio) {
        // A ratio of 0 takes the current image's ratio; with no image it stays 0, which CropConfig
        // keeps as follow the image, so the viewport adapts to whichever image arrives.
        if (Float.compare(ratio, 0.0f) == 0) {
            ratio = this.getImageRatio();
        }
        this.viewportTouchManager.setViewportRatio(ratio);
        this.imageTouchManager.setViewportRatio(ratio);
        this.updateTouchBounds();
        this.invalidate();
    }

    @Override
    public void setImageResource(@DrawableRes int resId) {
        this.setImageBitmap(resId > 0 ? BitmapFactory.decodeResource(this.getResources(), resId) : null);
    }

    @Override
    public void setImageDrawable(@Nullable Drawable drawable) {
        // Bitmap drawables supply their bitmap directly; other drawables are rendered at the
        // view's current size, and null clears the image.
        this.setImageBitmap(drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : (drawable != null ? DrawableUtils.asBitmap(drawable, this.getWidth(), this.getHeight()) : null));
    }

    @Override
    public void setImageURI(@Nullable Uri uri) {
        if (uri != null) {
            // Loads asynchronously through the application context, and the bitmap arrives later
            // through setImageBitmap; a null URI leaves the current image as it is.
            Glide.with(this.getContext().getApplicationContext()).asBitmap().load(uri).into(new com.bumptech.glide.request.target.SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(@NonNull Bitmap bitmap, @Nullable com.bumptech.glide.request.transition.Transition<? super Bitmap> transition) {
                    CraftCropView.this.setImageBitmap(bitmap);
                }
            });
        }
    }

    @Override
    public void setImageBitmap(@Nullable Bitmap bitmap) {
        this.imageBitmap = bitmap;
        // Bounds are recomputed on the calling thread, while the redraw is posted to the main
        // looper so invalidate runs on the main thread even when this is called from elsewhere.
        this.updateTouchBounds();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                CraftCropView.this.invalidate();
            }
        });
    }

    @Nullable
    public Bitmap getImageBitmap() {
        return this.imageBitmap;
    }

    private void updateTouchBounds() {
        // Without an image a 0x0 size is passed, which makes updateSize size the viewport but skip
        // scale, margins and clamping.
        boolean isNull = this.imageBitmap == null;
        int imageWidth = isNull ? 0 : this.imageBitmap.getWidth();
        int imageHeight = isNull ? 0 : this.imageBitmap.getHeight();
        this.viewportTouchManager.updateSize(imageWidth, imageHeight, this.getWidth(), this.getHeight());
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        super.dispatchTouchEvent(event);
        this.viewportTouchManager.handleTouch(event);
        this.invalidate();
        return true;
    }

    @Nullable
    public Bitmap getCroppedBitmap() {
        if (this.imageBitmap == null) {
            return null;
        }
        Bitmap.Config config = this.imageBitmap.getConfig();
        // getConfig can return null for some bitmaps, so ARGB_8888 is the fallback.
        if (config == null) {
            config = Bitmap.Config.ARGB_8888;
        }
        int croppedHeight = this.viewportTouchManager.getViewportHeight();
        int croppedWidth = this.viewportTouchManager.getViewportWidth();
        Bitmap result = Bitmap.createBitmap(croppedWidth, croppedHeight, config);
        Canvas canvas = new Canvas(result);
        // Shifting by the viewport's offset puts its top-left corner at the origin: a 1080x1920
        // view with a 1080x1080 viewport shifts by (0, -420), so the usual preview draw lands
        // exactly in the result.
        canvas.translate(-((this.getWidth() - croppedWidth) / 2), -((this.getHeight() - croppedHeight) / 2));
        drawImage(canvas);
        return result;
    }

    /**
     * Produces the crop from fullSizeFile at native resolution when the file is at least as large
     * as the viewport in either dimension, otherwise falls back to the screen-resolution crop;
     * returns null when no file is set.
     */
    public Bitmap loadFullSizeBitmap() {
        Bitmap result;
        if (fullSizeFile != null) {
            BitmapFactory.Options sizeOpts = BitmapUtils.readBounds(fullSizeFile);
            int bitmapWidth = viewportTouchManager.getViewportWidth();
            int bitmapHeight = viewportTouchManager.getViewportHeight();
            if (bitmapWidth <= sizeOpts.outWidth || bitmapHeight <= sizeOpts.outHeight) {
                int rotateAngle = 0;
                try {
                    ExifInterface exif = new ExifInterface(fullSizeFile.getAbsolutePath());
                    // EXIF orientations 3, 6 and 8 map to 180, 90 and 270 degrees; any other
                    // value, or an exception while reading, leaves the angle at 0.
                    int orientationAttr = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
                    switch (orientationAttr) {
                        case 0:
                        case 1:
                            break;
                        case 3:
                            rotateAngle = 180;
                            break;
                        case 6:
                            rotateAngle = 90;
                            break;
                        case 8:
                            rotateAngle = 270;
                            break;
                    }
                } catch (Exception e) {
                    CrashReporter.logException(e);
                }
                // Quarter-turned images are either rotated first with RenderScript, on API 18+
                // while zoomed in, or cropped in their stored orientation with the viewport's
                // width and height swapped and the result rotated at the end.
                boolean isVerticalImage = rotateAngle == 90 || rotateAngle == 270;
                boolean needsRotate = isVerticalImage && isApiAvailable && viewportTouchManager.isZoomedIn();
                boolean isScaledAndRotated = isVerticalImage && !needsRotate;
                int width = isScaledAndRotated ?
                        viewportTouchManager.getViewportHeight() :
                        viewportTouchManager.getViewportWidth();
                int height = isScaledAndRotated ?
                        viewportTouchManager.getViewportWidth() :
                        viewportTouchManager.getViewportHeight();
                int sourceWidth = imageBitmap.getWidth();
                int sourceHeight = imageBitmap.getHeight();
                Bitmap origin = imageBitmap;
                // The preview is released before the full decode to free memory; its size is
                // captured above because the ratios below need it.
                setImageBitmap(null);
                origin.recycle();
                // Load bitmap
                BitmapFactory.Options l_options = new BitmapFactory.Options();
                l_options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                Bitmap fullBitmap = BitmapFactory.decodeFile(fullSizeFile.getAbsolutePath(), l_options);
                if (rotateAngle == 180) {
                    Matrix flip = new Matrix();
                    flip.postRotate(180);
                    Bitmap upright = Bitmap.createBitmap(fullBitmap, 0, 0, fullBitmap.getWidth(), fullBitmap.getHeight(), flip, true);
                    fullBitmap.recycle();
                    fullBitmap = upright;
                }
                if (needsRotate) {
                    // rotateWithRenderScript recycles its input, so the reference is replaced by
                    // the returned bitmap.
                    fullBitmap = rotateWithRenderScript(this.getContext(), fullBitmap, rotateAngle);
                }

                int fullWidth = isScaledAndRotated ? fullBitmap.getHeight() : fullBitmap.getWidth();
                int fullHeight = isScaledAndRotated ? fullBitmap.getWidth() : fullBitmap.getHeight();

                // Preview-to-full pixel ratios: a 1000-wide preview of a 4000-wide image gives
                // ratioX 4.
                float ratioX = fullWidth / (float) sourceWidth;
                float ratioY = fullHeight / (float) sourceHeight;
                float zoom = viewportTouchManager.getScale();

                // Viewport size in full image pixels
                int sizeX = Math.round(width * ratioX);
                int sizeY = Math.round(height * ratioY);
                // Dividing by the preview scale gives native pixels: with a 1000-pixel viewport,
                // ratioX 4 and scale 1 the output is 4000 wide; at scale 2 it is 2000 wide.
                int bitmapSizeX = Math.round(sizeX / zoom);

                // Widths over 2048 raise the effective zoom; at zoom 1 a 3000-pixel width gives
                // addedZoom 3000/2048 and exactly 2048 after recomputing. The height is derived
                // afterwards, so it follows the same zoom.
                if (bitmapSizeX > 2048) {
                    float addedZoom = bitmapSizeX / 2048f;
                    zoom = zoom + addedZoom - 1;
                    bitmapSizeX = Math.round(sizeX / zoom);
                }
                int bitmapSizeY = Math.round(sizeY / zoom);

                result = Bitmap.createBitmap(bitmapSizeX, bitmapSizeY, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(result);

                // These convert full-image viewport pixels to output pixels, roughly 1/zoom.
                float multiplierX = bitmapSizeX / (float) sizeX;
                float multiplierY = bitmapSizeY / (float) sizeY;

                float moveX = isScaledAndRotated ? getHeight() : getWidth();
                float moveY = isScaledAndRotated ? getWidth() : getHeight();
                float ratio = isScaledAndRotated ? ratioX : ratioY;
                // The view's size expressed in output pixels, minus the output size, halved, is
                // the viewport's distance from the view's corner; translating by its negative puts
                // the viewport at the origin, as getCroppedBitmap does on screen.
                float translateX = Math.round((moveX * multiplierX * (isScaledAndRotated ? ratioY : ratioX) - bitmapSizeX) / 2.0f);
                float translateY = Math.round((moveY * multiplierY * ratio - bitmapSizeY) / 2.0f);
                canvas.translate(-translateX, -translateY);

                float multiplier = 1 / zoom;
                // Scaling by 1/zoom cancels the preview scale that imageTouchManager applies, so
                // without the 2048 cap the full bitmap is drawn at native size.
                canvas.scale(multiplier, multiplier);
                // Configure matrix
                imageMatrix.reset();
                // updateSize treats the full bitmap as the image and the viewport in full pixels
                // as the view, so its clamp centre is the viewport centre; the scale it computes
                // is then overwritten with the preview's.
                imageTouchManager.updateSize(fullBitmap.getWidth(), fullBitmap.getHeight(), sizeX, sizeY);
                imageTouchManager.setScale(viewportTouchManager.getScale());
                Vector2 pos = viewportTouchManager.getPosition();
                // The preview position is converted with the same ratios, with its axes swapped
                // when the crop is taken in the stored orientation.
                if(isScaledAndRotated) {
                    imageTouchManager.getPosition().set(pos.getY() * ratioX, pos.getX() * ratioY);
                } else {
                    imageTouchManager.getPosition().set(pos.getX() * ratioX, pos.getY() * ratioY);
                }
                // Draw full capacity bitmap on canvas
                imageTouchManager.applyToMatrix(imageMatrix);
                Paint l_defaultPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
                l_defaultPaint.setFilterBitmap(true);
                canvas.drawBitmap(fullBitmap, this.imageMatrix, l_defaultPaint);
                // Destroy full bitmap
                fullBitmap.recycle();
                // Crops taken in the stored orientation are rotated by the EXIF angle at the end.
                if (isScaledAndRotated) {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(rotateAngle);
                    Bitmap rotated = Bitmap.createBitmap(result, 0, 0, result.getWidth(), result.getHeight(), matrix, true);
                    result.recycle();
                    result = rotated;
                }
            } else {
                result = getCroppedBitmap();
            }
        } else {
            result = null;
        }
        return result;
    }


    public int getViewportWidth() {
        return this.viewportTouchManager.getViewportWidth();
    }

    public int getViewportHeight() {
        return this.viewportTouchManager.getViewportHeight();
    }

    /**
     * Returns the live manager, so changes made through it alter the view directly.
     */
    public TouchManager getTouchManager() {
        return viewportTouchManager;
    }

    /**
     * Get current scale
     */
    public float getScale() {
        return getTouchManager().getScale();
    }

    /**
     * Get current position
     */
    public Vector2 getPosition() {
        return getTouchManager().getPosition();
    }

    public void setFullSizeFile(File file) {
        fullSizeFile = file;
    }

    public File getFullSizeFile() {
        return fullSizeFile;
    }

    public void resetViewport() {
        // Scale 0 is raised to the cover minimum by recalculate and the centre moves to the view
        // centre; without an image recalculate returns early and the scale stays 0.
        viewportTouchManager.setScale(0f);
        viewportTouchManager.getPosition().set(getWidth() / 2, getHeight() / 2);
        viewportTouchManager.recalculate();
        invalidate();
    }

    /**
     * Rotates by a quarter turn, 270 degrees when asked and 90 for any other angle, into a new
     * bitmap with width and height swapped, for example 3000x4000 to 4000x3000. The source is
     * recycled, so callers must use only the returned bitmap.
     */
    public Bitmap rotateWithRenderScript(Context context, Bitmap source, int angle) {
        RenderScript rs = RenderScript.create(context);
        RotateScript script = new RotateScript(rs);

        // Configuration input - sizeX, sizeY
        script.setWidth(source.getWidth());
        script.setHeight(source.getHeight());

        // Input allocation with source Bitmap
        android.support.v8.renderscript.Allocation inAllocation = android.support.v8.renderscript.Allocation.createFromBitmap(rs, source, android.support.v8.renderscript.Allocation.MipmapControl.MIPMAP_NONE, android.support.v8.renderscript.Allocation.USAGE_SCRIPT);
        script.setInput(inAllocation);

        // Output bitmap with swapped size
        int width = source.getWidth();
        Bitmap resultBitmap = Bitmap.createBitmap(source.getHeight(), width, source.getConfig());
        source.recycle();
        android.support.v8.renderscript.Allocation outAllocation = android.support.v8.renderscript.Allocation.createFromBitmap(rs, resultBitmap, android.support.v8.renderscript.Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);

        // Run the kernel for the rotation direction
        if(angle == 270) {
            script.rotate270(outAllocation, outAllocation);
        } else {
            script.rotate90(outAllocation, outAllocation);
        }


        // Copy output bitmap from allocation to bitmap
        outAllocation.copyTo(resultBitmap);

        rs.destroy();
        return resultBitmap;
    }
}
