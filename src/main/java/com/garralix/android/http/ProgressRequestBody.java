/*
 * Wraps a request body so that writing it reports upload progress. writeTo routes the output
 * through a ProgressSink, which passes each chunk on and then gives the listener the running byte
 * count. When the length is known, the sink also gives a percent. Content type and length come
 * from the wrapped body.
 */
package com.garralix.android.http;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;
import okio.Sink;

public class ProgressRequestBody extends RequestBody {
    protected RequestBody requestBody;
    protected ProgressSink sink;

    public ProgressRequestBody(RequestBody requestBody, ProgressListener listener) {
        this.requestBody = requestBody;
        this.listener = listener;
    }

    protected ProgressListener listener;

    protected final class ProgressSink extends ForwardingSink {
        /**
         * Counts from zero on each writeTo, because a new sink is made every time.
         */
        private long bytesWritten = 0;

        public ProgressSink(Sink delegate) {
            super(delegate);
        }

        @Override
        public void write(Buffer source, long byteCount) throws IOException {
            // Progress is counted only after the delegate has accepted the bytes.
            super.write(source, byteCount);
            bytesWritten += byteCount;
            if (listener != null) {
                long total = contentLength();
                listener.onProgress(bytesWritten, total);
                // contentLength is -1 when the length is unknown; this check also avoids dividing
                // by zero.
                if (total > 0) {
                    // Integer division truncates before rounding, so 1023 of 2048 bytes gives
                    // 102300 / 2048 = 49.
                    listener.onPercent(Math.round(bytesWritten * 100 / total));
                }
            }
        }
    }

    @Override
    public MediaType contentType() {
        return requestBody.contentType();
    }

    @Override
    public long contentLength() throws IOException {
        return requestBody.contentLength();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        this.sink = new ProgressSink(sink);
        BufferedSink bufferedSink = Okio.buffer(this.sink);
        requestBody.writeTo(bufferedSink);
        // Flushing pushes the buffered tail through ProgressSink, so the last bytes are written
        // and reported.
        bufferedSink.flush();
    }
}
