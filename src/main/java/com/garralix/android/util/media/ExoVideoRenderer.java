package com.garralix.android.util.media;

import android.content.Context;
import android.media.MediaCodec;
import android.os.Handler;

import java.nio.ByteBuffer;

/**
 * Video renderer that records timing of the last buffer it processed.
 */
public class ExoVideoRenderer extends com.google.android.exoplayer2.d.d {
    public long lastBufferTimeUs;
    public long lastPositionUs;

    public ExoVideoRenderer(Context context, com.google.android.exoplayer2.mediacodec.b_2 mediaCodecSelector, long allowedJoiningTimeMs, com.google.android.exoplayer2.drm.b_2<com.google.android.exoplayer2.drm.d> drmSessionManager, boolean playClearSamplesWithoutKeys, Handler eventHandler, com.google.android.exoplayer2.d.f eventListener, int maxDroppedFrameCountToNotify) {
        super(context, mediaCodecSelector, allowedJoiningTimeMs, drmSessionManager, playClearSamplesWithoutKeys, eventHandler, eventListener, maxDroppedFrameCountToNotify);
    }

    @Override
    protected boolean a(long positionUs, long elapsedRealtimeUs, MediaCodec codec, ByteBuffer buffer, int bufferIndex, int bufferFlags, long bufferPresentationTimeUs, boolean shouldSkip) {
        boolean processed = super.a(positionUs, elapsedRealtimeUs, codec, buffer, bufferIndex, bufferFlags, bufferPresentationTimeUs, shouldSkip);
        // Updated only for buffers the superclass reports as processed and that were not skipped.
        // lastBufferTimeUs is elapsedRealtimeUs at that call, and lastPositionUs is the buffer's
        // presentation time.
        if(!shouldSkip && (processed)) {
            this.lastBufferTimeUs = elapsedRealtimeUs;
            this.lastPositionUs = bufferPresentationTimeUs;
        }

        return processed;
    }
}
