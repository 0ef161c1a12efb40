/*
 * Allocates off-heap byte buffers set to the platform's native byte order, while the release
 * method does nothing.
 */
package com.garralix.android.util;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class DirectBuffers {

    public static ByteBuffer allocateNativeBuffer(int size) {
        ByteBuffer bb;
        bb = ByteBuffer.allocateDirect(size);
        return bb.order(ByteOrder.nativeOrder());
    }

    public static void releaseBuffer(Buffer byteBuffer) {
        // No-op.
    }

}
