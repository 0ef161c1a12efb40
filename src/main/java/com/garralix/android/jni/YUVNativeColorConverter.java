/*
 * Declares static native routines that convert and crop camera frames in NV21 and YV12 layouts,
 * writing into caller-supplied buffers. The native library is loaded once, when the class
 * initializes. If the library cannot be loaded, that first use throws UnsatisfiedLinkError.
 */
package com.garralix.android.jni;

import java.nio.ByteBuffer;

/**
 * 	A helper JNI class for converting NV21 and YV12 camera frames between pixel formats.
 */
public class YUVNativeColorConverter {
	
	static {
		// Runs before any of the native methods below can be called.
		System.loadLibrary("craft-library");
	}

	public static final native void YV12toYUV420PackedSemiPlanar(
		final byte[] input, final ByteBuffer output, final int width, final int height);
	
	public static final native void NV21ConvertCrop(boolean fixCoordSwap, byte[] input, final int width, final int height, final ByteBuffer output,
                                                    int x, int y, int outputWidth, int outputHeight, boolean useNEON);

	public static final native void NV21ConvertScaleAndConvert(boolean fixCoordSwap, final ByteBuffer input, final int inputWidth, final int inputHeight,
                                                               final byte[] output, final ByteBuffer outBuffer, final int outputWidth, final int outputHeight, boolean useNEON, int type);
	
}
