/*
 * A camera screen built on the old Camera API, with a TextureView for the preview. A tap on the
 * camera icon takes a photo, and holding it records a video. A separate record button starts a
 * recording that keeps running on its own. Photos go through PictureCaptureCallback, which starts
 * ImageSaveTask to write the JPEG and PictureBitmapTask to build the on-screen bitmap; this view,
 * or the listener it hands the callback to, then subscribes to both tasks. Video is recorded
 * either by MediaRecorder or, when useBufferedVideo is set, by queuing preview frames through
 * FrameAccumulator into a VideoEncoderFromBuffer, and VideoEncodeTask finishes that file in the
 * background. The camera opens when the preview texture becomes available and is released when it
 * is destroyed, so resetCamera, which removes and re-adds that texture view, reopens it before a
 * result screen shows the photo, with optional GPU filters, or loops the video until
 * confirmCapture hands it to CustomCameraViewListener.
 */
package com.garralix.android.views.components;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garralix.android.R;
import com.garralix.android.common.AppResources;
import com.garralix.android.common.StringResources;
import com.garralix.android.exception.ShouldNeverHappenException;
import com.garralix.android.util.BitmapUtils;
import com.garralix.android.util.CameraFrameSpecs;
import com.garralix.android.util.TimingTracker;
import com.garralix.android.util.Logger;
import com.garralix.android.util.DeviceUtils2;
import com.garralix.android.util.CrashReporter;
import com.garralix.android.util.StorageUtils;
import com.garralix.android.util.FilterAdjuster;
import com.garralix.android.util.MainThread;
import com.garralix.android.util.StringUtils;
import com.garralix.android.util.SessionManager;
import com.garralix.android.util.ToastUtils;
import com.garralix.android.util.DeviceUtils;
import com.garralix.android.util.VideoEncoderFromBuffer;
import com.garralix.android.util.ViewAnimations;
import com.garralix.android.util.YuvUtils;
import com.garralix.android.views.TapTouchListener;
import com.garralix.android.views.callbacks.BitmapCallback;
import com.garralix.android.views.callbacks.ImageLoadCallback;
import com.garralix.android.views.callbacks.ImageProcessCallback;
import com.garralix.android.views.callbacks.LoadFailureCallback;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import jp.co.cyberagent.android.gpuimage.GPUImageView;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageBrightnessFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSharpenFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageVignetteFilter;

/**
 * Displays a layered camera view with controls for a custom camera.
 * The control overlays are used to record a video or take a photo.
 */
public class CustomCameraView extends FrameLayout implements TextureView.SurfaceTextureListener, ImageLoadCallback, BitmapCallback, LoadFailureCallback {

    /**
     * Static, so it applies to every instance at once. When it is false, holding the camera icon
     * never schedules a recording, and every release of the icon takes a photo instead.
     */
    public static boolean videoEnabled = true;
    /**
     * Chosen once per process from the device check. True records by queuing preview frames into
     * VideoEncoderFromBuffer; false records with MediaRecorder. The discard, stop and finish paths
     * all branch on it, so changing it while a recording runs mixes the two paths.
     */
    public static boolean useBufferedVideo = DeviceUtils.supportsCustomCamera();

    /**
     * Used only to report preview and picture sizes whose ratio is not exactly 4:3. Such sizes are
     * still applied to the camera.
     */
    private static final float IMAGE_RATIO = 4f / 3f;
    /**
     * Five seconds in milliseconds. It is the progress bar's maximum, MediaRecorder's max duration
     * and the limit progressRunnable checks, so the three stop at the same point.
     */
    private static final int MAX_VIDEO_DURATION = 5000;
    public static final String FLASH_OFF = "off";
    public static final String FLASH_AUTO = "auto";
    public static final String FLASH_ON = "on";
    /**
     * Static and shared by every instance. initViews replaces it with the saved default and
     * setFlashMode writes it back. It holds one of the three constants above, which match the
     * Camera API's own flash mode strings, so it can be passed to setFlashMode as it is.
     */
    public static String flashMode = FLASH_ON;

    /**
     * Exception to throw if supported picture sizes do not have an expected aspect ratio
     */
    public static class UnsupportedCameraPictureSizeException extends Exception {
        public UnsupportedCameraPictureSizeException(String msg) {
            super(msg);
        }
    }

    /**
     * Exception to throw if supported preview sizes do not have an expected aspect ratio
     */
    public static class UnsupportedCameraPreviewSizeException extends Exception {
        public UnsupportedCameraPreviewSizeException(String msg) {
            super(msg);
        }
    }

    /**
     * Class to give visual feedback for moving to focus position.
     */
    public static class FocusView extends View implements com.facebook.rebound.SpringListener {

        /**
         * Current circle radius in pixels, taken from the spring's value, which show() runs from 0
         * up to 100.
         */
        private int radius;
        private Paint paint;
        private boolean visible;
        private float touchX, touchY;
        private com.facebook.rebound.Spring circleAnim;
        private com.facebook.rebound.SpringSystem springSystem;

        public FocusView(Context context) {
            super(context);
            visible = false;
            touchX = 0f;
            touchY = 0f;
            // Each FocusView has its own spring system, which drives the single spring that
            // initPaint creates.
            springSystem = com.facebook.rebound.SpringSystem.create();
            initPaint();
        }

        private void initPaint() {
            paint = new Paint();
            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2f);
            paint.setAntiAlias(true);
            visible = false;
            circleAnim = springSystem.createSpring();
            circleAnim.addListener(this);
            // The spring starts at rest at 0, so nothing animates until show() gives it an end
            // value.
            circleAnim.setCurrentValue(0.0).setAtRest();
        }

        /**
         * Moves the circle to the touch point and restarts the spring from 0 toward 100, so the
         * circle grows out from the touch. Each spring step becomes a radius in onSpringUpdate and
         * a redraw. The caller hides the ring by fading the whole view's alpha rather than by
         * calling show(false).
         */
        public void show(boolean show, float x, float y) {
            visible = show;
            touchX = x;
            touchY = y;
            circleAnim.setCurrentValue(0.0, true).setEndValue(100d);
        }

        @Override
        public void onDraw(Canvas canvas) {
            // Nothing is drawn until the first show(true).
            if (visible) {
                canvas.drawCircle(touchX, touchY, radius, paint);
            }
        }

        @Override
        public void onSpringUpdate(com.facebook.rebound.Spring spring) {
            // The spring's value is used directly as the radius in pixels, cut to an int.
            // invalidate then asks for onDraw with it.
            radius = (int) spring.getCurrentValue();
            invalidate();
        }

        @Override
        public void onSpringAtRest(com.facebook.rebound.Spring spring) {

        }

        @Override
        public void onSpringActivate(com.facebook.rebound.Spring spring) {

        }

