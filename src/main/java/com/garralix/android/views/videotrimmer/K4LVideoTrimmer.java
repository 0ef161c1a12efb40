/*
 * Trims a video. setVideoURI hands the source to a TextureVideoView, whose onPrepared sets the
 * duration and an initial range capped at the maximum. Drags on the inner RangeBar go through
 * onRangeChanged, which clamps startMs and endMs. RangeBar reads those fields and durationMs to
 * draw itself. While the video plays, progressRunnable polls every 100 ms on the main Handler to
 * jump back to the range start and redraw the position marker. Save copies the range into final
 * locals and runs the static trim on a new thread. Trim uses MediaExtractor and MediaMuxer, and
 * the listener's callbacks are made from that thread.
 */
package com.garralix.android.views.videotrimmer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garralix.android.util.CrashReporter;
import com.garralix.android.views.components.TextureVideoView;
import com.garralix.android.views.videotrimmer.interfaces.OnTrimVideoListener;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Locale;

/**
 * Lets the user choose a part of a video, at most the maximum duration long, and writes that part
 * to a new MP4 file in the destination folder. The video plays on top (a tap plays or pauses it,
 * looping inside the range); under it a bar shows the whole video with two handles for the start
 * and the end of the range, the range's times, and Cancel and Save. Save copies the samples of
 * the range into the new file on a background thread and reports the file to the listener.
 */
public class K4LVideoTrimmer extends FrameLayout {

    /**
     * The range bar and the button row are each this tall. The video's bottom margin reserves room
     * for both.
     */
    private static final int BAR_HEIGHT_DP = 48;
    private static final int PROGRESS_INTERVAL_MS = 100;

    private final TextureVideoView videoView;
    private final RangeBar rangeBar;
    private final TextView timeText;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private Uri source;
    private String destinationPath;
    private OnTrimVideoListener listener;
    /**
     * No limit applies until setMaxDuration is called.
     */
    private int maxDurationMs = Integer.MAX_VALUE;
    /**
     * All three are in milliseconds. They stay 0 until the video is prepared, and while durationMs
     * is 0 RangeBar ignores touches.
     */
    private int durationMs;
    private int startMs;
    private int endMs;

