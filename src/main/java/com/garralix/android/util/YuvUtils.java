package com.garralix.android.util;

import android.media.MediaCodecInfo;

public class YuvUtils {

	/**
	 * SemiPlanar  [YYYYYYYY][UV][UV]
	 * Swap Cr and Cb chroma bytes.
	 *
	 * @param yuv420sp raw data
	 * @param width    origin width
	 * @param height   origin height
	 */
	public static void swapChromaBytes(byte[] yuv420sp,
	                                   byte[] output,
	                                   int width,
	                                   int height) {
		//copy y
		System.arraycopy(yuv420sp, 0, output, 0, width * height);


		//copy uv
		final int frameSize = width * height;

		for (int i = frameSize; i < yuv420sp.length; i += 2) {
			output[i] = yuv420sp[i + 1];
			output[i + 1] = yuv420sp[i];
		}

	}

	/**
	 * Planar [YYYYYYYY][UU][VV] -> [YYYYYYYY][VV][UU]
	 *
	 * @param i420  raw data
	 * @param width origin width
	 * @param height origin height
	 */
	public static void rearrangeI420Planes(byte[] i420,
	                                       byte[] output,
	                                       int width,
	                                       int height) {
		//copy y
		for (int i = 0; i < width * height; i++) {
			output[i] = i420[i];
		}
		//copy v plane to the first chroma place
		for (int i = width * height; i < width * height + ((width / 2 * height / 2)); i++) {
			output[i] = i420[i + (width / 2 * height / 2)];
		}
		//copy u plane to the second chroma place
		for (int i = width * height + ((width / 2 * height / 2)); i < width * height + ((width / 2 * height / 2) * 2); i++) {
			output[i] = i420[i - (width / 2 * height / 2)];
		}
	}

	/**
	 * check semiPlanar format
	 */
	public static boolean isSemiPlanarFormat(int format) {
		switch (format) {
			case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:          // YUV420 semi-planar
			case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar:          // YUV420 packed semi-planar
			case MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar:  // TI YUV420 packed semi-planar
				return true;
		}
		return false;
	}

	/**
	 * check planar format
	 */
	public static boolean isPlanarFormat(int format) {
		switch (format) {
			case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:  // YUV420 planar
			case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar:  // YUV420 packed planar
				return true;
		}
		return false;
	}

}