        @Override
        public void onSpringEndStateChange(com.facebook.rebound.Spring spring) {

        }
    }

    /**
     * Saves the captured picture to a file and keeps the listeners waiting for the result
     */
    public static class ImageSaveTask extends AsyncTask<byte[], Integer, CaptureData> {

        /**
         * Null until setOutput is called or the task completes. When doInBackground finds it set,
         * it reloads that file instead of decoding camera bytes. notifyListeners also stores the
         * finished result here so late listeners get it.
         */
        CaptureData data;
        HashSet<ImageLoadCallback> listeners = new HashSet<ImageLoadCallback>();
        boolean completed;
        /**
         * Set when the task only reloads a file that already exists, so the result comes at once
         * and no placeholder is needed while it saves.
         */
        public boolean skipPreview;
        private Context context;
        private int width;
        private int height;
        /**
         * Passed to StorageUtils.decodeScaledBytes together with width and height. The view passes
         * its maxImageSize, 2048 by default.
         */
        int maxSize;

        public ImageSaveTask(Context context, int width, int height, int maxSize) {
            this.context = context;
            this.width = width;
            this.height = height;
            this.maxSize = maxSize;
        }

        /**
         * Switches the task to reloading an existing file. With data set, doInBackground decodes
         * that file and keeps its file and uri, and the byte array passed to execute is never
         * read.
         */
        public void setOutput(File file, Uri uri) {
            skipPreview = true;
            data = new CaptureData();
            data.file = file;
            data.uri = uri;
        }

        /**
         * A listener added after completion is called at once with the stored result instead of
         * being kept. Before completion it waits in the set for notifyListeners. isStorageFile is
         * passed as false in both cases.
         */
        public void addListener(ImageLoadCallback listener) {
            if (completed) {
                listener.onImageLoaded(data.file, data.uri, data.bitmap, false, data.exception, data.time);
            } else {
                synchronized (listeners) {
                    listeners.add(listener);
                }
            }
        }

        public void removeListener(ImageLoadCallback listener) {
            synchronized (listeners) {
                listeners.remove(listener);
            }
        }

        @Override
        protected void onPostExecute(CaptureData result) {
            notifyListeners(result);
        }

        /**
         * Runs from onPostExecute, so on the main thread. The result is stored and completed is
         * set before the loop, so a listener added while the loop runs is called directly with the
         * same data instead of joining the set.
         */
        protected void notifyListeners(CaptureData result) {
            data = result;
            completed = true;
            for (final ImageLoadCallback listener : listeners) {
                if (listener != null) {
                    listener.onImageLoaded(result.file, result.uri, result.bitmap, false, result.exception, result.time);
                }
            }
        }

        @Override
        protected CaptureData doInBackground(byte[]... params) {

            Bitmap photoTemp = null;
            FileOutputStream fos = null;

            // There are two inputs. When data is already set by setOutput, the file is decoded as
            // it is. Otherwise params[0] holds the camera's picture bytes; these are decoded
            // scaled to width by height within maxSize, then written as JPEG at quality 85 to a
            // new cache image file. Any failure is stored in result.exception and the result is
            // still returned, so listeners learn of errors through it, with whatever bitmap and
            // file were set before the failure.
            CaptureData result = new CaptureData();
            long startTime = System.currentTimeMillis();
            try {

                // if we have a file already, just load the bitmap
                if (data != null) {
                    // The stored CaptureData is reused, so the file and uri given to setOutput
                    // pass through unchanged.
                    result = data;
                    System.currentTimeMillis();
                    photoTemp = BitmapFactory.decodeFile(data.file.getAbsolutePath());
                    result.bitmap = photoTemp;

                } else {
                    byte[] pictureData = params[0];
                    TimingTracker timer = new TimingTracker();
                    photoTemp = StorageUtils.decodeScaledBytes(timer, pictureData, width, height, maxSize);
                    result.bitmap = photoTemp;
                    result.file = StorageUtils.getImageFile(context);
                    timer.add("createCacheImageFile");
                    result.uri = Uri.fromFile(result.file);
                    timer.add("uri");
                    // The JPEG written out is the decoded and scaled bitmap, not the camera's
                    // original bytes.
                    fos = new FileOutputStream(result.file);
                    photoTemp.compress(Bitmap.CompressFormat.JPEG, 85, fos);
                    timer.add("compress");
                }
            } catch (Exception ex) {
                CrashReporter.logException(ex);
                Logger.error("Error saving custom camera picture", ex);
                result.exception = ex;

            } finally {

                // Closed in the finally block, so a failed compress still releases the stream.
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (Exception ex) {
                        CrashReporter.logException(ex);
                        Logger.error("Error closing stream", ex);
                    }
                }

            }

            // time covers the decode and the write, and is set for failed saves too.
            result.time = System.currentTimeMillis() - startTime;
            return result;
        }
    }

    /**
     * Result of ImageSaveTask. bitmap and file can be null after a failed save, and exception is
     * then set.
     */
    private static class CaptureData {
        Bitmap bitmap;
        File file;
        Uri uri;
        Exception exception;
        /**
         * Milliseconds the save took.
         */
        long time;
    }

    /**
     * Creates the preview bitmap of a capture and keeps the listeners waiting for it
     */
    public static class PictureBitmapTask extends AsyncTask<Bitmap, Integer, Bitmap> {

        /**
         * Set together with bitmap in notifyListeners. addListener reads it to call late listeners
         * at once.
         */
        boolean finished;
        Context context;
        TimingTracker timer;
        Bitmap bitmap;
        File file;
        /**
         * width and height are the target size, the view's. sourceWidth and sourceHeight only give
         * the aspect ratio the texture is read at.
         */
        int width;
        int height;
        int sourceWidth;
        int sourceHeight;
        final HashSet<BitmapCallback> listeners = new HashSet<>();
        TextureView textureView;

        public PictureBitmapTask(Context context, TimingTracker timer, TextureView textureView, int width, int height,
                             int sourceWidth, int sourceHeight, BitmapCallback listener) {
            this.context = context;
            this.timer = timer;
            this.textureView = textureView;
            this.width = width;
            this.height = height;
            this.sourceWidth = sourceWidth;
            this.sourceHeight = sourceHeight;
            // A null listener is allowed. The capture callback passes null and lets others
            // subscribe later through addListener.
            if (listener != null) {
                addListener(listener);
            }
        }

        public void setFile(File f) {
            this.file = f;
        }

        /**
         * Late listeners get the stored bitmap at once; it is null when the task failed.
         */
        public void addListener(BitmapCallback listener) {
            if (finished) {
                listener.onBitmap(bitmap);
            } else {
                listeners.add(listener);
            }
        }

        public void removeListener(BitmapCallback listener) {
            listeners.remove(listener);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            notifyListeners(result);
        }

        /**
         * Called on the main thread from onPostExecute. The bitmap passed on is null when
         * doInBackground failed or the texture was not available.
         */
        protected void notifyListeners(Bitmap result) {
            bitmap = result;
            finished = true;
            for (BitmapCallback listener : listeners) {
                listener.onBitmap(result);
            }
        }

        @Override
        protected Bitmap doInBackground(Bitmap... params) {
            Bitmap resultBitmap = null;
            try {
                Bitmap photoTemp;
                // The source is picked in this order. From Lollipop on with no file, the texture
                // is read here on the background thread. With a file, the file is decoded.
                // Otherwise params[0] is the bitmap the capture callback read from the texture
                // before Lollipop. setPreview passes a 0x0 source size only together with a file,
                // so the branch that divides by sourceWidth is not reached then.
                if (file == null && DeviceUtils.isLollipopOrLater()) {
                    if (!textureView.isAvailable()) {
                        return null;
                    }

                    // Reads the texture at full width and at the source's aspect. For example,
                    // width 1080 with a 405x720 source gives 1080 * 720 / 405 = 1920 rows.
                    float targetHeight = width * (sourceHeight / (float) sourceWidth);

                    photoTemp = textureView.getBitmap(width, Math.round(targetHeight));

                } else if (file != null) {
                    System.currentTimeMillis();
                    photoTemp = BitmapFactory.decodeFile(file.getAbsolutePath());
                } else {
                    photoTemp = params[0];
                }
                timer.add("GetBitmap");
                // Arguments go to BitmapUtils.cropToSize as height first, then width.
                resultBitmap = BitmapUtils.cropToSize(photoTemp, height, width);
                timer.add("Scale");

            } catch (Exception ex) {
                // Any failure leaves resultBitmap null, and listeners receive that null as the
                // result.
                CrashReporter.logException(new ShouldNeverHappenException("Error on picture callback asynctask", ex));
            }

            return resultBitmap;
        }
    }

    /**
     * Picture callback that starts the save and preview tasks and keeps the callbacks waiting for them
     */
    public static class PictureCaptureCallback implements Camera.PictureCallback {

        Context context;
        /**
         * Set in onPictureTaken's finally block, or by hand in setPreview. While it is false a
         * capture is still in flight, which isCapturing reports.
         */
        boolean finished;
        Camera.Size pictureSize;
        Camera.Size previewSize;
        /**
         * Whether the preview is turned a quarter turn against the view, so that the preview's
         * width and height trade places.
         */
        boolean swapped;
        PictureBitmapTask resultTask;
        ImageSaveTask saveTask;
        /**
         * Each callback is called once per capture, with both tasks or with an error. Adding and
         * removing take the set's lock.
         */
        final HashSet<LoadFailureCallback> callbacks = new HashSet<>();
        TextureView textureView;
        /**
         * Stays null on success. It is set when the texture is unavailable or when starting the
         * tasks threw.
         */
        Throwable error = null;
        int width;
        int height;
        int maxSize;

        public PictureCaptureCallback(Context context, Camera.Size pictureSize, Camera.Size previewSize,
                             TextureView textureView, int width, int height, boolean isSwapped, int maxSize,
                             LoadFailureCallback callback) {
            super();
            this.context = context;
            this.pictureSize = pictureSize;
            this.previewSize = previewSize;
            this.textureView = textureView;
            this.width = width;
            this.height = height;
            this.swapped = isSwapped;
            this.maxSize = maxSize;
            if (callback != null) {
                addCallback(callback);
            }
        }

        public void setTasks(ImageSaveTask saveTask, PictureBitmapTask resultTask) {
            this.saveTask = saveTask;
            this.resultTask = resultTask;
        }

        /**
         * Once onPictureTaken has run, a new callback is called at once with the tasks and error
         * already set; before that, it is queued. onLoadFailed is also the call for success, where
         * error is null.
         */
        public void addCallback(LoadFailureCallback callback) {
            if (finished) {
                callback.onLoadFailed(saveTask, resultTask, error);
            } else {
                synchronized (callbacks) {
                    callbacks.add(callback);
                }
            }
        }

        public void removeCallback(LoadFailureCallback callback) {
            synchronized (callbacks) {
                callbacks.remove(callback);
            }
        }

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {

            try {
                TimingTracker timer = new TimingTracker();

                int panelWidth = width;
                int panelHeight = height;

                float hr = pictureSize.width / (float) panelWidth;
                float vr = pictureSize.height / (float) panelHeight;
                float r = Math.min(hr, vr);

                int scaledWidth = Math.round(panelWidth * r);
                int scaledHeight = Math.round(panelHeight * r);
                int previewWidth = Math.round((swapped ? previewSize.height : previewSize.width) * r);
                int previewHeight = Math.round((swapped ? previewSize.width : previewSize.height) * r);

                Bitmap photoTemp;

                timer.add("GetBitmap");
                if (!textureView.isAvailable()) {
                    // With no texture, no task is started. The finally block still marks the
                    // handle finished and notifies the callbacks with null tasks and this error.
                    error = new IllegalStateException("Camera texture not available");
                    return;
                }

                photoTemp = null;
                // The texture is read at the view's width and the preview's aspect; the example on
                // this method gives 1080 * 720 / 405 = 1920 rows.
                float targetHeight = panelWidth * ((float) previewHeight / previewWidth);
                // Before Lollipop the texture is read here, inside the camera callback. From
                // Lollipop on, PictureBitmapTask reads it in the background.
                if (!DeviceUtils.isLollipopOrLater()) {
                    photoTemp = textureView.getBitmap(panelWidth, Math.round(targetHeight));
                }

                // The view size is the target. The scaled preview size only sets the aspect the
                // texture is read at.
                resultTask = new PictureBitmapTask(context, timer, textureView, panelWidth,
                        panelHeight, previewWidth, previewHeight, null);

                resultTask.execute(photoTemp);

                // Gets the view's aspect at picture resolution, scaledWidth by scaledHeight, and
                // the view's maxSize.
                saveTask = new ImageSaveTask(context, scaledWidth, scaledHeight, maxSize);
                saveTask.execute(data);

            } catch (Throwable ex) {

                CrashReporter.logException(new ShouldNeverHappenException("Error on picture callback", ex));
                error = ex;

            } finally {

                // finished is set on failure too, so isCapturing turns false and callbacks added
                // later are answered at once with the error.
                finished = true;

                // Each callback gets both tasks and the error. The tasks are null when none was
                // started.
                for (LoadFailureCallback callback : callbacks) {
                    callback.onLoadFailed(saveTask, resultTask, error);
                }
            }
        }
    }

    /**
     * Finishes a recorded video off the main thread: the frames still queued for the encoder are
     * flushed, the encoder is closed, and the file is checked for a video track. The callbacks
     * then hear on the main thread whether that failed, with a thumbnail of a playable file.
     */
    public static class VideoEncodeTask {

        /**
         * True when the file was complete at hand-over, so there is no encoding to wait for and
         * no placeholder is needed meanwhile.
         */
        public final boolean noPreview;
        final Context context;
        final File file;
        final VideoEncoderFromBuffer encoder;
        final FrameAccumulator accumulator;
        final int width;
        final int height;
        final int orientation;
        final List<ImageProcessCallback> callbacks = new ArrayList<>();
        boolean started;
        boolean finished;
        /**
         * Written by finish. thumbnail is set on the worker thread before the post; failed and
         * finished are set inside the main-thread post that delivers the callbacks.
         */
        boolean failed;
        Bitmap thumbnail;

        VideoEncodeTask(Context context, File file, VideoEncoderFromBuffer encoder, FrameAccumulator accumulator,
                        int width, int height, int orientation) {
            this.context = context;
            this.file = file;
            this.encoder = encoder;
            this.accumulator = accumulator;
            this.width = width;
            this.height = height;
            this.orientation = orientation;
            this.noPreview = encoder == null;
        }

        /**
         * A callback set after the task has finished hears at once. Called on the main thread.
         */
        public void setCallback(ImageProcessCallback callback) {
            if (finished) {
                deliver(callback);
            } else {
                callbacks.add(callback);
            }
        }

        /**
         * Starts the work on the first call; later calls only add their callback.
         */
        public void encode(ImageProcessCallback callback) {
            // The callback is added first, so it is either delivered at once, if the task already
            // finished, or joins the list that finish's post drains.
            setCallback(callback);
            if (!started) {
                started = true;
                // finish runs on a plain thread, because flushing the accumulator and stopping the
                // encoder block until the frames are written.
                new Thread(new Runnable() {
                    @Override public void run() {
                        finish();
                    }
                }).start();
            }
        }

        /**
         * The steps run in order. Queued frames are flushed and the accumulator closed before the
         * encoder stops, so frames still in flight reach the encoder while it runs. The file is
         * checked only after the encoder has finished writing it.
         */
        void finish() {
            TimingTracker timer = new TimingTracker();
            boolean encodeFailed = false;
            boolean canPlay = false;
            try {

                if (accumulator != null) {

                    // Read before the flush; it is used only in the timing label.
                    int queueSize = accumulator.getQueueSize();

                    accumulator.flush();
                    timer.add("flushAccumulator");

                    accumulator.close();
                    timer.add("closeAccumulator-" + queueSize);
                }

                // stopRecording reports a failed teardown through the error state.
                if (encoder != null) {
                    encoder.stopRecording();
                    encodeFailed = encoder.isError();
                    timer.add("closeVideoEncoderFromBuffer");
                }

            } catch (Throwable ex) {
                CrashReporter.logException(ex);
                encodeFailed = true;
            }

            // Without an encoder error, the file must exist, be non-empty and hold a video track
            // to count as playable. A missing or empty file is reported with its state and leaves
            // canPlay false.
            if (!encodeFailed) {

                if (file == null || !file.exists() || file.length() <= 0) {

                    boolean isNull = true;
                    boolean exists = false;
                    long length = 0;

                    if (file != null) {
                        isNull = false;
                        exists = file.exists();
                        length = file.length();
                    }

                    CrashReporter.logException(new FileNotFoundException("isNull[" + isNull + "] exists[" + exists + "] length[" + length + "]"));

                } else {
                    // test the video file and see if it's playable
                    MediaMetadataRetriever retriever = null;
                    try {
                        retriever = new MediaMetadataRetriever();
                        retriever.setDataSource(context, Uri.fromFile(file));

                        String hasVideo = retriever
                                .extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO);

                        // The retriever gives the string yes for a file with a video track. Any
                        // other value, or an exception, leaves canPlay false.
                        canPlay = "yes".equals(hasVideo);
                    } catch (IllegalArgumentException ex) {
                        CrashReporter.logException(ex);
                    } catch (SecurityException ex) {
                        CrashReporter.logException(ex);
                    } catch (Exception ex) {
                        CrashReporter.logException(ex);
                    } finally {
                        if (retriever != null) {
                            try {
                                retriever.release();
                            } catch (Exception ex) {
                                CrashReporter.logException(ex);
                            }
                        }
                    }
                }
            }

            // Made on this worker thread, and only for a playable file. A failed task delivers a
            // null thumbnail.
            if (canPlay) {
                thumbnail = ThumbnailUtils.createVideoThumbnail(file.getAbsolutePath(),
                        MediaStore.Images.Thumbnails.MINI_KIND);
            }

            // A missing, empty or unplayable file counts as failed even when the encoder reported
            // no error.
            final boolean failedCopy = encodeFailed || !canPlay;

            // Callbacks touch views, so the outcome is posted to the main thread.
            MainThread.handler.post(new Runnable() {
                @Override public void run() {
                    failed = failedCopy;
                    finished = true;
                    for (ImageProcessCallback callback : callbacks) {
                        deliver(callback);
                    }
                    // Cleared so the list drops the callbacks after delivery. Later ones go
                    // straight to deliver through setCallback.
                    callbacks.clear();
                }
            });
        }

        /**
         * width and height come from the recording's videoSize, 0x0 when it was unknown;
         * orientation is the view's orientationFlag at hand-over.
         */
        private void deliver(ImageProcessCallback callback) {
            callback.onImageProcessed(file, file != null ? Uri.fromFile(file) : null, thumbnail,
                    width, height, orientation, failed);
        }
    }

    /**
     * Receives cancel, confirmed results, capture handles and camera errors. It may be null, and
     * every call site checks for that.
     */
    CustomCameraViewListener listener;

    public interface CustomCameraViewListener {
        void onCancelled();

        /**
         * Given a PictureCaptureCallback right after a continuous-mode shot, or on confirm of a
         * photo. The receiver reaches the tasks through addCallback.
         */
        void onCaptureHandle(PictureCaptureCallback handle);

        /**
         * Called on confirm of a video only. type is 2 for a new recording and 4 for one shown
         * through setPreview.
         */
        void onImageConfirmed(File file, Uri imageUri, Bitmap bitmap, int width, int height, int type);

        /**
         * Called when opening the camera or starting the preview throws, and when saving a
         * filtered image fails. The filtered-image case is called from the background thread of
         * FilterSaveTask.
         */
        void onCameraError(Exception e);
    }

    /**
     * Told when the trash icon drops the capture on screen: file is its photo, altFile its video,
     * so a list that holds the capture can drop it too.
     */
    public interface TrashClickListener {
        void onTrashClick(File file, File altFile);
    }

    /**
     * While set, each finished recording is handed over as a task that finishes the video in the
     * background, and the camera is ready for the next capture at once.
     */
    public interface VideoCaptureListener {
        void onVideoCaptured(VideoEncodeTask videoTask);
    }

    private FrameLayout previewContainer;
    private FrameLayout imagePreviewContainer;
    private CustomImageView imagePreview;
    private TextureView cameraTextureView, playbackTextureView;
    private boolean autoFocusSupported = false;
    /**
     * Set once the camera is opened and configured in onSurfaceTextureAvailable. releaseCamera
     * clears it so that the next surface opens the camera again.
     */
    private boolean cameraSetUp = false;
    /**
     * True while preview frames flow. takePicture and the tap-to-focus handler act only while it
     * is set.
     */
    private boolean previewRunning = false;
    private boolean cameraSwitching = false;
    /**
     * configureCamera sets frameSize and previewSize to the same size. frameSize is what the
     * buffered encoder is prepared with.
     */
    private Camera.Size previewSize, pictureSize, frameSize, videoSize;
    private Camera camera;
    private WindowManager windowManager;

    /**
     * Passed to ImageSaveTask as its maxSize; setMaxImageSize changes it.
     */
    private int maxImageSize = 2048;

    /**
     * Inflated without a parent. The loading overlay helpers add it to this view and remove it
     * again.
     */
    private View loadingOverlay;
    private View overlayLoadingView;
    private View previewLoadingView;
    private View adjustIcon;
    private View selectIconInside;
    private View selectIcon;
    private View closeIcon;
    private View trashIcon;

    private FrameLayout overlayMaskView;
    private TextView overlayMaskText;
    private TextView overlayMaskDeleteText;
    private View overlayMaskRed;
    private ProgressBar videoProgressBar;
    IconTextView cameraIcon;
    private IconTextView cameraIconUnselected;
    private IconTextView flashIcon;
    private View frontCameraIcon;
    /**
     * The photo bitmap from PictureBitmapTask. onImageLoaded keeps it as the placeholder while the
     * saved file loads.
     */
    private Bitmap lastPreviewBitmap;
    private GPUImageView gpuImageView;
    private FocusView focusIndicator;

    // flash bar
    private View flashToolbar;
    private View flashOffButton;
    private View flashAutoButton;
    private View flashOnButton;

    private FilterAdjuster.SeekBarFilterAdjuster filterAdjuster;
    private GPUImageFilter currentFilter;

    private MediaPlayer playbackPlayer;
    private View imagePreviewToolbar;
    private View cameraToolbar;
    private View imageEditorToolbar;
    private View imageEditorOptions;
    private View seekBarContainer;
    private SeekBar seekBar;
    private View progressBarContainer;

    private View dummyTouchContainer;
    View startRecordContainer;
    View stopRecordContainer;

    /**
     * Whether the capture buttons are in the recording state, with the start button moved aside
     * and faded and the stop button shown.
     */
    boolean stopButtonShown;
    /**
     * The running button animation, kept so that the next one can cancel it.
     */
    AnimatorSet animatorSet;

    /**
     * Negative x translation that slides the start button left while the stop button shows. It is
     * computed in initViews.
     */
    private int stopButtonOffsetX;

    private MediaRecorder mediaRecorder;
    private CamcorderProfile camcorderProfile;
    private boolean frontCameraSupported, gpuImageAvailable, hasNv21Format, hasYv12Format;
    boolean hasFlash;
    private int orientationHint;
    /**
     * -1 until configureCamera picks YV12 or NV21, and later calls reuse that pick. It stays -1
     * when neither is listed, and the next call then checks again.
     */
    int previewFormat = -1;
    private MediaPlayer shutterSound;
    private View flashView;
    private int grayColor, whiteColor, accentColor;
    private TextView elapsedTimeText;
    /**
     * While it is true, both capture buttons are hidden and holding the camera icon only takes
     * photos. resetCamera sets it.
     */
    public boolean recordingLocked = false;
    AtomicInteger frameCounter = new AtomicInteger(0);

    /**
     * Two icons stand for the selected and unselected states, and one of them is visible at a
     * time. Views are touched only when the cached state changes; both cached flags start true.
     */
    public void setCameraIconState(boolean selected, boolean enabled) {

        if (cameraIconSelected != selected) {
            if (selected) {
                cameraIcon.setVisibility(VISIBLE);
                cameraIconUnselected.setVisibility(INVISIBLE);
            } else {
                cameraIcon.setVisibility(INVISIBLE);
                cameraIconUnselected.setVisibility(VISIBLE);
            }
            cameraIconSelected = selected;
        }

        if (cameraIconEnabled != enabled) {
            cameraIcon.setEnabled(enabled);
            cameraIconUnselected.setEnabled(enabled);
            cameraIconEnabled = enabled;
        }
    }


    public CustomCameraView(Context context) {
        super(context);
        // All view setup happens in initViews, where failures are logged, not thrown.
        initViews();
    }

    /**
     * Sets the buttons without animation. A lock hides both buttons and marks the stop button as
     * shown, so animateCaptureButtons(true) does nothing while locked. The next unlocked call then
     * puts the start button back at rest and full alpha, with the stop button hidden at 0.4 scale.
     */
    private void updateCaptureButtons() {
        if (recordingLocked) {
            stopButtonShown = true;
            startRecordContainer.setVisibility(GONE);
            stopRecordContainer.setVisibility(GONE);
        } else if (stopButtonShown) {
            stopButtonShown = false;
            startRecordContainer.setTranslationX(0);
            startRecordContainer.setAlpha(1);
            startRecordContainer.setVisibility(VISIBLE);
            setViewInteractive(startRecordContainer, true);

            stopRecordContainer.setAlpha(0);
            stopRecordContainer.setScaleX(0.4f);
            stopRecordContainer.setScaleY(0.4f);
            stopRecordContainer.setVisibility(GONE);
        }
    }

    /**
     * Start and end values are read from the views' current properties, so a cancelled set that is
     * animated back picks up from where it stopped. Showing slides the start button by
     * stopButtonOffsetX while it fades out in 200 ms, and grows the stop button from 0.4 to 0.9
     * scale with overshoot in 300 ms. Hiding runs the reverse.
     */
    private void animateCaptureButtons(final boolean show) {

        // stopButtonShown is updated before animating, so repeated calls for the same state are
        // dropped.
        if (show == stopButtonShown) {
            return;
        }
        stopButtonShown = show;

        if (animatorSet != null) {
            if (animatorSet.isRunning()) {
                animatorSet.cancel();
            }
        }

        AnimatorSet startButtonAnimator = new AnimatorSet();
        float startTargetX = show ? stopButtonOffsetX : 0;
        float startTargetAlpha = show ? 0 : 1;
        ObjectAnimator startAlphaAnimator
                = ObjectAnimator.ofFloat(startRecordContainer, View.ALPHA, startRecordContainer.getAlpha(), startTargetAlpha);
        ObjectAnimator startTranslationAnimator
                = ObjectAnimator.ofFloat(startRecordContainer, View.TRANSLATION_X,
                startRecordContainer.getTranslationX(), startTargetX);

        startButtonAnimator.playTogether(startAlphaAnimator, startTranslationAnimator);
        startButtonAnimator.setInterpolator(new DecelerateInterpolator());
        startButtonAnimator.setDuration(200);

        AnimatorSet stopButtonAnimator = new AnimatorSet();
        final float stopTargetAlpha = show ? 1 : 0;
        final float stopTargetScale = show ? 0.9f : 0.4f;
        ObjectAnimator stopAlphaAnimator
                = ObjectAnimator.ofFloat(stopRecordContainer, View.ALPHA, stopRecordContainer.getAlpha(), stopTargetAlpha);
        ObjectAnimator stopScaleXAnimator
                = ObjectAnimator.ofFloat(stopRecordContainer, View.SCALE_X, stopRecordContainer.getScaleX(), stopTargetScale);
        ObjectAnimator stopScaleYAnimator
                = ObjectAnimator.ofFloat(stopRecordContainer, View.SCALE_Y, stopRecordContainer.getScaleY(), stopTargetScale);

        // Made visible before the fade-in starts. When hiding, it is set GONE only when the set
        // ends.
        if (show) {
            stopRecordContainer.setVisibility(VISIBLE);
        }

        stopButtonAnimator.setDuration(300);
        stopButtonAnimator.setInterpolator(ReactionsContainerView.overshootInterpolator);
        stopButtonAnimator.playTogether(stopAlphaAnimator, stopScaleYAnimator, stopScaleXAnimator);

        animatorSet = new AnimatorSet();
        animatorSet.playTogether(startButtonAnimator, stopButtonAnimator);

        // The start button is not clickable while the stop button shows. It becomes clickable
        // again when the hiding animation ends.
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (!show) {
                    stopRecordContainer.setVisibility(GONE);

                    setViewInteractive(startRecordContainer, true);
                } else {
                    setViewInteractive(startRecordContainer, false);
                }
            }
        });

        animatorSet.start();
    }

    void setViewInteractive(View view, boolean interactive) {
        view.setClickable(interactive);
        view.setFocusable(interactive);
    }

    /**
     * Inflates the layout, then finds and wires every control. It adds the camera TextureView,
     * whose surface callbacks open the camera, and creates the first video encoder. Any exception
     * stops the rest of the setup and is only logged, so fields wired after that point stay null.
     */
    private void initViews() {

        inflate(getContext(), R.layout.view_custom_camera_view, this);

        try {
            // The saved flash default replaces the static value; an empty string keeps the current
            // one.
            String flashModePref = SessionManager.getInstance().getFlashDefault();
            if (!TextUtils.isEmpty(flashModePref)) {
                flashMode = flashModePref;
            }
        } catch (Exception ex) {
            CrashReporter.logException(ex);
        }

        try {
            shutterSound = MediaPlayer.create(getContext(), R.raw.take_photo_laser);

            dummyTouchContainer = findViewById(R.id.dummy_touch_container);

            startRecordContainer = findViewById(R.id.camera_icon_start_record_container);
            stopRecordContainer = findViewById(R.id.camera_icon_stop_record_container);

            // The stop button starts hidden and small. updateCaptureButtons later uses 0.4 for its
            // rest scale.
            stopRecordContainer.setAlpha(0);
            stopRecordContainer.setScaleX(0.3f);
            stopRecordContainer.setScaleY(0.3f);
            stopRecordContainer.setClickable(true);

            // Touches on the stop button are replayed into the dummy container's handler. There, a
            // press inside the camera icon's bounds ends a recording started from the record
            // button.
            OnTouchListener listener = new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return dummyTouchContainer.dispatchTouchEvent(event);
                }
            };
            stopRecordContainer.setOnTouchListener(listener);

            // For example, with a half inset of 8 px, a button of 72 px and a half-size button of
            // 36 px, the offset is -(8 + 36 + 18) = -62 px.
            stopButtonOffsetX = -(AppResources.getDimensionPixelSize(R.dimen.spacing_inset_half)
                    + AppResources.getDimensionPixelSize(R.dimen.camera_button_size) / 2
                    + AppResources.getDimensionPixelSize(R.dimen.camera_button_size_half) / 2);

            // tapping the record button starts a recording that keeps running without holding
            startRecordContainer.setOnTouchListener(new ViewPressFeedback(startRecordContainer) {
                @Override
                public void onTap() {
                    // startRecording(true) sets longPressRecording true for recordings started
                    // here. Holding the camera icon starts one with it false.
                    if (!recording) {
                        startRecording(true);
                    }
                }
            });

            loadingOverlay = LayoutInflater.from(getContext()).inflate(R.layout.view_loading_overlay, null);

            overlayLoadingView = findViewById(R.id.overlay_loading_view);
            previewLoadingView = findViewById(R.id.preview_loading_view);
            flashView = findViewById(R.id.flash_view);
            windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            previewContainer = (FrameLayout) findViewById(R.id.camera_preview_container);
            imagePreview = (CustomImageView) findViewById(R.id.image_preview);

            cameraToolbar = findViewById(R.id.camera_toolbar);
            imagePreviewToolbar = findViewById(R.id.image_preview_toolbar);

            trashIcon = findViewById(R.id.trash_icon);
            adjustIcon = findViewById(R.id.adjust_icon);
            seekBarContainer = findViewById(R.id.seek_bar_container);
            imageEditorOptions = findViewById(R.id.image_editor_options_container);
            imageEditorToolbar = findViewById(R.id.image_editor_toolbar);
            imagePreviewContainer = (FrameLayout) findViewById(R.id.image_preview_container);
            seekBar = (SeekBar) findViewById(R.id.seek_bar);
            progressBarContainer = findViewById(R.id.progress_bar_container);
            elapsedTimeText = (TextView) findViewById(R.id.text_view_elapsed_time);
            videoProgressBar = (ProgressBar) findViewById(R.id.progress_bar_video);
            videoProgressBar.setMax(MAX_VIDEO_DURATION);


            selectIconInside = findViewById(R.id.select_icon_inside);
            selectIcon = findViewById(R.id.select_icon);

            closeIcon = findViewById(R.id.close_icon);
            closeIcon.setOnTouchListener(new ViewPressFeedback(closeIcon) {
                @Override
                public void onTap() {
                    if (CustomCameraView.this.listener != null) {
                        CustomCameraView.this.listener.onCancelled();
                    }
                }
            });

            // Created here, not in the layout. This view is its surface listener, so attaching it
            // opens the camera and detaching it releases the camera.
            cameraTextureView = new TextureView(getContext());
            cameraTextureView.setSurfaceTextureListener(this);

            grayColor = AppResources.getColor(R.color.gray);
            whiteColor = AppResources.getColor(R.color.white);
            accentColor = AppResources.getColor(R.color.accent);

            cameraIcon = (IconTextView) findViewById(R.id.camera_icon);
            // Both camera icons are display only. The dummy touch container receives the touches
            // over them.
            cameraIcon.setClickable(false);
            cameraIcon.setFocusableInTouchMode(false);
            cameraIcon.setFocusable(false);

            cameraIconUnselected = (IconTextView) findViewById(R.id.camera_icon_unselected);
            cameraIconUnselected.setClickable(false);
            cameraIconUnselected.setFocusableInTouchMode(false);
            cameraIconUnselected.setFocusable(false);

            setCameraIconState(true, true);

            setupToolbarListeners();
            setupFilterButtons();
            setupSeekBar();

            focusIndicator = new FocusView(getContext());
            addView(focusIndicator, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

            // Without GPU filter support the adjust icon is hidden. A failure creating the view
            // clears gpuImageAvailable, so setupResultToolbar never shows the adjust icon.
            gpuImageAvailable = DeviceUtils.supportsGpuImage(getContext());
            if (gpuImageAvailable) {
                try {
                    gpuImageView = new GPUImageView(getContext());
                    imagePreviewContainer.addView(gpuImageView);
                    // INVISIBLE rather than GONE keeps the view laid out. It is shown over the
                    // preview once a filter is picked.
                    gpuImageView.setVisibility(View.INVISIBLE);
                } catch (Throwable ex) {
                    CrashReporter.logException(ex);
                    gpuImageView = null;
                    gpuImageAvailable = false;
                }
            } else {
                adjustIcon.setVisibility(GONE);
            }

            // The flash toolbar and its buttons are wired only when the device has a flash.
            // Otherwise flashToolbar stays null, which the flash helpers check.
            hasFlash = getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
            flashIcon = (IconTextView) findViewById(R.id.flash_icon);
            if (hasFlash) {

                // setup flash toolbar
                flashToolbar = findViewById(R.id.flash_toolbar);
                flashOffButton = flashToolbar.findViewById(R.id.btn_flash_off);
                flashOffButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setFlashMode(FLASH_OFF);
                        hideFlashToolbar();
                    }
                });
                flashAutoButton = flashToolbar.findViewById(R.id.btn_flash_auto);
                flashAutoButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setFlashMode(FLASH_AUTO);
                        hideFlashToolbar();
                    }
                });
                flashOnButton = flashToolbar.findViewById(R.id.btn_flash_on);
                flashOnButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setFlashMode(FLASH_ON);
                        hideFlashToolbar();
                    }
                });

                updateFlashIcon(flashMode);
                flashIcon.setVisibility(VISIBLE);
                flashIcon.setOnClickListener(new OnClickListener() {
                    @Override public void onClick(View v) {
                        showFlashToolbar();
                    }
                });

            } else {
                flashIcon.setVisibility(GONE);
            }

            frontCameraIcon = findViewById(R.id.front_camera_icon);
            // Switching flips cameraFacing and resets. resetCamera re-adds the texture view, and
            // its new surface opens the camera with the new facing.
            frontCameraIcon.setOnTouchListener(new ViewPressFeedback(frontCameraIcon) {
                @Override public void onTap() {
                    if (frontCameraSupported) {
                        if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                            cameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
                        } else {
                            cameraFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;
                        }
                        resetCapture();
                    }
                }
            });

            frontCameraSupported = DeviceUtils2.isFrontCameraEnabled();

            // With one camera, or with the front camera disabled, the switch icon is hidden.
            if (Camera.getNumberOfCameras() <= 1 || !frontCameraSupported) {
                frontCameraIcon.setVisibility(GONE);
            }

            previewContainer.addView(cameraTextureView);

            overlayMaskView = (FrameLayout) findViewById(R.id.overlay_mask_view);
            overlayMaskRed = findViewById(R.id.overlay_mask_red);
            overlayMaskText = (TextView) findViewById(R.id.overlay_mask_view_text_view);
            overlayMaskDeleteText = (TextView) findViewById(R.id.overlay_mask_view_text_view_delete);

            // Filled from the icon on the first touch, when the icon has a screen position.
            cameraIconBounds = new Rect();

            // Handles the camera icon. A tap takes a photo. A 600 ms hold starts a recording,
            // which ends when released on the icon and is dropped when released elsewhere. A press
            // on the icon ends a recording started from the record button.
            dummyTouchContainer.setOnTouchListener(new View.OnTouchListener() {

                private long pressTime;
                private int touchMode;
                private Handler holdHandler = new Handler();

                private Runnable holdRunnable = new Runnable() {
                    @Override
                    public void run() {
                        onLongPress();
                    }
                };

                @Override
                public boolean onTouch(View view, MotionEvent event) {

                    if (event.getAction() == MotionEvent.ACTION_DOWN) {

                        // The icon's screen bounds are read once and kept for every later touch.
                        if (!touchBoundsCaptured) {
                            cameraIcon.getGlobalVisibleRect(cameraIconBounds);
                            touchBoundsCaptured = true;
                        }

                        if (!recording && isPointInside(cameraIconBounds, event)) {

                            pressTime = System.currentTimeMillis();
                            setCameraIconState(false, true);

                            // holding the camera icon starts a video recording
                            if (videoEnabled && !recordingLocked) {
                                // The hold timer starts the recording through onLongPress. The
                                // parent is asked not to intercept, so the gesture stays here
                                // while held.
                                holdHandler.postDelayed(holdRunnable, 600);
                                requestDisallowInterceptTouchEvent(true);
                            }

                        } else {
                            // Not consumed unless a record-button recording is running and the
                            // press is on the icon; in that case it ends the recording.
                            if (!longPressRecording || !recording || !isPointInside(cameraIconBounds, event)) {
                                return false;
                            }
                            finishVideoRecording();
                        }

                    } else if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_OUTSIDE) {

                        // Only a hold recording is dropped when the gesture is cancelled.
                        if (recording && !longPressRecording) {
                            holdHandler.removeCallbacks(holdRunnable);
                            discardVideo();
                        }

                    } else if (event.getAction() == MotionEvent.ACTION_MOVE) {

                        // While holding, moving onto the icon shows the hint text, and moving off
                        // shows the red mask with the delete text. touchMode keeps each change
                        // from repeating on every move.
                        if (recording && !longPressRecording) {

                            if (isPointInside(cameraIconBounds, event)) {
                                if (touchMode != 1) {
                                    touchMode = 1;
                                    setCameraIconState(false, true);
                                    setRecordingUi(true, false, true);
                                }

                            } else if (touchMode != 2) {
                                touchMode = 2;
                                setCameraIconState(true, true);
                                setRecordingUi(true, true, false);
                            }
                        }

                        // Returns before the reset below, so touchMode carries across moves and is
                        // reset by every other event.
                        return true;

                    } else if (event.getAction() == MotionEvent.ACTION_UP) {

                        // pressTime is from the last press on the icon.
                        long timePressed = System.currentTimeMillis() - pressTime;

                        // A record-button recording ends on a release over the icon.
                        if (videoEnabled && !recordingLocked && longPressRecording && recording
                                && isPointInside(cameraIconBounds, event)) {
                            finishVideoRecording();
                        } else if (timePressed < 600 && !recording || !videoEnabled || recordingLocked) {
                            holdHandler.removeCallbacks(holdRunnable);

                            // took a photo instead
                            takePicture();
                        } else if (recording) {
                            if (isPointInside(cameraIconBounds, event)) {
                                finishVideoRecording();
                            } else {
                                discardVideo();
                            }
                        }
                    }

                    // Any value other than 1 and 2 makes the next move apply its state again.
                    touchMode = 500;
                    return true;
                }
            });

            // The first encoder, sharing framePool. setupVideoEncoder or startVideoRecording
            // replaces it later.
            videoEncoder = new VideoEncoderFromBuffer(framePool, null);

        } catch (Throwable ex) {
            CrashReporter.logException(new ShouldNeverHappenException("Error creating CustomCameraView object", ex));
        }

    }

    /**
     * Uses raw screen coordinates to match the rect from getGlobalVisibleRect.
     */
    private static boolean isPointInside(Rect bounds, MotionEvent event) {
        return bounds.contains((int) event.getRawX(), (int) event.getRawY());
    }

    /**
     * Drops the recording in progress: the UI returns to the idle camera state and the file is
     * deleted.
     */
    private void discardVideo() {
        overlayMaskView.setVisibility(GONE);
        videoThumbnail = null;

        setCameraIconState(true, true);

        overlayMaskText.setText(null);

        animateCaptureButtons(false);

        // The background thread works on local copies of the accumulator, encoder and file, and
        // videoFile is cleared at once. The main thread therefore does not wait while the encoder
        // drains and closes.
        if (useBufferedVideo) {
            stopRecording();
            final FrameAccumulator accumulator = frameAccumulator;
            final VideoEncoderFromBuffer encoder = videoEncoder;
            final File file = videoFile;
            videoFile = null;
            new Thread(new Runnable() {
                @Override public void run() {
                    try {
                        if (accumulator != null) {
                            accumulator.flush();
                            accumulator.close();
                        }

                        if (encoder != null) {
                            encoder.stopRecording();
                        }
                    } catch (Throwable ex) {}

                    try {
                        if (file != null) {
                            file.delete();
                        }
                    } catch (Exception ex) {
                        CrashReporter.logException(ex);
                    }
                }
            }).start();
        } else {
            // MediaRecorder has written the file by the time it stops, so the file is deleted
            // right away.
            stopRecording();
            if (videoFile != null) {
                videoFile.delete();
                videoFile = null;
            }
        }
    }

    public void showFlashToolbar() {
        if (flashToolbar != null) {
            flashToolbar.setAlpha(0f);
            ViewAnimations.crossFade(flashToolbar, cameraToolbar);
        }
    }

    public void hideFlashToolbar() {
        if (flashToolbar != null) {
            ViewAnimations.crossFade(cameraToolbar, flashToolbar);
        }
    }

    /**
     * Hides the flash choices at once, without animation; setPreview calls it when a result
     * replaces the camera.
     */
    public void hideFlashToolbarIfShown() {
        if (flashToolbar != null && flashToolbar.getVisibility() == View.VISIBLE) {
            flashToolbar.setVisibility(View.GONE);
            flashToolbar.setAlpha(0);
        }
    }

    /**
     * Ends the recording and decides what follows. With a videoCaptureListener, the file goes out
     * as a VideoEncodeTask and the camera resets for the next capture. Without one, the result
     * screen plays the file once it is ready.
     */
    private void finishVideoRecording() {

        try {
            final TimingTracker timer = new TimingTracker();

            overlayMaskView.setVisibility(GONE);
            videoThumbnail = null;

            // The thumbnail is read from the preview texture before the recording stops. It
            // arrives later, on the main thread.
            captureVideoThumbnail();
            timer.add("createVideoThumbnail");

            stopRecording();

            timer.add("stopRecording");
            videoEncoder.stopAudioRecording();
            timer.add("stopRecordingAudioIfNeeded");

            // Stays 0x0 when no video size has been chosen yet.
            int width = 0;
            int height = 0;
            if (videoSize != null) {
                width = videoSize.width;
                height = videoSize.height;
            }

            // Buffered video still has frames queued for its encoder; the task drains them and
            // closes the encoder. A MediaRecorder file is complete once the recorder stops.
            VideoEncodeTask task = new VideoEncodeTask(getContext(), videoFile,
                    useBufferedVideo ? videoEncoder : null, useBufferedVideo ? frameAccumulator : null,
                    width, height, orientationFlag);

            // With a video listener the task is handed over and the camera is ready at once for
            // the next capture; the encoder and file now belong to the task.
            if (videoCaptureListener != null) {
                // Nulling the fields keeps this view from stopping or reusing the encoder the task
                // now owns. startVideoRecording makes a new one.
                if (useBufferedVideo) {
                    videoEncoder = null;
                    frameAccumulator = null;
                }
                videoFile = null;
                videoCaptureListener.onVideoCaptured(task);
                resetCapture();
                return;
            }

            // A missing, empty or unplayable file shows an error and resets the camera.
            if (useBufferedVideo) {

                // The camera preview stops and a loading overlay shows while the task finishes the
                // file off the main thread.
                stopPreview();
                ViewAnimations.fadeIn(overlayLoadingView);

                task.encode(new ImageProcessCallback() {
                    @Override
                    public void onImageProcessed(File file, Uri uri, Bitmap thumbnail, int width, int height,
                                                 int orientation, final boolean failed) {
                        // The toast or the playback comes only after the 200 ms fade-out of the
                        // overlay ends.
                        ViewAnimations.fadeOut(overlayLoadingView, 200,
                                new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        try {
                                            if (failed) {
                                                ToastUtils.showToastResource(getContext(),
                                                        R.string.error_message_favorite);
                                                resetCapture();
                                            } else {
                                                showVideoPlayback();
                                            }
                                        } catch (Exception ex) {
                                            CrashReporter.logException(ex);
                                        }
                                    }
                                });
                    }
                });
            } else {
                // A MediaRecorder file needs no further work, so playback starts at once.
                showVideoPlayback();
            }

        } catch (Throwable ex) {
            CrashReporter.logException(ex);
        }
    }

    /**
     * Shows the recorded videoFile on the result screen. A new TextureView is added over the
     * camera preview, and once its surface exists a looping MediaPlayer plays the file into it.
     * Any earlier player and playback view are dropped first, so only one plays.
     */
    private void showVideoPlayback() {

        try {

            if (getContext() == null) {
                return;
            }

            releasePlayer();
            removePlaybackView();
            setupResultToolbar(true);
            adjustIcon.setVisibility(View.GONE);

            // playback for new texture view
            playbackTextureView = new TextureView(getContext());
            // A tap starts playback again after it was paused, for example by pauseVideo.
            playbackTextureView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (playbackPlayer != null && !playbackPlayer.isPlaying()) {
                        playbackPlayer.start();
                    }
                }
            });
            playbackTextureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture surface, int i, int i1) {
                    try {
                        Surface s = new Surface(surface);
                        playbackPlayer = new MediaPlayer();
                        playbackPlayer.setLooping(true);
                        // videoFile is read when the surface appears, not when this method runs.
                        playbackPlayer.setDataSource(videoFile.getPath());
                        playbackPlayer.setSurface(s);
                        playbackPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(MediaPlayer mediaPlayer) {
                                try {
                                    if (!mediaPlayer.isPlaying()) {

                                        // The player's texture is scaled on one axis, about the
                                        // view centre, so the video keeps its aspect inside the
                                        // full-size view.
                                        float scaleX = 1.0f, scaleY = 1.0f;
                                        int videoWidth = mediaPlayer.getVideoWidth();
                                        int videoHeight = mediaPlayer.getVideoHeight();
                                        boolean landscape = videoWidth > videoHeight;
                                        int viewWidth = getWidth();
                                        int viewHeight = getHeight();

                                        // small videos are scaled along one axis to keep their ratio
                                        if (videoWidth < 640 && videoHeight < 480) {

                                            Matrix mtx = cameraTextureView.getMatrix();
                                            Matrix transform = new Matrix(mtx);
                                            if (landscape) {
                                                scaleY = videoHeight / (float) viewHeight / (videoWidth / (float) viewWidth);
                                            } else {
                                                scaleX = videoWidth / (float) viewWidth / (videoHeight / (float) viewHeight);
                                            }

                                            transform.setScale(scaleX, scaleY, viewWidth / 2, viewHeight / 2);
                                            playbackTextureView.setTransform(transform);
                                        } else {
                                            // A large landscape video is widened instead. A
                                            // 1920x1080 video in a 1080x1920 view gives scaleX =
                                            // (1920 / 1080) / (1080 / 1920), about 3.16, which
                                            // fills the height and crops the sides.
                                            if (videoWidth > 0 && videoHeight > 0 && landscape) {

                                                Matrix mtx = cameraTextureView.getMatrix();
                                                Matrix transform = new Matrix(mtx);

                                                // we have to keep our video ratio
                                                scaleX = videoWidth / (float) viewWidth / (videoHeight / (float) viewHeight);
                                                transform.setScale(scaleX, scaleY, viewWidth / 2, viewHeight / 2);
                                                playbackTextureView.setTransform(transform);
                                            } else {

                                                // we have to keep our video ratio
                                                Matrix mtx = cameraTextureView.getMatrix();
                                                Matrix transform = new Matrix(mtx);
                                                // Portrait example: a 1080x1920 video in a 1080x1920
                                                // view gives scaleY = 1, so it plays unscaled.
                                                scaleY = videoHeight / (float) viewHeight / (videoWidth / (float) viewWidth);

                                                transform.setScale(scaleX, scaleY, viewWidth / 2, viewHeight / 2);
                                                playbackTextureView.setTransform(transform);
                                            }
                                        }

                                        mediaPlayer.start();
                                    }
                                } catch (Throwable ex) {
                                    CrashReporter.logException(new ShouldNeverHappenException("Error on camera queue player preview onPrepare", ex));
                                }
                            }
                        });
                        // prepare runs synchronously on the main thread. A failure is logged and
                        // the view resets to the camera.
                        playbackPlayer.prepare();

                    } catch (Throwable ex) {
                        CrashReporter.logException(ex);
                        resetCapture();
                    }
                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int i, int i1) {
                }

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                    // The player is released together with its surface, for example when the
                    // playback view is removed.
                    releasePlayer();
                    return true;
                }

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture surface) {
                }
            });
            previewContainer.addView(playbackTextureView);

        } catch (Throwable e) {
            CrashReporter.logException(new ShouldNeverHappenException("error playing queue with media player", e));
        }
    }

    /**
     * The playback view must still be attached, so a removed result does not count as playing.
     */
    public boolean isVideoPlaying() {
        return playbackTextureView != null && playbackTextureView.getParent() != null &&
                playbackPlayer != null && playbackPlayer.isPlaying();
    }

    public void pauseVideo() {
        if (isVideoPlaying()) {
            try {
                if (playbackPlayer.isPlaying()) {
                    playbackPlayer.pause();
                }
            } catch (Exception ex) {
                CrashReporter.logException(ex);
            }
        }
    }

    /**
     * True when the playback view is attached and the player is running or was started. Any
     * exception is logged and gives false.
     */
    public boolean resumeVideo() {
        if (playbackTextureView != null && playbackTextureView.getParent() != null) {
            try {
                if (!playbackPlayer.isPlaying()) {
                    playbackPlayer.start();
                }
                return true;
            } catch (Exception ex) {
                CrashReporter.logException(ex);
            }
        }
        return false;
    }

    /**
     * Starts a photo. A new PictureCaptureCallback gets the current sizes and the view size, the
     * flash overlay and shutter sound play, and the camera delivers the picture to the handle.
     * Does nothing without a camera or a running preview.
     */
    private void takePicture() {
        if (camera != null && previewRunning) {

            captureMode = MODE_PHOTO;

            // The previous handle stops reporting to this view, so its late result cannot replace
            // the new one.
            if (captureHandle != null) {
                captureHandle.removeCallback(this);
            }

            // In continuous capture no callback is passed, so this view never subscribes to the
            // tasks and shows no result.
            captureHandle = new PictureCaptureCallback(getContext(), pictureSize, previewSize,
                    cameraTextureView, getWidth(), getHeight(), previewSwapped, maxImageSize,
                    continuousCapture ? null : this);

            if (continuousCapture) {
                // The handle goes to the listener at once and no result is shown here: the
                // listener saves the photo and resets the capture for the next one.
                if (listener != null) {
                    listener.onCaptureHandle(captureHandle);
                }
            } else {
                // In normal mode the icon greys out and the result toolbar shows at once, before
                // the picture arrives.
                setCameraIconState(false, false);
                setupResultToolbar(true);
            }

            flashView.setAlpha(1f);
            flashView.setVisibility(View.VISIBLE);
            flashView.animate().setDuration(400).alpha(0f)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override public void onAnimationEnd(Animator animation) {
                            flashView.setVisibility(View.GONE);
                        }

                        @Override public void onAnimationCancel(Animator animation) {
                            flashView.setVisibility(View.GONE);
                        }
                    });

            shutterSound.start();

            // Trash and adjust stay hidden and disabled until onBitmap shows the photo and calls
            // showActionButtons.
            if (!continuousCapture) {
                trashIcon.setEnabled(false);
                adjustIcon.setEnabled(false);
                trashIcon.setAlpha(0f);
                adjustIcon.setAlpha(0f);
            }

            // Cleared so that hasImageFile is false until onImageLoaded sets the saved file.
            imageFile = null;
            imageUri = null;

            // With JPEG, the handle is the jpeg callback. Otherwise it is passed as the raw
            // callback, matching the RGB_565 picture format that configureCamera sets in that
            // case.
            if (jpegFormatSupported) {
                camera.takePicture(null, null, captureHandle);
            } else {
                camera.takePicture(null, captureHandle, null);
            }
        }
    }

    /**
     * The icons are enabled at once and fade in over 300 ms.
     */
    private void showActionButtons() {
        trashIcon.setEnabled(true);
        adjustIcon.setEnabled(true);

        trashIcon.animate().setDuration(300).alpha(1f);
        adjustIcon.animate().setDuration(300).alpha(1f);
    }

    /**
     * playbackTextureView is cleared only when the view was in the container. Removing the view
     * destroys its surface, and the surface listener then releases the player.
     */
    final void removePlaybackView() {

        try {
            // remove the playback texture view
            if (playbackTextureView != null) {
                int indexOfPlaybackView = previewContainer.indexOfChild(playbackTextureView);
                if (indexOfPlaybackView != -1) {
                    previewContainer.removeView(playbackTextureView);
                    playbackTextureView = null;
                }
            }
        } catch (Exception ex) {
            CrashReporter.logException(ex);
        }
    }

    /**
     * Removing the camera TextureView destroys its surface, and onSurfaceTextureDestroyed then
     * releases the camera.
     */
    private void removeCameraPreview() {
        int indexOfTextureView = previewContainer.indexOfChild(cameraTextureView);
        if (indexOfTextureView != -1) {
            previewContainer.removeView(cameraTextureView);
        }
    }

    /**
     * Wires the result toolbar: trash drops the capture and returns to the camera, select confirms
     * it, and adjust opens the filter editor.
     */
    private void setupToolbarListeners() {

        trashIcon.setOnTouchListener(new ViewPressFeedback(trashIcon) {
            @Override
            public void onTap() {

                setCameraIconState(true, true);
                stopPlaybackAndReset();
                imagePreview.setVisibility(GONE);
                resetPreviewUi();
                clearFilter();

                // The listener hears of the dropped capture before its file goes.
                if (trashClickListener != null) {
                    trashClickListener.onTrashClick(captureMode == MODE_PHOTO ? imageFile : null,
                            captureMode == MODE_VIDEO ? videoFile : null);
                }

                // Only the photo file is deleted here; a video file is not.
                if (imageFile != null) {
                    imageFile.delete();
                    imageFile = null;
                }
                resetCapture();
            }
        });

        selectIcon.setOnTouchListener(new OnTouchListener() {

            private float downX = 0, downY = 0;

            @Override
            public boolean onTouch(View view, MotionEvent event) {

                // Dims on press. On release it confirms only when the finger moved at most 10 px
                // on each axis; a larger move restores full alpha without confirming.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    this.downX = event.getX();
                    this.downY = event.getY();
                    selectIcon.setAlpha(0.7f);
                } else if (event.getAction() == MotionEvent.ACTION_CANCEL ||
                        event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    selectIcon.setAlpha(1.0f);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {

                    float deltaX = Math.abs(downX - event.getX());
                    float deltaY = Math.abs(downY - event.getY());

                    // only a tap without moving confirms
                    if (deltaX <= 10 && deltaY <= 10) {
                        onTap();
                    } else {
                        selectIcon.setAlpha(1.0f);
                    }
                }

                return true;
            }

            private void onTap() {
                confirmCapture();
            }
        });

        adjustIcon.setOnTouchListener(new ViewPressFeedback(adjustIcon) {
            @Override
            public void onTap() {
                showImageEditor();
            }
        });
    }

    /**
     * Unsubscribes this view from the current capture handle and from both tasks, and drops the
     * references. Results still in flight then no longer update this view.
     */
    private void releaseCaptureHandles() {
        if (captureHandle != null) {
            captureHandle.removeCallback(this);
            captureHandle = null;
        }

        if (resultTask != null) {
            resultTask.removeListener(this);
            resultTask = null;
        }

        if (saveTask != null) {
            saveTask.removeListener(this);
            saveTask = null;
        }
    }

    /**
     * Set by confirmCapture and cleared by resetCamera; wasConfirmed reports it.
     */
    boolean confirmed = false;

    /**
     * For a photo, the capture handle goes to the listener and this view stops listening to it.
     * For a video, playback is released before the file is handed over. The type is 4 for a result
     * shown through setPreview and 2 for a new recording; the size is 0x0 when no video size is
     * known.
     */
    public void confirmCapture() {

        confirmed = true;

        if (listener != null) {
            if (captureMode == MODE_PHOTO) {
                if (listener != null && captureHandle != null) {
                    listener.onCaptureHandle(captureHandle);
                }

                releaseCaptureHandles();
            } else {
                if (videoFile != null) {
                    releasePlayer();
                    removePlaybackView();

                    int width = 0;
                    int height = 0;
                    if (videoSize != null) {
                        width = videoSize.width;
                        height = videoSize.height;
                    }

                    // The thumbnail is the one stored by captureVideoThumbnail or setPreview. It
                    // is null when that read had not finished or failed.
                    listener.onImageConfirmed(videoFile, Uri.fromFile(videoFile), videoThumbnail,
                            width, height, showingVideoResult ? 4 : 2);
                }
            }
        }

        // The filter is reset in both modes, which also hides the result toolbar.
        clearFilter();
    }

    /**
     * Each button builds a new filter and passes it to setFilter. Only the kind of filter counts
     * there, so repeated taps keep the first instance.
     */
    private void setupFilterButtons() {

        findViewById(R.id.back_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeImageEditor();
            }
        });

        View brightnessFilter = findViewById(R.id.btn_brightness);
        brightnessFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setFilter(new GPUImageBrightnessFilter(1f));
            }
        });

        View contrastFilter = findViewById(R.id.btn_contrast);
        contrastFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setFilter(new GPUImageContrastFilter());
            }
        });

        View vignetteFilter = findViewById(R.id.btn_vignette);
        vignetteFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A black vignette centred in the image, starting at 0 and ending at 1 of the
                // radius.
                PointF vignetteCenter = new PointF();
                vignetteCenter.x = 0.5f;
                vignetteCenter.y = 0.5f;

                GPUImageVignetteFilter vignetteFilter =
                        new GPUImageVignetteFilter(vignetteCenter, new float[] { 0.0f, 0.0f, 0.0f }, 0f, 1f);

                setFilter(vignetteFilter);
            }
        });

        View sharpenFilter = findViewById(R.id.btn_sharpen);
        sharpenFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GPUImageSharpenFilter sharpenFilter = new GPUImageSharpenFilter();
                sharpenFilter.setSharpness(2f);
                setFilter(sharpenFilter);
            }
        });
    }

    /**
     * Back from the filter editor to the photo as it was saved.
     */
    private void closeImageEditor() {
        showImageToolbar();

        // The saved file is reloaded into the preview. The GPU view is hidden only after loading
        // succeeded or failed, so it covers the preview until then.
        imagePreview.loadFile(imageFile).load(new com.squareup.picasso.Callback() {
            @Override public void onSuccess() {
                imagePreview.setVisibility(VISIBLE);
                if (gpuImageView != null) {
                    gpuImageView.setVisibility(GONE);
                }
            }

            @Override public void onError() {
                imagePreview.setVisibility(VISIBLE);
                if (gpuImageView != null) {
                    gpuImageView.setVisibility(GONE);
                }
            }
        });
    }

    private void showGpuImage() {
        if (gpuImageView != null) {
            gpuImageView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The seek bar drives the current filter's strength through filterAdjuster, and re-renders on
     * every change.
     */
    private void setupSeekBar() {

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (filterAdjuster != null) {
                    filterAdjuster.adjust(progress);
                }
                gpuImageView.requestRender();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        View closeIcon = findViewById(R.id.seek_bar_close_icon);
        closeIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing hides the unsaved filter view and shows the saved photo underneath.
                // currentFilter is kept.
                hideAdjustOptions();
                gpuImageView.setVisibility(GONE);
            }
        });

        View confirmIcon = findViewById(R.id.seek_bar_confirm_icon);
        confirmIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The overlay stays until FilterSaveTask.handleSavedFile has loaded the new file
                // into the preview.
                showLoadingOverlay();
                new FilterSaveTask(getContext()).execute(gpuImageView);
            }
        });
    }

    /**
     * A new filter replaces the current one only when none is set or its class differs, and each
     * replacement gets a new adjuster. Tapping the same kind again keeps the current filter. An
     * adjustable filter opens the seek bar at 40; setting 40 fires onProgressChanged, which
     * applies it, only when the bar was at another value.
     */
    private void setFilter(GPUImageFilter filter) {

        if (currentFilter == null || filter != null && !currentFilter.getClass().equals(filter.getClass())) {
            currentFilter = filter;
            gpuImageView.setFilter(currentFilter);
            filterAdjuster = new FilterAdjuster.SeekBarFilterAdjuster(currentFilter);
        }

        if (filterAdjuster != null && filterAdjuster.canAdjust()) {
            showAdjustOptions();
            seekBar.setProgress(40);
        }

        showGpuImage();
    }

    /**
     * The seek bar slides up from the toolbar's height in 200 ms while the filter options fade
     * out. The listener is removed when the animation ends or is cancelled, because a view's
     * property animator keeps its listener for later animations.
     */
    private void showAdjustOptions() {
        ViewAnimations.fadeOut(imageEditorOptions);
        seekBarContainer.setTranslationY(imageEditorToolbar.getHeight());
        seekBarContainer.setVisibility(VISIBLE);
        seekBarContainer.animate().translationY(0)
                .setDuration(200).setListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator animation) {
                clearListener();
            }

            @Override public void onAnimationCancel(Animator animation) {
                clearListener();
            }

            private void clearListener() {
                seekBarContainer.animate().setListener(null);
            }
        });
    }

    /**
     * Here, clearing the listener also hides the container, so it becomes GONE only after sliding
     * out.
     */
    private void hideAdjustOptions() {

        ViewAnimations.fadeIn(imageEditorOptions);
        seekBarContainer.animate().translationY(imageEditorToolbar.getHeight())
                .setDuration(200).setListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator animation) {
                clearListener();
            }

            @Override public void onAnimationCancel(Animator animation) {
                clearListener();
            }

            private void clearListener() {
                seekBarContainer.animate().setListener(null);
                seekBarContainer.setVisibility(GONE);
            }
        });
    }

    /**
     * The editor toolbar starts at alpha 0 and cross-fades with the preview toolbar. The seek bar
     * stays hidden until an adjustable filter is picked.
     */
    final void showImageEditor() {
        seekBarContainer.setVisibility(GONE);
        imageEditorToolbar.setVisibility(VISIBLE);
        imageEditorToolbar.setAlpha(0);
        imageEditorOptions.setVisibility(VISIBLE);
        ViewAnimations.crossFade(imageEditorToolbar, imagePreviewToolbar);
    }

    private void showImageToolbar() {
        seekBarContainer.setVisibility(GONE);
        imageEditorToolbar.setVisibility(VISIBLE);
        ViewAnimations.crossFade(imagePreviewToolbar, imageEditorToolbar);
    }

    public void setCustomCameraViewListener(CustomCameraViewListener listener) {
        this.listener = listener;
    }

    /** Opens the first camera with the requested facing, or returns null if there is none. */
    private Camera openCamera(int cameraType) {
        Camera openedCamera = null;
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();

        int numberOfCameras = Camera.getNumberOfCameras();
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == cameraType) {
                openedCamera = Camera.open(i);
                break;
            }
        }

        return openedCamera;
    }

    public void stopPreview() {
        stopPreviewInternal(false);
    }

    /**
     * The texture view is removed in the finally block whatever resetUi is. That also releases the
     * camera through onSurfaceTextureDestroyed.
     */
    public void stopPreviewInternal(boolean resetUi) {

        try {
            if (camera != null && previewRunning) {
                camera.stopPreview();
                previewRunning = false;
            }

            if (previewContainer.indexOfChild(cameraTextureView) != -1 && resetUi) {
                previewContainer.removeView(cameraTextureView);
            }

        } catch (Exception ex) {
            CrashReporter.logException(ex);
        } finally {
            try {
                removeCameraPreview();
            } catch (Exception ex) {
                CrashReporter.logException(ex);
            }
        }
    }

    /**
     * A reset that keeps the loading view hidden and keeps the current recording lock.
     */
    public void resetCapture() {
        resetCamera(false);
    }

    public void showPreviewLoading() {

        previewLoadingView.animate().cancel();
        previewLoadingView.setAlpha(1f);
        previewLoadingView.animate().setListener(null);
        previewLoadingView.setVisibility(VISIBLE);
    }

    public void resetCamera(boolean showingLoading) {
        resetCamera(showingLoading, recordingLocked);
    }

    public void resetCamera(boolean showingLoading, boolean recordingLocked) {
        resetCamera(showingLoading, true, recordingLocked);
    }

    /**
     * Returns to the live camera. Capture handles are released, result views and playback are
     * removed, and the camera TextureView is taken out and added back; that releases the camera
     * and opens it again on the new surface with the current cameraFacing. With showingLoading and
     * transition, the loading view covers the preview and fades out over 250 ms.
     */
    public void resetCamera(boolean showingLoading, boolean transition, boolean recordingLocked) {

        confirmed = false;
        previewAlreadyAdded = false;

        releaseCaptureHandles();
        this.recordingLocked = recordingLocked;

        // A toolbar left at any other alpha is made fully opaque.
        if (cameraToolbar.getAlpha() != 1f) {
            cameraToolbar.setAlpha(1f);
        }

        updateCaptureButtons();

        if (flashToolbar != null) {
            flashToolbar.setVisibility(View.GONE);
        }

        showingVideoResult = false;

        removePlaybackView();
        resetPreviewUi();

        if (showingLoading && transition) {
            previewLoadingView.animate().cancel();
            previewLoadingView.setAlpha(1f);
            previewLoadingView.animate().setListener(null);
            previewLoadingView.setVisibility(VISIBLE);
        } else {
            previewLoadingView.setVisibility(GONE);
        }

        removeCameraPreview();

        previewContainer.setVisibility(VISIBLE);

        // removeCameraPreview has just taken the texture view out of the container, so it is added
        // back here.
        int indexOfTextureView = previewContainer.indexOfChild(cameraTextureView);
        if (indexOfTextureView == -1) {
            previewContainer.addView(cameraTextureView);
        } else if (camera != null) {

            try {
                camera.startPreview();
            } catch (Throwable ex) {
                CrashReporter.logException(ex);
                ToastUtils.showToast(getContext(), ex.getLocalizedMessage());
            }

            previewRunning = true;
        }

        if (showingLoading && transition) {

            previewLoadingView.animate().alpha(0f).setDuration(250)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            previewLoadingView.setVisibility(GONE);
                        }

                        @Override public void onAnimationCancel(Animator animation) {
                            previewLoadingView.setVisibility(GONE);
                        }
                    });
        }

        if (imagePreview != null) {
            imagePreview.clearImage();
        }

        lastPreviewBitmap = null;
    }


    /**
     * MODE_PHOTO or MODE_VIDEO, set when a capture starts or when setPreview shows one. Confirm
     * and trash branch on it. It is 0 until the first capture.
     */
    int captureMode;

    private int getOrientation() {
        return getResources().getConfiguration().orientation;
    }

    /**
     * Uses the window manager from setActivity when one was given.
     */
    private int getDisplayRotation() {
        return windowManager.getDefaultDisplay().getRotation();
    }

    private void resetPreviewUi() {
        setCameraIconState(true, true);
        imagePreview.setVisibility(GONE);
        showCameraToolbar();
    }

    private void showCameraToolbar() {
        imagePreviewToolbar.setVisibility(GONE);
        cameraToolbar.setVisibility(VISIBLE);
        updateCaptureButtons();
    }

    /**
     * Swaps the camera toolbar for the result toolbar. The select icon is hidden for a capture
     * already in the caller's list. With animateIcon, the inner select icon pops from scale 0 to 1
     * in 350 ms.
     */
    private void setupResultToolbar(boolean animateIcon) {

        selectIcon.setAlpha(1f);
        selectIcon.setVisibility(previewAlreadyAdded ? GONE : VISIBLE);
        imageEditorToolbar.setVisibility(GONE);
        cameraToolbar.setVisibility(GONE);
        imagePreviewToolbar.setVisibility(VISIBLE);

        if (gpuImageAvailable) {
            adjustIcon.setVisibility(VISIBLE);
        }

        if (animateIcon) {
            selectIconInside.setScaleX(0f);
            selectIconInside.setScaleY(0f);
            selectIconInside.animate().scaleX(1f).scaleY(1f)
                    .setDuration(350).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    clearListener();
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    clearListener();
                }

                private void clearListener() {
                    selectIconInside.animate().setListener(null);
                }
            });
        } else {
            selectIconInside.setAlpha(1f);
            selectIconInside.setVisibility(VISIBLE);
        }
    }

    /**
     * Resets the GPU view to a plain filter, which shows the image unchanged, and also hides the
     * result toolbar.
     */
    private void clearFilter() {
        imagePreviewToolbar.setVisibility(GONE);
        currentFilter = null;
        if (gpuImageView != null) {
            gpuImageView.setFilter(new GPUImageFilter());
        }
    }

    /**
     * The facing that openCamera and configureCamera look up. The switch icon flips it before a
     * reset.
     */
    int cameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
    /**
     * Set in configureCamera when the camera lists JPEG. takePicture picks the callback slot from
     * it.
     */
    boolean jpegFormatSupported;

    public void setupCameraDefault() {
        setupCamera(false);
    }

    /**
     * Saves the mode as the default for later sessions. On a set-up camera it applies the mode at
     * once and updates the icon. Without a camera only the stored mode changes, and
     * configureCamera applies it when the camera opens.
     */
    public void setFlashMode(String mode) {
        flashMode = mode;

        try {
            SessionManager.getInstance().setFlashDefault(flashMode);
        } catch (Exception ex) {
            CrashReporter.logException(ex);
        }

        if (camera != null && cameraSetUp) {
            updateFlashIcon(mode);
            Camera.Parameters params = camera.getParameters();
            applyFlashMode(params, mode);
            camera.setParameters(params);
        }
    }

    /**
     * Any other string leaves the icon as it is.
     */
    public void updateFlashIcon(String mode) {
        if (FLASH_OFF.equals(mode)) {
            flashIcon.setText(R.string.icon_flash_off);
        } else if (FLASH_ON.equals(mode)) {
            flashIcon.setText(R.string.icon_flash);
        } else if (FLASH_AUTO.equals(mode)) {
            flashIcon.setText(R.string.icon_flash_auto);
        }
    }

    /**
     * Applies the flash mode, using torch mode for "on" when the camera supports it.
     */
    public void applyFlashMode(Camera.Parameters params, String flashMode) {

        List<String> flashModes = params.getSupportedFlashModes();

        if (FLASH_ON.equals(flashMode) && flashModes != null &&
                flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
            // Torch keeps the light on during the preview and while recording, not only when the
            // shot is taken.
            params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
        } else {
            params.setFlashMode(flashMode);
        }
    }

    public void setupCamera(boolean videoMode) {
        configureCamera(videoMode, true);
    }

    /**
     * Applies flash, focus, format, size and orientation settings to the open camera.
     *
     * @param videoMode if true the focus mode is set for video recording
     */
    public void configureCamera(boolean videoMode, boolean unused) {

        // Requires an open camera, which it reads from the camera field.
        Camera.Parameters params = camera.getParameters();
        if (hasFlash) {
            applyFlashMode(params, flashMode);
        }
        List<String> supportedFocusModes = params.getSupportedFocusModes();

        if (!DeviceUtils.isLollipopOrLater()) {
            params.setAutoWhiteBalanceLock(false);
        }

        autoFocusSupported = supportedFocusModes != null
                && supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO);

        boolean continuousVideoSupported = supportedFocusModes != null
                && supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);

        // Continuous video focus is set only for video. For photos the focus mode is left as the
        // camera has it until a tap sets auto focus.
        if (continuousVideoSupported && videoMode) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        }

        params.setColorEffect(Camera.Parameters.EFFECT_NONE);

        List<int[]> fps = params.getSupportedPreviewFpsRange();

        if (fps != null && fps.size() > 0) {
            int fpsRange[] = null;

            // Keeps the first range, then switches to any fixed range whose two bounds both exceed
            // the kept one. For example, [7500,15000], [24000,24000], [30000,30000] ends on
            // [30000,30000]; a variable range after the first is never picked.
            for (int[] range : fps) {
                if (fpsRange == null ||
                        (range[0] == range[1] && range[0] > fpsRange[0] && range[1] > fpsRange[1])) {
                    fpsRange = range;
                }
            }

            params.setPreviewFpsRange(fpsRange[0], fpsRange[1]);
        }

        // need to find the index of the requested camera
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        // Index of the first camera with cameraFacing, used below to read its sensor orientation.
        int cameraIndex = -1;
        int numberOfCameras = Camera.getNumberOfCameras();
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == cameraFacing) {
                cameraIndex = i;
                break;
            }
        }

        // YV12 is preferred over NV21 when both are listed. A null entry ends the scan.
        if (previewFormat == -1) {
            List<Integer> supportedPreviewFormats = params.getSupportedPreviewFormats();
            for (Integer fmt : supportedPreviewFormats) {
                if (fmt == null) {
                    break;
                } else if (fmt == ImageFormat.NV21) {
                    hasNv21Format = true;
                } else if (fmt == ImageFormat.YV12) {
                    hasYv12Format = true;
                }
            }

            if (hasYv12Format) {
                previewFormat = ImageFormat.YV12;
                params.setPreviewFormat(previewFormat);
            } else if (hasNv21Format) {
                previewFormat = ImageFormat.NV21;
                params.setPreviewFormat(previewFormat);
            }
        } else {
            params.setPreviewFormat(previewFormat);
        }

        Camera.getCameraInfo(cameraIndex, cameraInfo);

        int rotation = cameraInfo.orientation;

        List<Camera.Size> previewSizes = params.getSupportedPreviewSizes();
        List<Camera.Size> pictureSizes = params.getSupportedPictureSizes();
        List<Camera.Size> videoSizes = params.getSupportedVideoSizes();

        float ratio;
        // The target ratio is the view's longer side over its shorter side, like the landscape
        // camera sizes, rounded to two decimals; for example, 1080x1920 gives 1.78. findBestSize
        // rounds the camera sizes the same way.
        ratio = (float) Math.max(getWidth(), getHeight()) / Math.min(getWidth(), getHeight());
        ratio = StringUtils.roundFloat(ratio, 2);

        // The preview is picked from sizes 1024 px wide and up, and the picture from 2048 px and
        // up; see findBestSize. frameSize and previewSize are the same object.
        frameSize = findBestSize(previewSizes, ratio, 1024);
        previewSize = frameSize;
        pictureSize = findBestSize(pictureSizes, ratio, 2048);

        if (previewSize.width / (float) previewSize.height != IMAGE_RATIO) {
            float previewRatio = previewSize.width / (float) previewSize.height;
            CrashReporter.logException(new UnsupportedCameraPreviewSizeException("PreviewSize w[" + previewSize.width + "] h["
                    + previewSize.height + "] ratio[" + previewRatio + "]"));

        }

        if (pictureSize.width / (float) pictureSize.height != IMAGE_RATIO) {
            float pictureRatio = pictureSize.width / (float) pictureSize.height;
            CrashReporter.logException(new UnsupportedCameraPictureSizeException("PictureSize w[" + pictureSize.width + "] h["
                    + pictureSize.height + "] ratio[" + pictureRatio + "]"));
        }

        // Without a separate list of video sizes, the preview size is used for video.
        if (videoSizes != null) {
            videoSize = findBestSize(videoSizes, ratio, 2048);
        } else {
            videoSize = previewSize;
        }

        if (getOrientation() == Configuration.ORIENTATION_PORTRAIT) {
            params.set("orientation", "portrait");
        } else if (getOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
            params.set("orientation", "landscape");
        }

        List<Integer> pictureFormats = params.getSupportedPictureFormats();

        if (pictureFormats.contains(ImageFormat.JPEG)) {

            // JPEG gives us encoded data we can save as an image file directly
            jpegFormatSupported = true;
            params.setJpegQuality(100);
            params.setJpegThumbnailQuality(100);
            params.setPictureFormat(ImageFormat.JPEG);

        } else {

            // RGB_565 gives us pixels which we can get a bitmap from directly
            params.setPictureFormat(ImageFormat.RGB_565);
        }

        params.setSceneMode(Camera.Parameters.SCENE_MODE_AUTO);
        params.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
        params.setExposureCompensation(0);
        params.set("cam_mode", "1");

        params.setPreviewSize(previewSize.width, previewSize.height);
        params.setPictureSize(pictureSize.width, pictureSize.height);

        int previewOrientation;
        int pictureRotation;

        boolean isFlipped = cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;

        int degrees = rotationToDegrees(getDisplayRotation());
        if (isFlipped) {
            // Example: a back sensor at 90 with the display at rotation 0 gives 90. A front sensor
            // at 270 at rotation 0 gives (360 - 270) % 360 = 90 for the preview and (270 + 360) %
            // 360 = 270 for the picture.
            previewOrientation = (360 - (rotation + degrees) % 360) % 360;
        } else {
            previewOrientation = (rotation - degrees + 360) % 360;
        }

        if (isFlipped) {
            pictureRotation = (rotation + 360 + degrees) % 360;
        } else {
            pictureRotation = previewOrientation;
        }

        camera.setDisplayOrientation(previewOrientation);

        // orientationHint gets the same rotation as the saved picture. prepareRecorder and the
        // buffered encoder use it for video.
        if (isFlipped) {
            orientationHint = pictureRotation;
            params.setRotation(pictureRotation);
        } else {
            orientationHint = previewOrientation;
            params.setRotation(previewOrientation);
        }

        camera.setParameters(params);

        // True for 90 and 270, where the preview's width and height trade places against the view.
        previewSwapped = previewOrientation % 90 == 0 && previewOrientation % 180 != 0;

        int panelWidth = getWidth();
        int panelHeight = getHeight();

        // The transform needs a laid-out view. With a zero size, both the transform and the
        // tap-to-focus listener are skipped.
        if (panelWidth != 0 && panelHeight != 0) {
            Matrix mtx = cameraTextureView.getMatrix();
            Matrix transform = new Matrix(mtx);
            float scaleX = 1.0f, scaleY = 1.0f;

            int width = previewSwapped ? previewSize.height : previewSize.width;
            int height = previewSwapped ? previewSize.width : previewSize.height;

            // Only the height is scaled, about the centre, so the preview keeps its aspect at full
            // width. For example, a swapped 1440x1080 preview in a 1080x1920 view gives (1440 /
            // 1920) / (1080 / 1080) = 0.75, so the preview shows 1440 px high.
            scaleY = ((float) height / panelHeight) / ((float) width / panelWidth);

            transform.setScale(scaleX, scaleY, panelWidth / 2, panelHeight / 2);
            cameraTextureView.setTransform(transform);

            // Tap to focus. A touch outside the camera icon focuses on a 300-unit square around it
            // and shows the focus ring. Once the focus completes, the camera switches back to
            // continuous picture focus.
            cameraTextureView.setOnTouchListener(new OnTouchListener() {

                Rect bounds = new Rect();

                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    try {
                        if (camera != null && previewRunning) {

                            cameraIcon.getGlobalVisibleRect(bounds);

                            // is over camera icon
                            if (bounds.contains((int) event.getRawX(), (int) event.getRawY())) {
                                return false;
                            } else {

                                camera.cancelAutoFocus();

                                float x = event.getX();
                                float y = event.getY();

                                Rect focusRect = focusRect(event.getX(), event.getY());
                                Camera.Parameters parameters = camera.getParameters();
                                if (parameters.getFocusMode() == null
                                        || !parameters.getFocusMode().equals(Camera.Parameters.FOCUS_MODE_AUTO)) {
                                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                                }

                                CustomCameraView.this.applyFlashMode(parameters, flashMode);

                                // Focus areas are set only when the camera supports any. The
                                // weight of 1000 is the largest the Camera API allows.
                                if (parameters.getMaxNumFocusAreas() > 0) {
                                    List<Camera.Area> focusAreas = new ArrayList<Camera.Area>();
                                    focusAreas.add(new Camera.Area(focusRect, 1000));
                                    parameters.setFocusAreas(focusAreas);
                                }

                                // The ring grows at the touch point, stays fully visible for 1.2 s
                                // and then fades out over 200 ms.
                                focusIndicator.show(true, x, y);
                                focusIndicator.setAlpha(1f);

                                focusIndicator.animate().cancel();
                                focusIndicator.animate().setStartDelay(1200)
                                        .alpha(0f).setDuration(200).start();

                                try {
                                    camera.cancelAutoFocus();
                                    camera.setParameters(parameters);
                                    camera.startPreview();
                                    camera.autoFocus(new Camera.AutoFocusCallback() {
                                        @Override
                                        public void onAutoFocus(boolean success, Camera cam) {
                                            try {
                                                // After focusing, the parameters go back to
                                                // continuous picture focus with the areas cleared,
                                                // so the tapped area does not stay fixed.
                                                if (cam.getParameters().getFocusMode() != Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE) {
                                                    Camera.Parameters params = cam.getParameters();
                                                    params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                                                    if (params.getMaxNumFocusAreas() > 0) {
                                                        params.setFocusAreas(null);
                                                    }

                                                    CustomCameraView.this.applyFlashMode(params, flashMode);

                                                    cam.setParameters(params);
                                                    cam.startPreview();
                                                }
                                            } catch (Exception ex) {
                                            }
                                        }
                                    });
                                } catch (Exception e) {
                                    CrashReporter.logException(e);
                                }
                            }
                        }
                    } catch (Exception ex) {
                        CrashReporter.logException(ex);
                    }

                    return true;
                }
            });
        }
    }

    /**
     * Convert touch position x:y to {@link Rect} in range [-1000, 1000].
     */
    private Rect focusRect(float touchX, float touchY) {

        // The measured size stands in while the view has no layout size yet.
        int width = getWidth() == 0 ? getMeasuredWidth() : getWidth();
        int height = getHeight() == 0 ? getMeasuredHeight() : getHeight();

        int FOCUS_RANGE = 300;

        // Example: in a 1080-wide view, a touch at x = 540 maps to 0 and the rect spans -150 to
        // 150. A touch at x = 1080 maps to 1000 and is pinned to 700..1000.
        int x = Float.valueOf((touchX / width * 2000f) - 1000f).intValue();
        int y = Float.valueOf((touchY / height * 2000f) - 1000f).intValue();

        x = clampFocusCoordinate(x, FOCUS_RANGE);
        y = clampFocusCoordinate(y, FOCUS_RANGE);

        return new Rect(x, y, x + FOCUS_RANGE, y + FOCUS_RANGE);
    }

    /**
     * Returns the left or top coordinate: the touch minus half the range, which centres the rect
     * on the touch. When the absolute coordinate plus half the range passes 1000, the result is
     * pinned so the rect ends at 1000 or starts at -1000.
     */
    private int clampFocusCoordinate(int coordinate, int focusRange) {
        int halfRange = focusRange / 2;
        // Examples: 900 + 150 passes 1000 and pins to 700; -900 pins to -1000; 500 becomes 350.
        if (Math.abs(coordinate) + halfRange > 1000) {
            if (coordinate > 0) {
                return 1000 - focusRange;
            } else {
                return -1000;
            }
        } else {
            return coordinate - halfRange;
        }
    }

    private int rotationToDegrees(int rotation) {
        int degrees = 0;

        // ROTATION_0, and any other value, gives 0.
        switch (rotation) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }

        return degrees;
    }

    /**
     * GONE is turned back to INVISIBLE, so the GPU view keeps its layout while new images are set
     * into it.
     */
    public void resetGpuImageVisibility() {
        if (gpuImageView.getVisibility() == View.GONE) {
            gpuImageView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Adds the shared overlay once; repeated calls do nothing while it is attached.
     */
    private void showLoadingOverlay() {
        if (indexOfChild(loadingOverlay) == -1) {
            addView(loadingOverlay);
        }
    }

    private void hideLoadingOverlay() {

        if (indexOfChild(loadingOverlay) != -1) {
            removeView(loadingOverlay);
        }
    }

    public void hideImagePreview() {
        imagePreview.setVisibility(View.GONE);
    }

    public void hideVideoPreview() {
        previewContainer.setVisibility(View.GONE);
        if (playbackTextureView != null && previewContainer.indexOfChild(playbackTextureView) != -1) {
            previewContainer.removeView(playbackTextureView);
        }
    }

    public void setImagePreview(Uri media, File file) {
        setPreview(media, file, false, null, false);
    }

    public void setPreview(Uri media, File file, boolean isVideo, Bitmap videoThumb, boolean alreadyAdded) {
        setPreview(media, file, isVideo, videoThumb, alreadyAdded, null);
    }

    /**
     * alreadyAdded marks a capture that is already in the caller's list of captures, such as one
     * tapped in the multi-capture strip: there is nothing new to confirm, so the select icon is
     * hidden and only the trash icon acts on it. placeholder shows while a photo loads.
     */
    public void setPreview(Uri media, File file, boolean isVideo, Bitmap videoThumb, boolean alreadyAdded,
                           Drawable placeholder) {

        captureMode = isVideo ? MODE_VIDEO : MODE_PHOTO;
        previewAlreadyAdded = alreadyAdded;
        setupResultToolbar(true);
        hideFlashToolbarIfShown();
        // The camera preview stops, and its texture view is removed, while a result is shown.
        stopPreviewInternal(false);

        if (isVideo) {
            showingVideoResult = true;
            // A thumbnail from the caller is used as it is. Otherwise one of the small kind is
            // made from the file.
            if (videoThumb != null) {
                videoThumbnail = videoThumb;
            } else {
                videoThumbnail = ThumbnailUtils.createVideoThumbnail(file.getAbsolutePath(),
                        MediaStore.Images.Thumbnails.MICRO_KIND);
            }
            videoFile = file;
            showVideoPlayback();
        } else {

            imageUri = media;
            imageFile = file;
            // A placeholder shows at once; without one the photo fades in when it has loaded.
            imagePreview.setAlpha(placeholder != null ? 1f : 0f);

            imagePreview.setVisibility(VISIBLE);
            imagePreview.loadUri(media).setImageDrawableIfLoading(placeholder).load(new com.squareup.picasso.Callback() {
                @Override public void onSuccess() {
                    imagePreview.animate().setDuration(250).alpha(1f);
                }

                @Override public void onError() {}
            });
            // The GPU view gets the same image for filters, after its previous image is dropped.
            if (gpuImageView != null) {
                resetGpuImageVisibility();
                gpuImageView.getGPUImage().deleteImage();
                gpuImageView.setImage(media);
            }
            adjustIcon.setEnabled(true);

            // The tasks are built from the file, not from a capture. resultTask decodes the file
            // for onBitmap, and saveTask, through setOutput, reloads it instead of taking camera
            // bytes; the empty byte array passed to execute is never read.
            resultTask = new PictureBitmapTask(getContext(), new TimingTracker(), cameraTextureView, getWidth(),
                    getHeight(), 0, 0, this);

            resultTask.setFile(file);

            saveTask = new ImageSaveTask(getContext(), getWidth(), getHeight(), maxImageSize);
            saveTask.setOutput(file, media);

            // The handle holds both tasks and is marked finished by hand, without onPictureTaken.
            // isCapturing is therefore false, and a listener that adds a callback after confirm
            // gets both tasks at once.
            captureHandle = new PictureCaptureCallback(getContext(), pictureSize, previewSize,
                    cameraTextureView, getWidth(), getHeight(), previewSwapped, maxImageSize, this);
            captureHandle.setTasks(saveTask, resultTask);

            resultTask.execute();
            saveTask.execute(new byte[][]{ new byte[0] });
            captureHandle.finished = true;
        }

        trashIcon.setEnabled(true);
    }

    /**
     * Picks a size for the target ratio, rounding each candidate's ratio to two decimals as ratio
     * is. Among exact matches the largest wins, unless some exact match is at least maxWidth wide;
     * then the narrowest of those wins. With no exact match, a size replaces the pick when its
     * ratio is at least as close and it is larger on both sides. An empty list gives null.
     */
    private Camera.Size findBestSize(List<Camera.Size> sizes, float ratio, int maxWidth) {

        float bestRatio = Float.MAX_VALUE;
        float bestFallbackRatio = Float.MAX_VALUE;
        Camera.Size bestSize = null;
        Camera.Size bestFallbackSize = null;

        for (Camera.Size size : sizes) {

            float r = StringUtils.roundFloat(size.width / (float) size.height, 2);

            // Example: ratio 1.78 with 1920x1080, 1280x720 and 3840x2160 and maxWidth 1024. The
            // largest exact match is 3840x2160, but 1280x720 is the narrowest exact match at least
            // 1024 wide, so 1280x720 is returned.
            if (ratio == r) {
                if (bestSize == null || bestRatio != ratio ||
                        (bestSize != null && size.width > bestSize.width && size.height > bestSize.height)) {
                    bestRatio = r;
                    bestSize = size;
                }
                // the fallback is the smallest size with the exact ratio that is at least maxWidth wide
                if (maxWidth != -1 && size.width >= maxWidth) {
                    if (bestFallbackSize == null || size.width < bestFallbackSize.width) {
                        bestFallbackRatio = r;
                        bestFallbackSize = size;
                    }
                }
            } else if (Math.abs(ratio - r) <= Math.abs(ratio - bestRatio)) {
                if (bestRatio != ratio &&
                        (bestSize == null || (bestSize != null && size.width > bestSize.width && size.height > bestSize.height))) {
                    bestRatio = r;
                    bestSize = size;
                }
            }
        }

        // bestFallbackRatio is only ever set to an exact ratio, so the fallback wins whenever one
        // was found.
        if (maxWidth != -1 && bestFallbackSize != null && bestFallbackRatio == ratio) {
            bestSize = bestFallbackSize;
        }

        return bestSize;
    }

    /**
     * Set true only once the recorder or encoder is running, from a background thread;
     * stopRecording clears it. The touch handler and the preview callback both read it.
     */
    boolean recording;
    /**
     * The current video output. It is replaced on each encoder prepare and each MediaRecorder
     * setup, and cleared when a recording is handed over or discarded.
     */
    File videoFile;
    ImageSaveTask saveTask;
    PictureBitmapTask resultTask;
    /**
     * Thumbnail given on confirm. captureVideoThumbnail sets it asynchronously; setPreview sets it
     * directly.
     */
    Bitmap videoThumbnail;

    /**
     * Sets up MediaRecorder on the open camera for the MediaRecorder path. The camera is
     * reconfigured for video focus and unlocked, a camcorder profile is picked with its frame size
     * set to videoSize, a new mp4 cache file is made, and a 5 s limit is set. Returns true only
     * when prepare succeeded.
     */
    private boolean prepareRecorder() {

        boolean mediaPrepared = false;
        if (camera != null) {

            // Step 1: Unlock and set camera to MediaRecorder
            releaseMediaRecorder();
            setupCamera(true);
            mediaRecorder = new MediaRecorder();
            try {
                camera.unlock();
            } catch (Exception ex) {
                CrashReporter.logException(ex);
            }

            // Step 2: Pick a CamcorderProfile
            if (CamcorderProfile.hasProfile(cameraFacing, CamcorderProfile.QUALITY_HIGH)) {
                // Qualities are tried from high down to the high-speed ones. With none available,
                // the method returns false before any output is set.
                camcorderProfile = CamcorderProfile.get(cameraFacing, CamcorderProfile.QUALITY_HIGH);
            } else if (CamcorderProfile.hasProfile(cameraFacing, CamcorderProfile.QUALITY_LOW)) {
                camcorderProfile = CamcorderProfile.get(cameraFacing, CamcorderProfile.QUALITY_LOW);
            } else if (CamcorderProfile.hasProfile(cameraFacing, CamcorderProfile.QUALITY_HIGH_SPEED_HIGH)) {
                camcorderProfile = CamcorderProfile.get(cameraFacing, CamcorderProfile.QUALITY_HIGH_SPEED_HIGH);
            } else if (CamcorderProfile.hasProfile(cameraFacing, CamcorderProfile.QUALITY_HIGH_SPEED_LOW)) {
                camcorderProfile = CamcorderProfile.get(cameraFacing, CamcorderProfile.QUALITY_HIGH_SPEED_LOW);
            } else {
                // device does not have a camcorder profile at all
                return mediaPrepared;
            }

            // The profile's frame size is replaced with the chosen video size.
            camcorderProfile.videoFrameWidth = videoSize.width;
            camcorderProfile.videoFrameHeight = videoSize.height;

            // Step 3: Set sources
            mediaRecorder.setCamera(camera);
            // The rotation is stored in the file as metadata rather than applied to the frames.
            mediaRecorder.setOrientationHint(orientationHint);

            // The sources are set before setProfile, which MediaRecorder requires.
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            mediaRecorder.setProfile(camcorderProfile);
            mediaRecorder.setMaxDuration(MAX_VIDEO_DURATION);
            mediaRecorder.setVideoFrameRate(30);

            videoFile = StorageUtils.getVideoFile(getContext(), "mp4");

            // Step 4: Set the output file
            if (camcorderProfile.fileFormat == MediaRecorder.OutputFormat.MPEG_4) {
                mediaRecorder.setOutputFile(videoFile.getPath());
            } else {
                mediaRecorder.setOutputFile(videoFile.getPath());
            }

            // Step 5: Finish the recording when the max duration is reached
            mediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
                @Override
                public void onInfo(final MediaRecorder mr, int what, int extra) {
                    // Finishing touches views, so it is posted to the main thread.
                    if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                        MainThread.handler.post(new Runnable() {
                            @Override public void run() {
                                finishVideoRecording();
                            }
                        });
                    }
                }
            });

            try {
                mediaRecorder.prepare();
            } catch (Exception ex) {
                CrashReporter.logException(ex);
                // A failed prepare releases the recorder, so the next attempt starts from a new
                // one.
                releaseMediaRecorder();
                return mediaPrepared;
            }

            // A missing camera, a missing profile or a failed prepare returns false.
            mediaPrepared = true;
        }

        return mediaPrepared;
    }

    /**
     * Holding the camera icon starts a recording with longPressRecording false.
     */
    private void onLongPress() {
        startRecording(false);
    }

    boolean longPressRecording;

    final void startRecording(boolean longPress) {
        // longPressRecording is true only for the record button. setRecordingUi and the touch
        // handler branch on it.
        longPressRecording = longPress;
        animateCaptureButtons(true);

        if (useBufferedVideo) {
            startVideoRecording();
        } else {
            startMediaRecorder();
        }
    }

    /**
     * Byte size of one preview frame, computed when the camera opens. Each of the ten camera
     * buffers has this size.
     */
    int frameBufferSize;
    /**
     * The accumulator for the current buffered recording. It is null when there is none, or after
     * hand-over.
     */
    FrameAccumulator frameAccumulator;

    /**
     * Starts a buffered recording off the main thread. A fresh encoder is prepared with a new
     * file; on success, recording turns true and a new FrameAccumulator takes the preview frames.
     * Back on the main thread the camera is reconfigured for video and the recording UI shows. On
     * an encoder error, a toast shows its error code.
     */
    private void startVideoRecording() {
        new Thread(new Runnable() {
            @Override
            public void run() {

                final TimingTracker timer = new TimingTracker();

                // close an already open encoder before creating a new one
                if (videoEncoder != null) {
                    videoEncoder.stopRecording();
                }
                videoEncoder = new VideoEncoderFromBuffer(framePool, null);

                // create and prepare the encoder in the background
                setupVideoEncoder();

                if (videoEncoder.isError()) {

                    runOnMainThread(new Runnable() {
                        @Override public void run() {
                            ToastUtils.showToast(getContext(),
                                    StringResources.getString(R.string.generic_error_message, videoEncoder.errorCode));
                            stopRecording();
                        }
                    });
                } else {

                    captureMode = MODE_VIDEO;
                    // From here the preview callback sends frames to frameAccumulator, which is
                    // replaced just below. The old one, if any, is closed first so it takes no new
                    // frames.
                    recording = true;
                    timer.add("createCacheVideoFile");
                    timer.add("VideoEncoderFromBufferCreate");

                    if (frameAccumulator != null) {
                        frameAccumulator.close();
                        timer.add("accumulatorClose");
                    }

                    frameAccumulator = new FrameAccumulator(videoEncoder);
                    frameAccumulator.setBufferSize(frameBufferSize);

                    timer.add("accumulatorCreate");

                    MainThread.handler.post(new Runnable() {
                        @Override
                        public void run() {

                            // configureCamera runs on the main thread with the camera open and
                            // sets continuous video focus.
                            configureCamera(true, false);

                            timer.add("setupCameraVideo");
                            setToolbarIconsVisibility(View.GONE);

                            elapsedTimeText.setText("0:00");
                            videoProgressBar.setProgress(0);
                            progressBarContainer.setVisibility(View.VISIBLE);

                            // handler was created on the main thread, so progressRunnable ticks
                            // there every 50 ms.
                            handler.post(progressRunnable);
                            setRecordingUi(true, false, true);

                            timer.add("Finish");
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * MediaRecorder path. prepare runs on the calling thread and start on a new thread; after
     * that, recording turns true and the UI switches on the main thread.
     */
    private void startMediaRecorder() {

        final TimingTracker timer = new TimingTracker();
        timer.add("startRecording");

        final boolean mediaPrepared = prepareRecorder();
        timer.add("prepareRecorder");
        if (mediaPrepared) {

            captureMode = MODE_VIDEO;

            new Thread(new Runnable() {
                @Override
                public void run() {

                    mediaRecorder.start();

                    timer.add("mediaRecorder.start");

                    recording = true;

                    MainThread.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            setToolbarIconsVisibility(View.GONE);

                            elapsedTimeText.setText("0:00");
                            videoProgressBar.setProgress(0);
                            progressBarContainer.setVisibility(View.VISIBLE);

                            handler.post(progressRunnable);
                            setRecordingUi(true, false, true);

                            timer.add("finish");
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * The front camera icon is changed only when frontCameraSupported is set.
     */
    private void setToolbarIconsVisibility(int visibility) {
        flashIcon.setVisibility(visibility);
        closeIcon.setVisibility(visibility);
        if (frontCameraSupported) {
            frontCameraIcon.setVisibility(visibility);
        }
    }

    /**
     * Stops MediaRecorder if there is one, takes the camera back on the MediaRecorder path, and
     * hides the recording UI. The overlay mask is hidden even when nothing records. The rest runs
     * once per recording, since recording is cleared first. The buffered encoder keeps running
     * here; VideoEncodeTask or discardVideo stops it.
     */
    private void stopRecording() {

        try {

            overlayMaskView.setVisibility(GONE);

            if (!recording) {
                return;
            }

            recording = false;

            try {
                if (mediaRecorder != null) {
                    mediaRecorder.stop();
                }
            } catch (Exception ex) {
                CrashReporter.logException(ex);
            }

            if (!useBufferedVideo) {
                try {
                    if (camera != null) {

                        // in case the media recorder took over the camera
                        camera.reconnect();
                    }
                } catch (Exception ex) {
                    CrashReporter.logException(ex);
                }
            }

            releaseMediaRecorder();
            hideRecordingUi();
        } catch (Throwable ex) {
            CrashReporter.logException(ex);
        }
    }

    private void hideRecordingUi() {
        progressBarContainer.setVisibility(GONE);
        setToolbarIconsVisibility(View.VISIBLE);
    }

    /**
     * reset before release returns the recorder to its idle state first.
     */
    private void releaseMediaRecorder() {
        if (mediaRecorder != null) {

            mediaRecorder.reset();
            mediaRecorder.release();
            mediaRecorder = null;
        }
    }

    final Handler handler = new Handler();

    /**
     * Advances the bar by 50 every 50 ms, so progress counts milliseconds of recording. The 101st
     * tick would pass 5000, so it ends the recording instead. The text shows whole seconds from
     * the previous value by integer division; 2950 shows 0:02. Once recording has stopped, the UI
     * is hidden and the loop ends.
     */
    final Runnable progressRunnable = new Runnable() {

        @Override
        public void run() {

            try {
                if (recording) {

                    final int elapsed = videoProgressBar.getProgress();
                    int newElapsed = videoProgressBar.getProgress() + 50;
                    if (newElapsed > MAX_VIDEO_DURATION) {
                        // Drops the pending ticks on this handler before finishing.
                        handler.removeCallbacksAndMessages(null);
                        MainThread.handler.post(new Runnable() {
                            @Override public void run() {
                                finishVideoRecording();
                            }
                        });
                    } else {
                        videoProgressBar.setProgress(newElapsed);
                        elapsedTimeText
                                .setText(String.format("0:%02d", Math.round(elapsed / 1000)));

                        handler.postDelayed(this, 50);
                    }
                } else {
                    hideRecordingUi();
                }
            } catch (Throwable ex) {
                CrashReporter.logException(ex);
            }
        }
    };

    /**
     * A playing player is stopped before it is released. Does nothing when there is no player.
     */
    final void releasePlayer() {

        try {
            if (playbackPlayer != null) {
                if (playbackPlayer.isPlaying()) {
                    playbackPlayer.stop();
                }
                playbackPlayer.release();
                playbackPlayer = null;
            }
        } catch (Exception ex) {
            CrashReporter.logException(ex);
        }
    }

    /**
     * The player is only stopped, not released; releasePlayer does the release.
     */
    public void stopPlaybackAndReset() {
        if (playbackPlayer != null && playbackPlayer.isPlaying()) {
            playbackPlayer.stop();
        }
        onReset();
    }

    /** Hook called after the playback was stopped. */
    public void onReset(){
    }

    /**
     * Restarts only an existing player that is not playing, by building a new playback view and
     * player.
     */
    public void restartPlayback() {

        if (playbackPlayer != null && videoFile != null) {
            if (!playbackPlayer.isPlaying()) {
                showVideoPlayback();
            }
        }
    }

    /**
     * A photo counts once its file is set; a video counts once a player exists.
     */
    public boolean hasCapture() {
        return hasImageFile() || isPlaybackReady();
    }

    public boolean isPreviewRunning() {
        return previewRunning;
    }

    public boolean hasImageFile() {
        return imageFile != null;
    }

    public boolean isPlaybackReady() {
        return playbackPlayer != null;
    }

    /**
     * On the first surface after a release, opens and configures the camera. For buffered video it
     * also sets up the frame buffers and preview callback while the encoder is prepared in
     * parallel. The preview is then attached to this surface and started. Later surfaces, with the
     * camera still open, only reattach and restart. Any failure goes to the listener's
     * onCameraError.
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {

        final TimingTracker timer = new TimingTracker();

        ExecutorService executor = null;

        try {
            Future<Object> future = null;

            if (!cameraSetUp && camera == null) {

                camera = openCamera(cameraFacing);
                timer.add("openCamera");
                // When the camera service dies, the camera is released and the capture reset,
                // which opens it again on the new surface.
                camera.setErrorCallback(new Camera.ErrorCallback() {
                    @Override
                    public void onError(int error, Camera camera) {
                        if (error == Camera.CAMERA_ERROR_SERVER_DIED) {
                            releaseCamera();
                            resetCapture();
                        }
                    }
                });

                if (DeviceUtils2.shouldStopFaceDetection()) {
                    camera.stopFaceDetection();
                    timer.add("stopFaceDetection");
                }

                // attempt to set default settings for camera
                setupCameraDefault();
                timer.add("setupCamera");

                if (useBufferedVideo) {

                    // The encoder is prepared on a single-thread executor, so the preparation
                    // overlaps with starting the preview. future.get below waits for it before the
                    // preview counts as running.
                    executor = Executors.newSingleThreadExecutor();
                    future = executor.submit(new Callable<Object>() {
                        @Override
                        public Object call() throws Exception {
                            setupVideoEncoder();
                            return null;
                        }
                    });

                    // Example: a 1280x720 preview in YV12 or NV21, both 12 bits per pixel, needs
                    // 1280 * 720 * 1.5 = 1382400 bytes per frame.
                    frameBufferSize = (int) (previewSize.height * previewSize.width *
                            (ImageFormat.getBitsPerPixel(
                                    camera.getParameters().getPreviewFormat()) / 8.0));

                    // Ten buffers are queued. The camera delivers a frame only into a free buffer,
                    // so every frame must be handed back with addCallbackBuffer.
                    for (int i = 0; i < 10; i++) {
                        camera.addCallbackBuffer(new byte[frameBufferSize]);
                    }

                    timer.add("addCallbackBuffer-" + frameBufferSize);

                    camera.setPreviewCallbackWithBuffer(new Camera.PreviewCallback() {
                        @Override
                        public void onPreviewFrame(final byte[] data, final Camera camera) {

                            if (data != null) {
                                // Frames go to the accumulator while a buffered recording runs.
                                // Otherwise the buffer goes straight back to the camera.
                                if (recording && videoEncoder != null) {

                                    if (frameAccumulator != null) {
                                        frameAccumulator.queueFrame(data, videoEncoder.getVideoTimestampUs(), camera);
                                    } else {
                                        CustomCameraView.this.addCallbackBuffer(data);
                                    }
                                } else {
                                    CustomCameraView.this.addCallbackBuffer(data, false);
                                }
                            }
                        }
                    });

                    timer.add("setPreviewCallbackWithBuffer");
                }

                cameraSetUp = true;
            }

            camera.setPreviewTexture(surface);
            timer.add("setPreviewTexture");

            camera.startPreview();
            timer.add("startPreview");

            if (future != null) {
                // Rethrows, wrapped, any exception from setupVideoEncoder, and the catch below
                // reports it.
                future.get();

                timer.add("prepareVideoEncoderIfNeeded");
            }

            previewRunning = true;

        } catch (Exception ex) {
            CrashReporter.logException(ex);
            if (listener != null) {
                listener.onCameraError(ex);
            }
        } finally {
            // Shutting down lets the submitted task finish and then frees the thread.
            if (executor != null) {
                executor.shutdown();
            }
        }
    }

    /**
     * The current encoder. startVideoRecording and setupVideoEncoder swap it, and it is cleared
     * when a recording is handed over.
     */
    VideoEncoderFromBuffer videoEncoder;

    /**
     * Returns a preview buffer to the camera for reuse.
     */
    public void addCallbackBuffer(byte[] data) {
        addCallbackBuffer(data, true);
    }

    private void addCallbackBuffer(byte[] data, boolean accumulatorCheck) {
        camera.addCallbackBuffer(data);
    }

    /**
     * A missing encoder, or one in an error state, is replaced before use. Each prepare creates a new cache mp4,
     * so videoFile changes with every prepare. The frame size is frameSize, the preview size,
     * because frames come from the preview.
     */
    private void setupVideoEncoder() {

        if (videoEncoder == null || videoEncoder.isError()) {
            try {
                if (videoEncoder != null) {
                    videoEncoder.stopRecording();
                }
            } catch (Throwable ex) {
                CrashReporter.logException(ex);
            }
            videoEncoder = new VideoEncoderFromBuffer(framePool, null);
        }

        // An encoder that is already encoding keeps its file. Only an idle one gets a new file and
        // is prepared.
        if (!videoEncoder.isEncoding()) {
            videoFile = StorageUtils.getVideoFile(getContext(), "mp4");
            // The specs say how preview frames are cropped and scaled to the encoder's size.
            CameraFrameSpecs specs = CameraFrameSpecs.create(camera.getParameters(), frameSize.width,
                    frameSize.height, orientationHint);
            videoEncoder.prepareEncoders(frameSize.width, frameSize.height, videoFile, orientationHint,
                    MediaRecorder.AudioSource.MIC, specs);
        }
    }

    /**
     * Reconfigures for the new size: configureCamera reads this view's size for the ratio and the
     * transform, and the preview then restarts on the surface.
     */
    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        try {
            camera.stopPreview();
        } catch (Exception e) {
        }

        setupCameraDefault();

        try {
            camera.setPreviewTexture(surface);
            camera.startPreview();
        } catch (Throwable ex) {
            CrashReporter.logException(ex);
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        try {
            if (camera != null) {
                Logger.debug("CustomCameraView.onSurfaceTextureDestroyed " + camera);
                camera.stopPreview();
                camera.setPreviewTexture(null);
                previewRunning = false;
            }

            releaseCamera();
        } catch (Throwable ex) {
            CrashReporter.logException(ex);
        }

        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    public void releaseCamera() {

        if (camera != null) {
            // Cleared first so no frame reaches addCallbackBuffer after camera has been set to null.
            if (useBufferedVideo) {
                camera.setPreviewCallbackWithBuffer(null);
            }

            try {
                if (isPreviewRunning()) {
                    stopPreviewInternal(true);
                }
            } catch (Throwable ex) {
                CrashReporter.logException(ex);
            }

            if (camera != null) {
                camera.release();        // release the camera for other applications
                camera = null;
            }
        }

        // Cleared even without a camera, so the next available surface opens one.
        cameraSetUp = false;
        previewRunning = false;
    }

    /**
     * Releases playback and stops the current encoder; the encoder field is kept.
     */
    public void releaseVideoEncoder() {

        releasePlayer();
        try {
            if (videoEncoder != null) {
                videoEncoder.stopRecording();
            }
        } catch (Exception ex) {
            CrashReporter.logException(ex);
        }
    }

    /**
     * Reads the preview texture into a bitmap cropped to the view size, and on success stores it
     * in videoThumbnail on the main thread. Before Lollipop the texture is read here on the main
     * thread; from Lollipop on it is read in the background.
     */
    private void captureVideoThumbnail() {
        TimingTracker timer = new TimingTracker();
        final int panelWidth = getWidth();
        final int panelHeight = getHeight();

        float hr = pictureSize.width / (float) panelWidth;
        float vr = pictureSize.height / (float) panelHeight;
        float r = Math.min(hr, vr);

        // Example: a 1080x1920 view, a 1920x1080 picture and a swapped 1280x720 preview give r =
        // 0.5625, scaledHeight = 405 and scaledWidth = 720. The texture is then read at 1080 * 720
        // / 405 = 1920 rows.
        final int scaledHeight = (int) ((previewSwapped ? previewSize.height : previewSize.width) * r);
        final int scaledWidth = (int) ((previewSwapped ? previewSize.width : previewSize.height) * r);

        if (cameraTextureView.isAvailable()) {

            Bitmap photoTemp = null;
            if (!DeviceUtils.isLollipopOrLater()) {
                float targetHeight = panelWidth * ((float) scaledWidth / scaledHeight);
                photoTemp = cameraTextureView.getBitmap(panelWidth, Math.round(targetHeight));
                timer.add("notLollipop-getBitmap");
            }

            final TimingTracker modelAsync = timer;
            new AsyncTask<Bitmap, Integer, Bitmap>() {

                @Override
                protected void onPostExecute(Bitmap result) {
                    // A failed read leaves videoThumbnail null, as finishVideoRecording cleared
                    // it.
                    if (result != null) {
                        videoThumbnail = result;
                        modelAsync.add("onPostExecute");
                    }
                }

                @Override
                protected Bitmap doInBackground(Bitmap... params) {

                    Bitmap resultBitmap = null;
                    try {
                        Bitmap source = null;
                        if (DeviceUtils.isLollipopOrLater()) {
                            if (!cameraTextureView.isAvailable()) {
                                return null;
                            }

                            int targetHeight = Math.round((float) scaledWidth / scaledHeight * panelWidth);
                            source = cameraTextureView.getBitmap(panelWidth, targetHeight);
                            modelAsync.add("isLollipop-getBitmap-" + targetHeight);
                        } else {
                            source = params[0];
                        }

                        int w = panelWidth;
                        int h = panelHeight;

                        if (panelWidth > w) {
                            float ratio = panelWidth / (float) panelHeight;
                            w = 640;
                            h = Math.round(640 / ratio);
                        }

                        resultBitmap = BitmapUtils.cropToSize(source, h, w);
                        modelAsync.add("scaleCenterCrop");
                    } catch (Throwable ex) {
                        CrashReporter.logException(ex);
                    }

                    return resultBitmap;
                }
            }.execute(photoTemp);
        }
    }

    boolean showingVideoResult = false;
    PictureCaptureCallback captureHandle;
    /**
     * showText picks the hint text over the delete text, and highlight shows the red mask. The
     * mask itself shows only for hold recordings, because record-button recordings have
     * longPressRecording true.
     */
    private void setRecordingUi(boolean recording, boolean highlight, boolean showText) {

        if (showText) {
            overlayMaskText.setVisibility(View.VISIBLE);
            overlayMaskDeleteText.setVisibility(View.INVISIBLE);
        } else {
            overlayMaskText.setVisibility(View.INVISIBLE);
            overlayMaskDeleteText.setVisibility(View.VISIBLE);
        }

        overlayMaskRed.setVisibility(highlight ? VISIBLE : INVISIBLE);

        if (!longPressRecording) {
            overlayMaskView.setVisibility(recording ? VISIBLE : INVISIBLE);
        }
    }

    /**
     * Values for captureMode.
     */
    public static final int MODE_PHOTO = 1;
    public static final int MODE_VIDEO = 2;

    boolean cameraIconSelected = true;
    boolean cameraIconEnabled = true;

    /**
     * Set on the first touch, once cameraIconBounds is filled; nothing here clears it.
     */
    boolean touchBoundsCaptured;
    Rect cameraIconBounds;

    /**
     * Set by configureCamera. When it is true, the capture callback and the thumbnail read swap
     * the preview's width and height.
     */
    boolean previewSwapped;
    File imageFile;
    Uri imageUri;
    private boolean coverPhoto;
    /**
     * Set by setPreview and cleared by resetCamera. It hides the select icon.
     */
    boolean previewAlreadyAdded;
    boolean continuousCapture;
    /**
     * The slot the device is held in (1 upright, 2 to 4 the other quarter turns), reported with
     * each recording handed over.
     */
    int orientationFlag = 1;
    TrashClickListener trashClickListener;
    VideoCaptureListener videoCaptureListener;
    /**
     * One pool for every encoder this view creates, so its buffers outlive a handed-over encoder.
     */
    final FrameBufferPool framePool = new FrameBufferPool();

    public void setTrashClickListener(TrashClickListener trashClickListener) {
        this.trashClickListener = trashClickListener;
    }

    public void setVideoCaptureListener(VideoCaptureListener videoCaptureListener) {
        this.videoCaptureListener = videoCaptureListener;
    }

    /**
     * The view is built on the application context, whose window manager does not follow the
     * screen the editor is shown on; the hosting activity's one gives the display rotation that
     * the preview and the saved picture are turned by.
     */
    public void setActivity(Activity activity) {
        if (activity != null) {
            windowManager = activity.getWindowManager();
        }
    }

    /**
     * In continuous capture each photo goes to the listener as soon as it is taken, without a
     * result screen to confirm, so several can be taken in a row.
     */
    public void setContinuousCapture(boolean continuousCapture) {
        this.continuousCapture = continuousCapture;
    }

    public void setOrientationFlag(int orientationFlag) {
        this.orientationFlag = orientationFlag;
    }

    public boolean isCameraOpen() {
        return camera != null;
    }

    /**
     * True while a video records or a photo taken has not reached its callbacks yet, when a reset
     * would lose the capture.
     */
    public boolean isCapturing() {
        return recording || captureHandle != null && !captureHandle.finished;
    }

    /**
     * Called as the modal that holds the camera starts to open or close: a running recording is
     * dropped and a video result stops playing, so nothing records or plays while it moves.
     */
    public void onPauseHook() {
        if (recording) {
            discardVideo();
        }
        pauseVideo();
    }

    /**
     * The host is paused. A recording cannot outlive the camera it records from, so it is
     * dropped, and the filter view's GL thread pauses with the host.
     */
    public void onPauseView() {
        if (recording) {
            discardVideo();
        }
        if (gpuImageView != null) {
            gpuImageView.onPause();
        }
    }

    public void onResumeView() {
        if (gpuImageView != null) {
            gpuImageView.onResume();
        }
    }

    /**
     * The shutter sound that detach released is created again when the view is attached.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (shutterSound == null) {
            shutterSound = MediaPlayer.create(getContext(), R.raw.take_photo_laser);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (shutterSound != null) {
            shutterSound.release();
            shutterSound = null;
        }
    }

    /**
     * Back first closes what is open over the camera: a running recording, which is dropped, the
     * flash choices or the filter editor. Returns false when there was nothing to close.
     */
    public boolean handleBackPressed() {
        if (recording) {
            discardVideo();
            return true;
        }
        if (flashToolbar != null && flashToolbar.getVisibility() == VISIBLE) {
            hideFlashToolbar();
            return true;
        }
        if (imageEditorToolbar.getVisibility() == VISIBLE && imagePreviewToolbar.getVisibility() != VISIBLE) {
            closeImageEditor();
            return true;
        }
        return false;
    }

    public void setMaxImageSize(int maxImageSize) {
        this.maxImageSize = maxImageSize;
    }

    public void runOnMainThread(Runnable runnable) {
        MainThread.handler.post(runnable);
    }

    /**
     * Called by PictureBitmapTask on the main thread. A bitmap is shown in the preview, the camera
     * preview stops, which takes out its texture view, and trash and adjust appear. A null result
     * changes nothing on screen. In both cases this view stops listening to resultTask.
     */
    @Override
    public void onBitmap(final Bitmap bitmap) {
        if (bitmap != null) {
            lastPreviewBitmap = bitmap;
            // Posted to the preview view, so it runs after the current main-thread work.
            imagePreview.post(new Runnable() {
                @Override
                public void run() {
                    imagePreview.setBitmap(bitmap);
                    imagePreview.setVisibility(VISIBLE);

                    stopPreview();
                    showActionButtons();
                }
            });

            setCameraIconState(true, true);
        }

        resultTask.removeListener(this);
    }

    /**
     * Called by ImageSaveTask with the saved file, also when saving failed, in which case the
     * bitmap can be null. The file becomes the photo to confirm or delete, and the GPU view gets
     * the decoded bitmap. The bitmap from onBitmap serves as the placeholder while the preview
     * loads.
     */
    @Override public void onImageLoaded(File file, Uri uri, Bitmap bitmap, boolean isStorageFile, Exception exception, long time) {
        imageFile = file;
        imageUri = uri;
        if (gpuImageView != null) {
            resetGpuImageVisibility();
            gpuImageView.getGPUImage().deleteImage();
            gpuImageView.setImage(bitmap);
        }

        imagePreview.setBitmap(bitmap);
        if (lastPreviewBitmap != null) {
            imagePreview.setImageDrawableIfLoading(new BitmapDrawable(lastPreviewBitmap));
        }
    }

    /**
     * Called by the capture handle once both tasks have started, or with an error. Only a clean
     * start subscribes this view to both tasks and keeps them for releaseCaptureHandles.
     */
    @Override public void onLoadFailed(ImageSaveTask target, PictureBitmapTask result, Throwable ex) {
        if (ex == null && target != null && result != null) {
            target.addListener(this);
            saveTask = target;
            result.addListener(this);
            resultTask = result;
        }
    }

    public boolean wasConfirmed() {
        return confirmed;
    }

    public boolean isCoverPhotoSet() {
        return coverPhoto;
    }

    public void setCoverPhoto(boolean coverPhoto) {
        this.coverPhoto = coverPhoto;
    }

    /**
     * Dims the given view while it is pressed.
     */
    abstract class ViewPressFeedback extends TapTouchListener {

        private View view;

        public ViewPressFeedback(View view) {
            this.view = view;
        }

        @Override
        public void onPress() {
            view.setAlpha(0.7f);
        }

        @Override
        public void onRelease() {
            view.setAlpha(1.0f);
        }
    }

    /**
     * Hands preview frames to the video encoder on a background thread.
     */
    public class FrameAccumulator {

        /**
         * Set by close; queueFrame ignores frames once it is set.
         */
        boolean closed;
        ExecutorService executor;
        ExecutorService scaler;
        LinkedList<byte[]> buffers = new LinkedList<>();
        private LinkedList<Pair<byte[], Long>> pendingFrames = new LinkedList<>();
        Object lock = new Object();
        /**
         * Frames submitted but not yet through encodeFrame. flush polls it down to zero.
         */
        AtomicInteger pendingCount = new AtomicInteger();
        VideoEncoderFromBuffer encoder;

        public FrameAccumulator(VideoEncoderFromBuffer encoder) {
            this.encoder = encoder;
        }

        /**
         * The encoder converts the frame on this thread and gives the camera buffer back at once;
         * scaling runs on the scaler. Frames are encoded one at a time on a single thread, which
         * keeps their order. pendingCount counts frames not yet finished, so flush can wait for
         * them. After close, new frames are ignored.
         */
        public void queueFrame(final byte[] data, final long timestamp, Camera camera) {
            if (!closed) {
                pendingCount.incrementAndGet();
                // Both executors are created on the first frame and dropped by flush, so frames
                // queued after a flush get new ones.
                if (executor == null) {
                    executor = Executors.newSingleThreadExecutor();
                }
                if (scaler == null) {
                    scaler = Executors.newSingleThreadExecutor();
                }
                // Conversion is submitted first, and the encode task then waits on its Future, so
                // frames are encoded in the order they were submitted.
                final Future<ByteBuffer> frame = encoder.submitFrame(data, 0, CustomCameraView.this, scaler, 0);
                executor.submit(new Runnable() {
                    @Override
                    public void run() {
                        System.currentTimeMillis();
                        try {
                            encodeFrame(frame, timestamp);
                        } catch (Exception ex) {
                            CrashReporter.logException(ex);
                        } finally {
                            // Decremented even when encoding threw, so flush does not wait for a
                            // failed frame.
                            pendingCount.decrementAndGet();
                        }
                    }
                });
            }
        }

        public void setBufferSize(int size) {
        }

        /**
         * Waits until all queued frames have been encoded.
         */
        public void flush() throws InterruptedException {
            System.currentTimeMillis();
            if (executor != null) {
                // shutdown lets the encode tasks already queued run, and awaitTermination waits up
                // to 30 s for them.
                executor.shutdown();
                executor.awaitTermination(30L, TimeUnit.SECONDS);
                executor = null;
            }
            if (scaler != null) {
                scaler.shutdown();
                scaler = null;
            }
            // Then it waits up to about 10 s more, in 5 ms steps, for the count to reach zero.
            int waited = 0;
            while (pendingCount.get() > 0) {
                waited += 5;
                Thread.sleep(5L);
                if (waited > 10000) {
                    break;
                }
            }
        }

        /**
         * Marks the accumulator closed and logs how many frames were still pending. It does not
         * wait for them; flush does that.
         */
        public void close() {
            if (!closed) {
                closed = true;
            }
            long start = System.currentTimeMillis();
            synchronized (lock) {
                Log.i("cameraapp",
                        "CustomCameraView.accumulator.close " + (System.currentTimeMillis() - start)
                                + " accumulatorCounter:" + pendingCount.get());
            }
            buffers.clear();
        }

        public int getQueueSize() {
            // Its own queue: a handed-over accumulator is no longer the view's frameAccumulator.
            synchronized (pendingFrames) {
                return pendingFrames.size();
            }
        }

        /**
         * Waits for the converted frame and encodes it. The encoder copies the frame, so its
         * buffer goes back to the pool. A frame that failed to convert is null and skipped.
         */
        public void encodeFrame(Future<ByteBuffer> frame, long timestamp) throws Exception {
            if (frame != null) {
                ByteBuffer data = frame.get();
                data.rewind();
                encoder.encodeFrame(data, timestamp, 0);
                framePool.releaseBuffer(data);
            }
        }
    }

    /**
     * Buffers the encoder converts and scales preview frames into. They come back through
     * releaseBuffer and are reused for frames of the same size, so recording does not allocate
     * per frame. Input buffers fit the larger of a camera frame and its crop, output buffers
     * one scaled frame, which is what the encoder queues.
     */
    static class FrameBufferPool implements VideoEncoderFromBuffer.BufferSource {

        private final LinkedList<ByteBuffer> free = new LinkedList<>();

        @Override
        public ByteBuffer acquireInputBuffer(TimingTracker t, CameraFrameSpecs cfs) {
            return acquire(Math.max(cfs.sourceBufferSize, cfs.outputBufferSize), cfs);
        }

        @Override
        public ByteBuffer acquireOutputBuffer(TimingTracker t, CameraFrameSpecs cfs) {
            return acquire(cfs.scaledBufferSize, cfs);
        }

        @Override
        public void releaseBuffer(ByteBuffer bb) {
            // clear resets position and limit, so a reused buffer starts empty.
            if (bb != null) {
                bb.clear();
                synchronized (free) {
                    free.add(bb);
                }
            }
        }

        /**
         * The native converters write through a direct buffer's address; the Java conversions, for
         * other encoder formats and for YV12 frames to a planar one, write through array(), which
         * needs a heap buffer.
         */
        private ByteBuffer acquire(int capacity, CameraFrameSpecs cfs) {
            boolean direct = YuvUtils.isSemiPlanarFormat(cfs.orientation)
                    || YuvUtils.isPlanarFormat(cfs.orientation) && cfs.getPixelFormat() == ImageFormat.NV21;
            synchronized (free) {
                // The first free buffer with the same capacity and the same kind is reused. A heap
                // buffer never stands in for a direct one, or the reverse.
                for (Iterator<ByteBuffer> it = free.iterator(); it.hasNext(); ) {
                    ByteBuffer bb = it.next();
                    if (bb.capacity() == capacity && bb.isDirect() == direct) {
                        it.remove();
                        return bb;
                    }
                }
            }
            return direct ? ByteBuffer.allocateDirect(capacity) : ByteBuffer.allocate(capacity);
        }
    }

    /**
     * Saves the image as the GPU view renders it with the current filter, in the background. The
     * saved file then becomes the photo, replacing the previous file.
     */
    private class FilterSaveTask extends AsyncTask<GPUImageView, Integer, File> {

        private Context context;

        public FilterSaveTask(Context context) {
            this.context = context;
        }

        @Override
        protected File doInBackground(GPUImageView... params) {return saveFilteredImage(params);}

        @Override
        protected void onPostExecute(File result) {
            handleSavedFile(result);
        }

        protected void handleSavedFile(File file) {
            if (file != null) {

                // The earlier file is deleted only after the new one was saved.
                if (imageFile != null) {
                    imageFile.delete();
                }

                imageFile = file;
                imageUri = Uri.fromFile(file);

                gpuImageView.getGPUImage().deleteImage();
                gpuImageView.setImage(imageUri);
                gpuImageView.requestRender();
                // The overlay and the seek bar go away only once the preview shows the new file.
                imagePreview.loadFile(file).load(new com.squareup.picasso.Callback() {
                    @Override public void onSuccess() {
                        gpuImageView.setVisibility(View.GONE);
                        hideLoadingOverlay();
                        hideAdjustOptions();
                    }

                    @Override public void onError() {}
                });
            }
        }

        protected File saveFilteredImage(GPUImageView... viewWrapper) {
            File file = null;
            try {

                // capture reads the rendered, filtered image from the GPU view, and the file is
                // written at quality 100.
                Bitmap bitmap = viewWrapper[0].capture();
                file = StorageUtils.saveBitmapWithQuality(context, bitmap, 100);

            } catch (Exception ex) {
                CrashReporter.logException(ex);
                if (listener != null) {
                    listener.onCameraError(ex);
                }
            }
            return file;
        }
    }
}
