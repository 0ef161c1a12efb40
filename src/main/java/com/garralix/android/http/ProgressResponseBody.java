/*
 * Wraps a response body so that reading it reports download progress. source builds, once, a
 * buffered source over a ForwardingSource. That source adds up each read's byte count and gives
 * the callback the total, plus a percent when the length is known.
 */
package com.garralix.android.http;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

public final class ProgressResponseBody extends ResponseBody {

    private final ResponseBody responseBody;
    private final ProgressCallback listener;
    /**
     * Created on the first source call and then reused, so all readers share one buffer and one
     * running count.
     */
    private BufferedSource bufferedSource;

    public ProgressResponseBody(ResponseBody responseBody, ProgressCallback listener) {
        this.responseBody = responseBody;
        this.listener = listener;
    }

    @Override
    public MediaType contentType() {
        return responseBody.contentType();
    }

    @Override
    public long contentLength() {
        return responseBody.contentLength();
    }

    @Override
    public BufferedSource source() {
        if (bufferedSource == null) {
            bufferedSource = Okio.buffer(wrapSource(responseBody.source()));
        }
        return bufferedSource;
    }

    private Source wrapSource(Source source) {
        return new ForwardingSource(source) {
            long totalBytesRead = 0L;
            @Override
            public long read(Buffer sink, long byteCount) throws IOException {
                long bytesRead = super.read(sink, byteCount);
                // The -1 returned at end of stream adds nothing, yet that final read still reports
                // the total.
                totalBytesRead += bytesRead != -1 ? bytesRead : 0;
                if(listener != null) {
                    listener.onProgress(totalBytesRead, responseBody.contentLength());
                    // A length of -1 (unknown) or 0 still gets byte counts but no percent.
                    if (responseBody.contentLength() > 0) {
                        // For example, 300 of 1200 bytes gives 30000 / 1200 = 25; integer division
                        // truncates before rounding.
                        int percent = Math.round(totalBytesRead * 100 / responseBody.contentLength());
                        listener.onPercent(percent);
                    }
                }
                return bytesRead;
            }
        };
    }
}
