/*
 * Copies one stream into another in chunks of a chosen size until end of input. Neither stream is
 * flushed or closed.
 */
package com.garralix.android.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtils {
    /**
     * bufferSize must be positive. A zero-length buffer reads 0 bytes each time and never reaches
     * -1.
     */
    public static void copyStream(InputStream src, OutputStream dst, int bufferSize) throws IOException {
        byte[] buffer = new byte[bufferSize];

        while (true) {
            int read = src.read(buffer);

            if (read == -1) {
                break;
            }
            else {
                dst.write(buffer, 0, read);
            }
        }
    }
}
