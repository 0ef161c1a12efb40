/*
 * Extends ExoPlayer's MediaCodec video renderer to remember when the last output buffer was
 * handled and at what presentation time. Each buffer the base class finishes with that was not
 * marked to skip updates two public fields callers can read.
 */
package com.garralix.android.util.media;

import android.content.Context;
import android.os.Handler;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.mediacodec.MediaCodecAdapter;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;
import com.google.android.exoplayer2.video.MediaCodecVideoRenderer;
import com.google.android.exoplayer2.video.VideoRendererEventListener;

import java.nio.ByteBuffer;

public class ExoVideoRenderer extends MediaCodecVideoRenderer {
    /**
     * Both are microseconds, elapsed-realtime and media time respectively, and stay 0 until the
     * first recorded buffer.
     */
    public long lastBufferTimeUs;
    public long lastPositionUs;

    /**
     * DRM is no longer a renderer argument in the served ExoPlayer, so there is none here.
     */
    public ExoVideoRenderer(Context context, MediaCodecSelector mediaCodecSelector, long allowedJoiningTimeMs, Handler eventHandler, VideoRendererEventListener eventListener, int maxDroppedFrameCountToNotify) {
        super(context, mediaCodecSelector, allowedJoiningTimeMs, eventHandler, eventListener, maxDroppedFrameCountToNotify);
    }

    @Override
    protected boolean processOutputBuffer(long positionUs, long elapsedRealtimeUs, MediaCodecAdapter codec, ByteBuffer buffer, int bufferIndex, int bufferFlags, int sampleCount, long bufferPresentationTimeUs, boolean shouldSkip, boolean isLastBuffer, Format format) throws ExoPlaybackException {
        // The timestamps are recorded only when the base call reports the buffer handled and it
        // was not marked to skip. A buffer held back for later rendering leaves them unchanged.
        boolean processed = super.processOutputBuffer(positionUs, elapsedRealtimeUs, codec, buffer, bufferIndex, bufferFlags, sampleCount, bufferPresentationTimeUs, shouldSkip, isLastBuffer, format);
        if(!shouldSkip && (processed)) {
            this.lastBufferTimeUs = elapsedRealtimeUs;
            this.lastPositionUs = bufferPresentationTimeUs;
        }

        return processed;
    }
}