    /**
     * Reposts itself only while the video plays, so pausing ends the chain. Each start path
     * removes callbacks before posting, which keeps a single chain pending.
     */
    private final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (videoView.isPlaying()) {
                int position = videoView.getCurrentPosition();
                // Playback loops inside the chosen range.
                if (position >= endMs) {
                    // Because this polls at 100 ms, playback can run up to about that far past
                    // endMs before it jumps back.
                    videoView.seekTo(startMs);
                }
                // Redraws the position marker that RangeBar draws only while playing.
                rangeBar.invalidate();
                handler.postDelayed(this, PROGRESS_INTERVAL_MS);
            }
        }
    };

    public K4LVideoTrimmer(Context context) {
        this(context, null);
    }

    public K4LVideoTrimmer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);

        videoView = new TextureVideoView(context);
        LayoutParams videoParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER);
        // Keeps the video above the two 48 dp rows that the controls take at the bottom.
        videoParams.bottomMargin = dp(BAR_HEIGHT_DP * 2);
        addView(videoView, videoParams);
        videoView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlayback();
            }
        });
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                onVideoPrepared(mp.getDuration());
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // A range that ends with the video loops from here, as the end stops the player.
                videoView.seekTo(startMs);
                videoView.start();
                // The progress poll stops when the video ends, so it is restarted along with
                // playback.
                handler.removeCallbacks(progressRunnable);
                handler.postDelayed(progressRunnable, PROGRESS_INTERVAL_MS);
            }
        });

        LinearLayout controls = new LinearLayout(context);
        controls.setOrientation(LinearLayout.VERTICAL);
        addView(controls, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        rangeBar = new RangeBar(context);
        controls.addView(rangeBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(BAR_HEIGHT_DP)));

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setGravity(Gravity.CENTER_VERTICAL);
        controls.addView(buttons, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(BAR_HEIGHT_DP)));

        TextView cancelButton = createButton(context, android.R.string.cancel);
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
        buttons.addView(cancelButton);

        timeText = new TextView(context);
        timeText.setTextColor(Color.WHITE);
        timeText.setGravity(Gravity.CENTER);
        buttons.addView(timeText, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

        TextView saveButton = createButton(context, android.R.string.ok);
        saveButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        buttons.addView(saveButton);
    }

    private TextView createButton(Context context, int textRes) {
        TextView button = new TextView(context);
        button.setText(textRes);
        button.setTextColor(Color.WHITE);
        button.setGravity(Gravity.CENTER);
        int padding = dp(16);
        button.setPadding(padding, 0, padding, 0);
        return button;
    }

    private int dp(int value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics()));
    }

    /**
     * The longest range that can be chosen, in seconds.
     */
    public void setMaxDuration(int seconds) {
        // For example, 15 gives 15000 ms. The cap is applied when the video is prepared and on
        // every handle drag.
        maxDurationMs = seconds * 1000;
    }

    public void setOnTrimVideoListener(OnTrimVideoListener listener) {
        this.listener = listener;
    }

    /**
     * The folder the trimmed file is written to.
     */
    public void setDestinationPath(String path) {
        destinationPath = path;
    }

    public void setVideoURI(Uri uri) {
        source = uri;
        videoView.setVideoURI(uri);
    }

    private void onVideoPrepared(int duration) {
        // MediaPlayer reports -1 when the duration is unknown. That becomes 0, which leaves the
        // bar inert.
        durationMs = Math.max(0, duration);
        startMs = 0;
        // For example, a 90 s video with a 30 s maximum starts with the range 0 to 30000.
        endMs = Math.min(durationMs, maxDurationMs);
        updateTimeText();
        rangeBar.invalidate();
        // Shows the first frame of the range without starting playback.
        videoView.seekTo(startMs);
    }

    private void togglePlayback() {
        if (videoView.isPlaying()) {
            videoView.pause();
            handler.removeCallbacks(progressRunnable);
        } else {
            int position = videoView.getCurrentPosition();
            // Playback resumes in place inside the range. From outside it, for example after the
            // end handle moved before the current position, playback restarts at startMs.
            if (position < startMs || position >= endMs) {
                videoView.seekTo(startMs);
            }
            videoView.start();
            handler.removeCallbacks(progressRunnable);
            handler.postDelayed(progressRunnable, PROGRESS_INTERVAL_MS);
        }
    }

    /**
     * Called while a handle is dragged: the other end follows when the range would grow past the
     * maximum, and the video shows the frame at the moved end.
     */
    void onRangeChanged(int newStartMs, int newEndMs, boolean startMoved) {
        // Both ends are kept within 0..durationMs, with the end no earlier than the start.
        startMs = Math.max(0, Math.min(newStartMs, durationMs));
        endMs = Math.max(startMs, Math.min(newEndMs, durationMs));
        if (endMs - startMs > maxDurationMs) {
            // The dragged end stays where the finger put it, and the other end is pulled along.
            // With a 60000 ms video, a 15000 ms maximum and the end at 30000, dragging the start
            // to 5000 moves the end to 20000.
            if (startMoved) {
                endMs = startMs + maxDurationMs;
            } else {
                startMs = endMs - maxDurationMs;
            }
        }
        // Dragging pauses playback so the frame at the handle stays on screen.
        if (videoView.isPlaying()) {
            videoView.pause();
            handler.removeCallbacks(progressRunnable);
        }
        // Shows the frame at whichever end was dragged.
        videoView.seekTo(startMoved ? startMs : endMs);
        updateTimeText();
        rangeBar.invalidate();
    }

    private void updateTimeText() {
        timeText.setText(formatTime(startMs) + " - " + formatTime(endMs));
    }

    static String formatTime(int ms) {
        int seconds = ms / 1000;
        // Milliseconds are dropped and minutes do not roll into hours: 3725000 ms shows as 62:05.
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    private void cancel() {
        handler.removeCallbacks(progressRunnable);
        // stopPlayback releases the player; only setVideoURI brings playback back.
        videoView.stopPlayback();
        if (listener != null) {
            listener.onCancel();
        }
    }

    private void save() {
        handler.removeCallbacks(progressRunnable);
        videoView.pause();
        // Copies taken on the UI thread, so later drags or setter calls do not change a trim
        // already running.
        final Uri src = source;
        final String folder = destinationPath;
        final long startUs = startMs * 1000L;
        final long endUs = endMs * 1000L;
        final OnTrimVideoListener callback = listener;
        // onTrimStarted, onResult and onError all run on this worker thread, not the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onTrimStarted();
                }
                File output = null;
                try {
                    // With no destination folder set, output goes to the app's cache directory.
                    File dir = new File(folder != null ? folder : getContext().getCacheDir().getAbsolutePath());
                    if (!dir.exists() && !dir.mkdirs()) {
                        throw new IllegalStateException("Cannot create " + dir);
                    }
                    output = new File(dir, "trimmed_" + System.currentTimeMillis() + ".mp4");
                    trim(getContext(), src, output, startUs, endUs);
                    if (callback != null) {
                        callback.onResult(Uri.fromFile(output));
                    }
                } catch (Exception e) {
                    CrashReporter.logException(e);
                    // A half-written output file is deleted before the error is reported.
                    if (output != null) {
                        output.delete();
                    }
                    if (callback != null) {
                        callback.onError(e.getMessage());
                    }
                }
            }
        }).start();
    }

    /**
     * Copies the audio and video samples from the sync frame at or before startUs up to endUs
     * into a new MP4, with times starting at 0 and the source's rotation kept.
     */
    static void trim(Context context, Uri src, File dst, long startUs, long endUs) throws Exception {
        MediaExtractor extractor = new MediaExtractor();
        MediaMuxer muxer = null;
        try {
            extractor.setDataSource(context, src, null);
            muxer = new MediaMuxer(dst.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            int trackCount = extractor.getTrackCount();
            int[] trackIndex = new int[trackCount];
            // Starts at 1 MiB and grows to the largest max input size that any copied track
            // declares. One buffer is reused for every sample.
            int bufferSize = 1024 * 1024;
            boolean hasTrack = false;
            for (int i = 0; i < trackCount; i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                // -1 marks a track that is not copied. The copy loop skips samples from such
                // tracks.
                trackIndex[i] = -1;
                if (mime != null && (mime.startsWith("video/") || mime.startsWith("audio/"))) {
                    extractor.selectTrack(i);
                    // Muxer track numbers can differ from the extractor's, so this array maps
                    // extractor index to muxer index.
                    trackIndex[i] = muxer.addTrack(format);
                    hasTrack = true;
                    if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
                        bufferSize = Math.max(bufferSize, format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE));
                    }
                }
            }
            if (!hasTrack) {
                throw new IllegalArgumentException("No audio or video track in " + src);
            }

            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(context, src);
                String rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                if (rotation != null) {
                    // The hint has to be set before muxer.start. It carries the source's rotation
                    // tag over so the clip plays with the same orientation.
                    muxer.setOrientationHint(Integer.parseInt(rotation));
                }
            } finally {
                retriever.release();
            }

            muxer.start();
            // Video can only begin at a sync frame, so the clip may start slightly before startUs.
            extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            ByteBuffer buffer = ByteBuffer.allocate(bufferSize);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            long firstSampleUs = -1;
            while (true) {
                info.offset = 0;
                // A negative size means the extractor has no more samples.
                info.size = extractor.readSampleData(buffer, 0);
                if (info.size < 0) {
                    break;
                }
                long sampleTime = extractor.getSampleTime();
                // The first sample past endUs, from any track, ends the copy for all tracks.
                if (sampleTime > endUs) {
                    break;
                }
                if (firstSampleUs < 0) {
                    firstSampleUs = sampleTime;
                }
                // Times are shifted so the first copied sample is at 0. For startUs 5000000 and a
                // sync frame at 4800000, that frame becomes 0. The max keeps a slightly earlier
                // sample from another track from going negative.
                info.presentationTimeUs = Math.max(0, sampleTime - firstSampleUs);
                // Only the sync flag is carried over, as the muxer's key-frame flag.
                info.flags = (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0
                        ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
                int target = trackIndex[extractor.getSampleTrackIndex()];
                if (target >= 0) {
                    muxer.writeSampleData(target, buffer, info);
                }
                extractor.advance();
            }
            // Finishes the file. After an exception this is skipped, and only the releases below
            // run.
            muxer.stop();
        } finally {
            if (muxer != null) {
                muxer.release();
            }
            extractor.release();
        }
    }

    /**
     * The whole video as a bar: the chosen range is lit, with a handle at each end, and a line
     * marks the playback position. Dragging near a handle moves it.
     */
    class RangeBar extends View {
        private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint rangePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Each handle takes this width at either end of the bar, outside the time track.
         */
        private final int handleWidth = dp(12);
        private int dragging = 0; // 0 none, 1 start handle, 2 end handle

        RangeBar(Context context) {
            super(context);
            trackPaint.setColor(0xFF555555);
            rangePaint.setColor(0xFFBBBBBB);
            handlePaint.setColor(Color.WHITE);
            progressPaint.setColor(0xFFFF5722);
            progressPaint.setStrokeWidth(dp(2));
        }

        /**
         * The track width between the two handle margins. It is at least 1, so msFor never divides
         * by zero before layout.
         */
        private float usableWidth() {
            return Math.max(1, getWidth() - handleWidth * 2);
        }

        private float xFor(int ms) {
            // With handleWidth 36 and width 1000, the usable width is 928, so 30000 ms of 60000
            // maps to 36 + 464 = 500.
            return handleWidth + (durationMs > 0 ? usableWidth() * ms / durationMs : 0);
        }

        private int msFor(float x) {
            // The inverse of xFor, clamped so touches over the handles or off the bar give 0 or
            // durationMs.
            float fraction = Math.max(0f, Math.min(1f, (x - handleWidth) / usableWidth()));
            return Math.round(fraction * durationMs);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int top = dp(8);
            int bottom = getHeight() - dp(8);
            canvas.drawRect(handleWidth, top, getWidth() - handleWidth, bottom, trackPaint);
            float startX = xFor(startMs);
            float endX = xFor(endMs);
            canvas.drawRect(startX, top, endX, bottom, rangePaint);
            // The start handle sits left of startX and the end handle right of endX, so neither
            // covers the lit range.
            canvas.drawRect(startX - handleWidth, top, startX, bottom, handlePaint);
            canvas.drawRect(endX, top, endX + handleWidth, bottom, handlePaint);
            // progressRunnable's invalidate calls keep this marker moving.
            if (videoView.isPlaying()) {
                float x = xFor(videoView.getCurrentPosition());
                canvas.drawLine(x, top, x, bottom, progressPaint);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Returning false on the first touch passes the whole gesture on while no duration is
            // known.
            if (durationMs <= 0) {
                return false;
            }
            float x = event.getX();
            switch (event.getActionMasked()) {
                // On a tie, as when both handles sit at one point, the start handle is taken.
                case MotionEvent.ACTION_DOWN:
                    // The nearer handle is taken.
                    dragging = Math.abs(x - xFor(startMs)) <= Math.abs(x - xFor(endMs)) ? 1 : 2;
                    return true;
                case MotionEvent.ACTION_MOVE:
                    if (dragging == 1) {
                        // Each handle is held on its side of the other here; onRangeChanged then
                        // applies the maximum.
                        onRangeChanged(Math.min(msFor(x), endMs), endMs, true);
                    } else if (dragging == 2) {
                        onRangeChanged(startMs, Math.max(msFor(x), startMs), false);
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Ends the drag, so further moves change nothing until the next touch down.
                    dragging = 0;
                    return true;
                default:
                    return false;
            }
        }
    }
}
