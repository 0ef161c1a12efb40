/*
 * Encodes camera frames to H.264 with MediaCodec and, when enabled, microphone PCM to AAC, and
 * writes both into one MPEG-4 file through MediaMuxer. prepareEncoders creates and starts the
 * encoders and muxer, and only then sets state to Encoding. encodeFrame runs each frame
 * synchronously on the caller's thread, and stopRecording sets Finishing, tears the codecs down on
 * a two-thread pool, then stops and releases the muxer. The muxer starts only after its tracks are
 * added: the video path adds its track on the first encoded sample, then either starts the muxer
 * itself or starts the audio thread and waits until that thread adds the audio track and starts
 * it. submitFrame prepares frames ahead of encoding by converting into pooled buffers and scaling
 * on an executor.
 */
package com.garralix.android.util;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaRecorder;
import android.os.Process;
import android.util.Log;

import com.garralix.android.views.components.CustomCameraView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class VideoEncoderFromBuffer {
    private static final String TAG = "VideoEncoderFromBuffer";

    /**
     * Pool of ByteBuffers for submitFrame. The output buffer holds the converted and scaled frame
     * handed to the caller. The input buffer is an intermediate that goes back through
     * releaseBuffer once scaling ends.
     */
    public static interface BufferSource {
        ByteBuffer acquireInputBuffer(TimingTracker t, CameraFrameSpecs cfs);
        ByteBuffer acquireOutputBuffer(TimingTracker t, CameraFrameSpecs cfs);
        void releaseBuffer(ByteBuffer bb);
    };
    private BufferSource bufferSource;

    /**
     * Preferred layouts. selectColorFormat returns the first codec format that appears here, and
     * falls back to the other YUV 4:2:0 layouts accepted by isSupportedColorFormat only when none
     * of these is offered.
     */
    private static ArrayList<Integer> supportedColorFormats = new ArrayList<> (Arrays.asList(
            MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar,
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar,
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar));

    private int orientation;
    private MediaCodec videoEncoder;
    private MediaCodec audioEncoder;

    private MediaFormat videoOutputFormat;
    private MediaFormat audioOutputFormat;

    private int colorFormat;
    private int videoWidth;
    private int videoHeight;
    long lastTimestamp = -1;

    /**
     * Stays 0 unless prepareEncoders fails. It is 1 when no AVC encoder exists, 2 when the encoder
     * cannot be created, and 3 when no muxer was created.
     */
    public int errorCode = 0; // Error Code

    private MediaCodec.BufferInfo videoBufferInfo;
    private MediaCodec.BufferInfo audioBufferInfo;

    private MediaMuxer muxer;
    private String outputPath;

    /**
     * Written by whichever thread starts the muxer, and polled by the encoding thread in
     * waitForAudioTrack, so reads must see other threads' writes.
     */
    private volatile boolean muxerStarted;
    CameraFrameSpecs settings;

    private AudioRecord audioRecord;
    private byte[] audioBuffer;
    private int channelCount;
    private int audioFormat;
    private int sampleRate;

    private boolean audioRecording;
    private Thread audioThread;
    private boolean prepared;

    private byte [] filterData;

    public static class MuxerIllegalStateException extends Exception {
        public MuxerIllegalStateException(String str, Throwable ex) { super(str, ex); }
    };

    public static class WaitMuxerToStartException extends Exception {
        public WaitMuxerToStartException(String str, Throwable ex) { super(str, ex); }
    };

    /**
     * Defaults to false, and the six-argument prepareEncoders passes this field back in. Audio
     * therefore stays off unless an earlier call enabled it.
     */
    boolean audioEnabled = false;
    int videoFrameCount = 0;
    int audioFrameCount = 0;
    /**
     * -1 until the video track is added to the muxer. prepareEncoders resets it for each
     * recording.
     */
    private int videoTrackIndex = -1;

    FileOutputStream outputStream = null;
    private long startTimeNanos = 0;
    /**
     * Set on the audio thread by onAudioFormatChanged and polled on the encoding thread. -1 means
     * the audio track is not added yet.
     */
    private volatile int audioTrackIndex = -1;

    private long lastAudioTimestamp = 0;
    private long lastVideoTimestamp = 0;

    /**
     * Lifecycle: Initialed, then Encoding after a successful prepareEncoders, then Finishing in
     * stopRecording. Error is set on any failure. Only Encoding lets the encode and record paths
     * run.
     */
    private volatile int state = Initialed;
    private static final int Initialed = 1;
    private static final int Encoding = 2;
    private static final int Finishing = 3;
    private static final int Error = 4;

    /**
     * Milliseconds spent inside encodeFrame, summed over a recording and cleared by stopRecording.
     */
    long encodeTimeMs = 0;

    /**
     * Only stores the buffer pool and the data later passed to convertScaled. No codec or muxer
     * exists until prepareEncoders.
     */
    @SuppressLint("NewApi")
    public VideoEncoderFromBuffer(BufferSource pBufferSource, byte [] pAlphaData) {
        filterData = pAlphaData;
        bufferSource = pBufferSource;
    }

    public int getOrientation() {
        return orientation;
    }

    /**
     * Uses byte-buffer input in the selected color format and keeps the current audio setting.
     */
    @SuppressLint("NewApi")
    public void prepareEncoders(int pVideoWidth, int pVideoHeight, File pOutputFile, int pOrientation, int audioSource, CameraFrameSpecs pSettings) {
        prepareEncoders(pVideoWidth, pVideoHeight, pOutputFile, pOrientation, true, audioEnabled, audioSource, pSettings);
    }

    /**
     * Returns at once while already Encoding. On failure it sets Error and errorCode and leaves
     * state out of Encoding, so encodeFrame ignores frames.
     */
    @SuppressLint("NewApi")
    public void prepareEncoders(int pVideoWidth, int pVideoHeight, File pOutputFile, int pOrientation, boolean pSelectEncoder, boolean pEnableAudio, int audioSource, CameraFrameSpecs pSettings) {
        if (state == Encoding) {
            return;
        }

        settings = pSettings;

        prepared = true;
        videoBufferInfo = new MediaCodec.BufferInfo();

        // Takes the first AVC encoder in MediaCodecList order. Without one, no codec, muxer or
        // state change other than Error happens.
        MediaCodecInfo mediaCodecInfo = selectEncoder("video/avc");
        if (mediaCodecInfo == null) {
            errorCode = 1;
            state = Error;
        }
        else {
            // Becomes 0 if the encoder offers none of the accepted YUV layouts. The value is
            // handed to the frame specs through setOrientation.
            colorFormat = selectColorFormat(mediaCodecInfo, "video/avc");
            settings.setOrientation(colorFormat);

            videoOutputFormat = null;
            audioOutputFormat = null;
            audioEnabled = pEnableAudio;

            // Video dimensions
            videoWidth = pVideoWidth;
            videoHeight = pVideoHeight;

            // Configure video encoding
            settings.getQuality();
            // The encoded size comes from settings.scaledSize. pVideoWidth and pVideoHeight are
            // only stored.
            MediaFormat format = MediaFormat.createVideoFormat("video/avc", settings.scaledSize.width, settings.scaledSize.height);
            format.setInteger(MediaFormat.KEY_BIT_RATE, settings.bitRate);
            // At 30 fps with an I-frame interval of 1 second, a key frame is requested about every
            // 30 frames.
            format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);

            // Byte-buffer input, as encodeFrame uses, needs a concrete YUV layout. False selects
            // Surface input instead.
            if (pSelectEncoder) {
                format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
            } else {
                format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            }
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);

            // Create video encoder
            try {
                videoEncoder = MediaCodec.createByCodecName(mediaCodecInfo.getName());
            }
            catch (Exception ex) {
                CrashReporter.logException(ex);
                state = Error;
                errorCode = 2; // Error Code
                return;
            }

            // The codec is started before the muxer exists. Its first outputs are only handled in
            // encodeFrame, after the muxer is created.
            videoEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            videoEncoder.start();

            // Output path

            String output = pOutputFile.getPath();
            outputPath = output;

            // Setup audio recording
            if (audioEnabled) {
                // On success this also sets sampleRate and channelCount, which the AAC format
                // below needs.
                audioRecord = createAudioRecord();

                if (audioRecord == null) {
                    audioEnabled = false;
                }
                else {
                    try {
                        audioEncoder = MediaCodec.createEncoderByType("audio/mp4a-latm");
                        audioBufferInfo = new MediaCodec.BufferInfo();

                        format = MediaFormat.createAudioFormat("audio/mp4a-latm", sampleRate, channelCount);
                        // 8192 * 4 = 32768 bits per second for the AAC stream.
                        format.setInteger(MediaFormat.KEY_BIT_RATE, 8192 * 4);
                        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 0);
                        audioEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                        audioEncoder.start();
                    }
                    catch (Exception ex) {
                        CrashReporter.logException(ex);
                        audioEnabled = false;
                    }
                }
            }

            startTimeNanos = System.nanoTime();

            try {
                // Create and configure muxer
                orientation = pOrientation;
                // createMuxer logs and swallows its own exceptions, so a failed creation is
                // detected by the null check rather than the catch below.
                createMuxer();
                if (muxer == null) {
                    state = Error;
                    errorCode = 3; // Error Code
                    return;
                }
            }
            catch (Exception ex) {
                throw new RuntimeException("CustomCameraView.vefb.prepare MediaMuxer creation failed", ex);
            }

            // Track indexes and muxerStarted are reset before state becomes Encoding. This way,
            // encodeFrame and the audio thread never see Encoding with stale values from a
            // previous recording.
            videoTrackIndex = -1;
            audioTrackIndex = -1;
            muxerStarted = false;
            state = Encoding;

            videoFrameCount = 0;
            audioFrameCount = 0;
        }
    }

    /**
     * Needs outputPath and orientation set first. The muxer is only created here; tracks are added
     * and it is started later from the encoding paths.
     */
    public void createMuxer() {
        try {
            muxer = new MediaMuxer(outputPath.toString(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            muxer.setOrientationHint(orientation);
            muxerStarted = false;
        }
        catch (Exception ex) {
            CrashReporter.logException(ex);
        }
    }

    /**
     * Blocks the caller until the codec takes the frame and returns at least one output status. bb
     * must hold a full frame in colorFormat layout, since the queued length is bb.capacity(). For
     * 1280x720 YUV 4:2:0 that is 1280 * 720 * 3 / 2 = 1382400 bytes.
     */
    public void encodeFrame(ByteBuffer bb, long presentationTimeUs, int bufferIndex) {
        if (!isEncoding()) {
            return;
        }

        final long startChk = System.currentTimeMillis();

        ByteBuffer[] inputBuffers = videoEncoder.getInputBuffers();
        ByteBuffer[] outputBuffers = videoEncoder.getOutputBuffers();

        // A timeout of -1 waits without limit for a free input buffer.
        int inputBufferIndex = videoEncoder.dequeueInputBuffer(-1);
        if (inputBufferIndex >= 0) {
            ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
            inputBuffer.clear();
            // put copies from bb's current position, so bb should be at position 0 with its limit
            // at capacity to match the queued length.
            inputBuffer.put(bb);

            videoEncoder.queueInputBuffer(inputBufferIndex, 0, bb.capacity(), presentationTimeUs, 0);
        }

        // The first output wait is unbounded. Later waits last 10000 microseconds, and the loop
        // goes on only while they return a buffer index, so negative statuses from those waits end
        // the loop.
        int encoderStatus = videoEncoder.dequeueOutputBuffer(videoBufferInfo, -1);

        do {
            switch (encoderStatus) {
                case MediaCodec.INFO_TRY_AGAIN_LATER:
                    break;
                case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                    outputBuffers = videoEncoder.getOutputBuffers();
                    break;
                // The format is not read here. The video track is added lazily from the first data
                // buffer through updateVideoFormat.
                case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                    if (muxerStarted) {
                        throw new RuntimeException("format changed twice");
                    }
                    break;
                default:
                    if (encoderStatus >= 0) {
                        ByteBuffer outputBuffer = outputBuffers[encoderStatus];
                        if (outputBuffer == null) {
                            throw new RuntimeException("CustomCameraView.vefb.encodeFrame encoderOutputBuffer " + encoderStatus + " was null");
                        }

                        // Codec config buffers are zeroed so they are released without being
                        // written. The muxer gets that data from the track format.
                        if ((videoBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                            videoBufferInfo.size = 0;
                        }

                        if (videoBufferInfo.size != 0) {
                            // MediaMuxer must have every track added before start. On the first
                            // real sample the video track is added once, then the muxer is started
                            // directly, or via the audio thread when audio is on.
                            if (!muxerStarted) {
                                if (videoTrackIndex == -1) {
                                    if (videoOutputFormat == null) {
                                        updateVideoFormat(encoderStatus);
                                    }
                                    videoTrackIndex = muxer.addTrack(videoOutputFormat);
                                }
                                if (audioEnabled) {
                                    startAudioRecording();
                                    // Can return because state left Encoding with the muxer not
                                    // started. The write below then fails and lands in the catch.
                                    waitForAudioTrack();
                                }
                                else {
                                    startMuxer();
                                }
                            }

                            // Limits the buffer to the valid bytes that BufferInfo describes.
                            outputBuffer.position(videoBufferInfo.offset);
                            outputBuffer.limit(videoBufferInfo.offset + videoBufferInfo.size);

                            // Stamps the sample with this call's presentationTimeUs rather than
                            // the codec's own value.
                            videoBufferInfo.presentationTimeUs = presentationTimeUs;

                            try {
                                muxer.writeSampleData(videoTrackIndex, outputBuffer, videoBufferInfo);
                                videoFrameCount++;
                            }
                            catch (IllegalStateException ex) {
                                CrashReporter.logException(new MuxerIllegalStateException("encodeFrame - writeSampleDate " +
                                        "mMuxerStarted[" + muxerStarted + "] " +
                                        "videoTrack[" + videoTrackIndex + "] " +
                                        "audioTrack[" + audioTrackIndex + "] " +
                                        "mMuxer[" + muxer + "] " +
                                        "vCodec[" + videoOutputFormat + "] " +
                                        "aCodec[" + audioOutputFormat + "]", ex));
                            }
                        }

                        // Every dequeued index goes back to the codec, including config and empty
                        // buffers, or the codec runs out of output buffers.
                        videoEncoder.releaseOutputBuffer(encoderStatus, false);
                    }
                    break;
            }

            encoderStatus = videoEncoder.dequeueOutputBuffer(videoBufferInfo, 10000);
        } while (encoderStatus >= 0);

        encodeTimeMs += System.currentTimeMillis() - startChk;
    }

    /**
     * On Lollipop and later the format is read for the given buffer index. Older releases only
     * offer the codec-wide output format.
     */
    private void updateVideoFormat(int encoderStatus) {
        if (DeviceUtils.isLollipopOrLater()) {
            videoOutputFormat = videoEncoder.getOutputFormat(encoderStatus);
        }
        else {
            videoOutputFormat = videoEncoder.getOutputFormat();
        }
    }

    /**
     * Runs on the encoding thread. It returns after the audio thread has called
     * onAudioFormatChanged, or once the state leaves Encoding. Interrupts are logged and the wait
     * goes on.
     */
    private void waitForAudioTrack() {
        // Block until the audio track is added and the muxer has started
        if (!muxerStarted || audioTrackIndex < 0) {
            // The outer if holds the same test, so a muxer that has already started returns
            // without sleeping. Otherwise the test is rechecked every 10 ms.
            while ((!muxerStarted || audioTrackIndex < 0) && isEncoding()) {
                try {
                    Thread.sleep(10);
                }
                catch (Exception ex) {
                    CrashReporter.logException(new WaitMuxerToStartException("audioTrackIdx[" + audioTrackIndex + "] username[" + SessionManager.getInstance().getUsername() + "]", ex));
                }
            }
        }
    }

    /**
     * Sets Finishing first, so the encode and record loops stop and startMuxer refuses to start.
     * Video and audio teardown run in parallel, and the muxer is stopped only after both finish or
     * 15 seconds pass.
     */
    @SuppressLint("NewApi")
    public synchronized void stopRecording() {
        state = Finishing;
        TimingTracker tracker = new TimingTracker();

        ExecutorService executor = Executors.newFixedThreadPool(2);
        // Read once before the tasks run, because the audio task nulls audioEncoder in its
        // finally. Both tasks thus agree on who releases the AudioRecord.
        final boolean releaseAudioRecordHere = audioEncoder == null;

        executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    if (videoEncoder != null) {
                        // A failure sets Error and is rethrown. Inside an executor task, the
                        // rethrow only ends up in the discarded Future, so the log is the visible
                        // trace.
                        videoEncoder.flush();
                        videoEncoder.stop();
                    }
                } catch (Throwable err) {
                    CrashReporter.logException(err);
                    state = Error;
                    throw err;
                } finally {
                    try {
                        if (videoEncoder != null) {
                            videoEncoder.release();
                            videoEncoder = null;
                        }
                    } catch (Exception ex) {
                        CrashReporter.logException(ex);
                    }
                    // also release audio when no audio task runs
                    try {
                        if (releaseAudioRecordHere && audioRecord != null) {
                            audioRecord.release();
                            audioRecord = null;
                        }
                    } catch (Exception ex) {
                        CrashReporter.logException(ex);
                    }
                }
            }
        });

        if (audioEncoder != null) {
            executor.submit(() -> {
                try {
                    // Joins the audio thread first, so no encodeAudio call touches the codec while
                    // it is flushed and stopped.
                    stopAudioRecording();
                    if (audioEncoder != null) {
                        audioEncoder.flush();
                        audioEncoder.stop();
                    }
                } catch (Throwable err) {
                    CrashReporter.logException(err);
                    state = Error;
                    throw err;
                } finally {
                    try {
                        if (audioEncoder != null) {
                            audioEncoder.release();
                            audioEncoder = null;
                            audioTrackIndex = -1;
                        }
                    }  catch (Exception ex) {
                        CrashReporter.logException(ex);
                    }
                    try {
                        if (audioRecord != null) {
                            audioRecord.release();
                            audioRecord = null;
                        }
                    } catch (Exception ex) {
                        CrashReporter.logException(ex);
                    }
                }
            });
        }

        tracker.add("submit");

        try {
            executor.shutdown();
            // The result of the wait is ignored. After 15 seconds the muxer is stopped even if a
            // teardown task is still running.
            executor.awaitTermination(15, TimeUnit.SECONDS);
            tracker.add("shutdown");
        } catch (Throwable th) {
            CrashReporter.logException(th);
        }

        if (muxer != null) {
            try {
                // The muxer is stopped only when it was started and at least one sample was
                // written. Otherwise it is only released.
                if (muxerStarted && (videoFrameCount > 0 || audioFrameCount > 0)) {
                    muxer.stop();
                    tracker.add("muxerStop");
                }
            }
            catch (Throwable muxerException) {
                CrashReporter.logException(muxerException);
                state = Error;
            } finally {
                // Release and reset run whether or not stop failed, so the next prepareEncoders
                // creates a fresh muxer.
                try {
                    tracker.add("muxerRelease");
                    if (muxer != null) {
                        muxer.release();
                    }
                    muxer = null;
                    muxerStarted = false;
                } catch (Exception ex) {
                    CrashReporter.logException(ex);
                }
            }
        }

        // Clears per-recording counters and formats. Track indexes are reset in prepareEncoders.
        encodeTimeMs = 0;
        videoFrameCount = 0;
        audioFrameCount = 0;
        audioOutputFormat = null;
        videoOutputFormat = null;
    }

    /**
     * Does nothing when audio is disabled. Otherwise it clears the loop flag, interrupts and waits
     * for the audio thread to leave recordAudio, then stops the AudioRecord if it is still
     * recording.
     */
    public void stopAudioRecording() {
        if (audioEnabled) {
            audioRecording = false;

            if (audioThread != null) {
                audioThread.interrupt();

                try {
                    audioThread.join();
                }
                catch (InterruptedException e) {
                    CrashReporter.logException(e);
                }

                audioThread = null;
            }
            if (audioRecord != null && audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                audioRecord.stop();
            }
        }
    }

    /**
     * For a codec listing Planar then SemiPlanar, Planar is collected and SemiPlanar is returned
     * because it is preferred. For a codec listing only Planar, Planar is returned. With no
     * accepted layout the result is 0.
     */
    private static int selectColorFormat(MediaCodecInfo codecInfo, String mimeType) {
        MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(mimeType);

        ArrayList<Integer> foundFormats = new ArrayList<>();

        for (int i = 0; i < capabilities.colorFormats.length; i++) {
            int colorFormat = capabilities.colorFormats[i];

            if (isSupportedColorFormat(colorFormat)) {
                foundFormats.add(colorFormat);

                if (supportedColorFormats.contains(colorFormat)) {
                    return colorFormat;
                }
            }
        }

        if (foundFormats.size() > 0) {
            return foundFormats.get(0);
        }
        else {
            return 0;
        }
    }

    /**
     * Accepts the planar and semi-planar YUV 4:2:0 layouts, including the packed and TI variants.
     */
    private static boolean isSupportedColorFormat(int colorFormat) {
        switch (colorFormat) {
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar:
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar:
            case MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar:
                return true;
            default:
                return false;
        }
    }

    /**
     * Returns the first encoder in MediaCodecList order whose types match mimeType ignoring case,
     * or null. Later matches do not replace it.
     */
    private static MediaCodecInfo selectEncoder(String mimeType) {// uygun MediaCodec'ı bulalım

        MediaCodecInfo result = null;

        int numCodecs = MediaCodecList.getCodecCount();

        for (int i = 0; i < numCodecs; ++i) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);

            if (codecInfo.isEncoder()) {
                String[] types = codecInfo.getSupportedTypes();

                for (int j = 0; j < types.length; ++j) {
                    if (types[j].equalsIgnoreCase(mimeType)) {
                        if (result == null) {
                            result = codecInfo;
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Tries 44100, 22050, 16000 and 11025 Hz stereo 16-bit microphone input, each with twice the
     * minimum buffer. The first one that initializes is kept; for example, a minimum of 3000 bytes
     * gives a 6000-byte buffer and 4096-byte reads. Failed attempts are released.
     */
    public AudioRecord createAudioRecord() {
        int[] sampleRates = { 44100, 22050, 16000, 11025 };
        for (int rate : sampleRates) { // sample rate
            int minBufferSize = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_CONFIGURATION_STEREO, AudioFormat.ENCODING_PCM_16BIT) * 2;
            AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, rate, AudioFormat.CHANNEL_CONFIGURATION_STEREO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize);

            if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                this.sampleRate = rate;
                this.audioFormat = AudioFormat.ENCODING_PCM_16BIT;
                this.channelCount = 2;
                this.audioRecord = audioRecord;
                audioBuffer = new byte[Math.min(4096, minBufferSize)];
                return audioRecord;
            }
            audioRecord.release();
        }

        // After every rate fails, this returns the audioRecord field rather than a new instance.
        return audioRecord;
    }

    /**
     * Runs on the audio thread. It stops when audioRecording is cleared, the thread is
     * interrupted, state leaves Encoding, or a read returns no bytes or an error code.
     */
    private void recordAudio() {
        if (!isEncoding()) {
            return;
        }
        while (audioRecording && audioRecord != null && !Thread.interrupted() && isEncoding()) {// recording loop
            int bytesRead = audioRecord.read(audioBuffer, 0, audioBuffer.length);

            if (bytesRead > 0) {
                // Copies only the bytes read, so encodeAudio gets an exact-length chunk.
                byte[] data = new byte[bytesRead];
                System.arraycopy(audioBuffer, 0, data, 0, bytesRead);
                encodeAudio(data);
            } else {
                Logger.log("audio ignore, no data to read.");
                break;
            }
        }
    }

    /**
     * Waits up to 10000 microseconds for an input buffer, and drops the chunk if none frees up.
     * Each chunk is stamped with the clock at queue time, then ready outputs are drained.
     */
    private void encodeAudio(byte[] node) {
        if (!isEncoding()) {
            return;
        }

        ByteBuffer[] inputBuffers = audioEncoder.getInputBuffers();
        ByteBuffer[] outputBuffers = audioEncoder.getOutputBuffers();
        int inputBufferId = audioEncoder.dequeueInputBuffer(10000);

        if (inputBufferId >= 0) {
            ByteBuffer inputBuffer = inputBuffers[inputBufferId];
            inputBuffer.clear();
            inputBuffer.put(node, 0, node.length);
            audioEncoder.queueInputBuffer(inputBufferId, 0, node.length, getAudioTimestampUs(), 0);
        }

        int encoderStatus = audioEncoder.dequeueOutputBuffer(audioBufferInfo, 10000);

        do {
            switch (encoderStatus) {
                case android.media.MediaCodec.INFO_TRY_AGAIN_LATER:
                    break;
                case android.media.MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                    break;
                case android.media.MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                    outputBuffers = audioEncoder.getOutputBuffers();
                    break;
                default:

                    if (encoderStatus >= 0) {
                        // Config data is skipped as on the video side, and the muxer takes it from
                        // the track format.
                        if ((audioBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                            audioBufferInfo.size = 0;
                        }

                        if (audioBufferInfo.size != 0) {
                            // The audio thread only starts after the video track is added, so this
                            // second addTrack always follows the video one.
                            if (audioTrackIndex == -1 && !muxerStarted) {
                                onAudioFormatChanged(encoderStatus, false);
                            }

                            ByteBuffer encoderOutputBuffer = outputBuffers[encoderStatus];

                            if (encoderOutputBuffer == null) {
                                throw new RuntimeException("CustomCameraView.vefb.onGetPcmFrame encoderOutputBuffer " + encoderOutputBuffer + " was null");
                            }

                            writeAudioSample(encoderOutputBuffer, audioBufferInfo);
                        }

                        audioEncoder.releaseOutputBuffer(encoderStatus, false);
                    }

                    break;
            }

            encoderStatus = audioEncoder.dequeueOutputBuffer(audioBufferInfo, 10000);
        } while (encoderStatus >= 0);
    }

    /**
     * Runs on the audio thread. Adding the track and starting the muxer here is what releases
     * waitForAudioTrack on the encoding thread. useFormat true forces the codec-wide format.
     */
    public void onAudioFormatChanged(int encoderStatus, boolean useFormat) {
        MediaFormat newFormat;
        if (useFormat || !DeviceUtils.isLollipopOrLater()) {
            newFormat = audioEncoder.getOutputFormat();
        }
        else {
            newFormat = audioEncoder.getOutputFormat(encoderStatus);
        }
        audioOutputFormat = newFormat;
        audioTrackIndex = muxer.addTrack(audioOutputFormat);
        startMuxer();
    }

    /**
     * Sets the flag before start, and never starts once stopRecording has set Finishing.
     */
    private void startMuxer() {
        if (!muxerStarted && state != Finishing) {
            muxerStarted = true;
            muxer.start();
        }
    }

    /**
     * Restamps each sample at write time. lastAudioTimestamp moves only after a successful write.
     */
    private void writeAudioSample(ByteBuffer encodedData, MediaCodec.BufferInfo bufferInfo) {
        try {
            bufferInfo.presentationTimeUs = getAudioTimestampUs();
            muxer.writeSampleData(audioTrackIndex, encodedData, bufferInfo);
            audioFrameCount++;
            lastAudioTimestamp = bufferInfo.presentationTimeUs;
        } catch (Exception ex) {
            CrashReporter.logException(ex);
        }
    }

    /**
     * Starts at most once per recording, since audioThread is cleared only by stopAudioRecording.
     * The thread exits at once if state already left Encoding.
     */
    private void startAudioRecording() {
        if (!audioRecording && audioThread == null) {
            audioRecord.startRecording();
            audioRecording = true;
            audioThread = new Thread(() -> {
                if (!isEncoding()) {
                    return;
                }
                Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
                recordAudio();
            });
            audioThread.start();
        }
    }

    /**
     * Clamps to the last returned value, so results never go backwards. With a last value of 1000
     * and a clock of 990, it returns 1000 and stores it.
     */
    public long getVideoTimestampUs() {
        long timestampUs = System.nanoTime() / 1000;
        if (timestampUs < lastVideoTimestamp) {
            timestampUs += lastVideoTimestamp - timestampUs;
        }
        lastVideoTimestamp = timestampUs;
        return timestampUs;
    }

    /**
     * Clamps like the video clock but does not store the result. writeAudioSample updates
     * lastAudioTimestamp after writing.
     */
    public long getAudioTimestampUs() {
        long timestampUs = (System.nanoTime() / 1000);
        if (timestampUs < lastAudioTimestamp) {
            timestampUs += (lastAudioTimestamp - timestampUs);
        }

        return timestampUs;
    }

    /**
     * Writes video with the codec's own timestamps and adds the track on the format change. With
     * endOfStream it signals end of input, which applies to Surface input, and loops until the
     * end-of-stream flag. Without it, it returns at the first empty wait.
     */
    public void drainEncoder(boolean endOfStream) {
        if (endOfStream) {
            videoEncoder.signalEndOfInputStream();
        }

        ByteBuffer[] encoderOutputBuffers = videoEncoder.getOutputBuffers();

        while (true) {
            int encoderStatus = videoEncoder.dequeueOutputBuffer(videoBufferInfo, 10000);

            if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream) {
                    break; // out of while
                }
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                encoderOutputBuffers = videoEncoder.getOutputBuffers();
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                if (muxerStarted) {
                    throw new RuntimeException("CustomCameraView.vefb.drainEncoder format changed twice");
                }

                MediaFormat newFormat = videoEncoder.getOutputFormat();
                Log.d(TAG, "CustomCameraView.vefb.drainEncoder output format changed: " + newFormat);

                videoTrackIndex = muxer.addTrack(newFormat);
                startMuxer();
            } else if (encoderStatus < 0) {
                Log.w(TAG, "CustomCameraView.vefb.drainEncoder unexpected result from encoder.dequeueOutputBuffer: " + encoderStatus);
                // let's ignore it
            } else {
                // Unlike encodeFrame, data arriving before the muxer has started throws here
                // instead of starting it.
                ByteBuffer encodedData = encoderOutputBuffers[encoderStatus];

                if (encodedData == null) {
                    throw new RuntimeException("CustomCameraView.vefb.drainEncoder encoderOutputBuffer " + encoderStatus + " was null");
                }

                if ((videoBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // The codec config data was pulled out and fed to the muxer when we got
                    // the INFO_OUTPUT_FORMAT_CHANGED status. Ignore it.
                    videoBufferInfo.size = 0;
                }

                if (videoBufferInfo.size != 0) {
                    if (!muxerStarted) {
                        throw new RuntimeException("CustomCameraView.vefb.drainEncoder muxer hasn't started");
                    }

                    // adjust the ByteBuffer values to match BufferInfo

                    encodedData.position(videoBufferInfo.offset);
                    encodedData.limit(videoBufferInfo.offset + videoBufferInfo.size);

                    muxer.writeSampleData(videoTrackIndex, encodedData, videoBufferInfo);
                }

                videoEncoder.releaseOutputBuffer(encoderStatus, false);

                if ((videoBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    if (!endOfStream) {
                        Log.w(TAG, "CustomCameraView.vefb.drainEncoder reached end of stream unexpectedly");
                    }
                    break;      // out of while
                }
            }
        }
    }

    public boolean isEncoding() {
        return state == Encoding;
    }

    public boolean isError() {
        return state == Error;
    }

    public void releaseResources() {

    }

    /**
     * The camera data is converted synchronously, then scaled on the executor. The Future yields
     * the output buffer for the caller to release. It returns null, with any acquired buffers
     * released, when preparation or submission throws.
     */
    public Future<ByteBuffer> submitFrame(final byte[] data, final int blacked, CustomCameraView cameraView, ExecutorService executor, final int bufferIndex) {
        boolean callbackAdded = false;
        ByteBuffer acquiredTemp = null;
        ByteBuffer acquiredDst = null;

        try {
            final ByteBuffer tempBuffer = acquiredTemp = bufferSource.acquireOutputBuffer(null, settings);
            final ByteBuffer dstBuffer = acquiredDst = bufferSource.acquireInputBuffer(null, settings);

            settings.convertFrame(data, dstBuffer, tempBuffer);
            // The camera buffer goes back as soon as conversion has read it. The flag keeps the
            // finally from returning it twice.
            cameraView.addCallbackBuffer(data);
            callbackAdded = true;

            return executor.submit(() -> {
                // Defaults to the output buffer, so the caller still gets and can release it if
                // scaling throws.
                ByteBuffer ret = tempBuffer;
                try {
                    // A positive value lowers the worker below the default priority of 0.
                    Process.setThreadPriority(8);
                    ret = settings.convertScaled(dstBuffer, filterData, tempBuffer);
                }
                catch (Exception ex) {
                    CrashReporter.logException(ex);
                }
                finally {
                    bufferSource.releaseBuffer(dstBuffer);
                }

                return ret;
            });
        }
        catch (Exception ex) {
            CrashReporter.logException(ex);
            // Releases only what was acquired. If submit itself threw, both buffers come back
            // here.
            if (acquiredDst != null) {
                bufferSource.releaseBuffer(acquiredDst);
            }
            if (acquiredTemp != null) {
                bufferSource.releaseBuffer(acquiredTemp);
            }
        }
        finally {
            // Hand the frame buffer back to the camera if that did not happen yet
            if (!callbackAdded) {
                cameraView.addCallbackBuffer(data);
            }
        }

        return null;
    }
}
