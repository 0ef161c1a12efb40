/*
 * Works out the frame geometry, buffer sizes and bit rate that turn camera preview frames into
 * encoder input, and converts each frame. create() reads the preview formats the camera supports,
 * picks the output size from the orientation, and builds an instance for NV21 or YV12. The
 * constructor derives the source, output and scaled sizes, buffer sizes and crop offsets from that
 * choice. convertFrame() and convertScaled() then choose a native or Java converter from
 * pixelFormat and the orientation field. setOrientation() must be called before converting, and
 * setQuality() before reading bitRate.
 */
package com.garralix.android.util;

import android.graphics.ImageFormat;
import android.hardware.Camera;

import com.garralix.android.common.AccessRoles;
import com.garralix.android.jni.YUVNativeColorConverter;
import com.garralix.android.util.UiHelper.Size;

import java.nio.ByteBuffer;

public class CameraFrameSpecs {

	/**
	 * Passed as the last argument of the native scale call; setQuality() makes it 3 for "high" and
	 * 1 for anything else.
	 */
	private int qualityLevel = 1;
	public int rotation;
	public Size sourceSize;
	public Size outputSize;
	public Size scaledSize;
	/**
	 * The constructor leaves this at 0; only setOrientation() changes it, and the converters hand
	 * this value, not rotation, to the YuvUtils format checks.
	 */
	public int orientation;
	public int pixelFormat;
	public int sourceBufferSize;
	public int outputBufferSize;
	public int scaledBufferSize;
	public int cropY;
	public int cropX;
	/**
	 * Equals the base value that setQuality() computes for a 640x480 scaled size.
	 */
	public int bitRate = 1638400;
	private String quality;
	boolean scaleNeeded;


	public CameraFrameSpecs(int width, int height, Size outputSize, int pixelFormat, int rotation) {
		this.sourceSize = new Size("src", width, height);
		this.outputSize = outputSize;
		// For quarter-turn rotations the target video width and height swap places.
		if (rotation == 90 || rotation == 270) {
			this.scaledSize = new Size(AccessRoles.videoHeight, AccessRoles.videoWidth);
		} else {
			this.scaledSize = new Size(AccessRoles.videoWidth, AccessRoles.videoHeight);
		}
		this.scaleNeeded = pixelFormat == ImageFormat.YV12 && (rotation == 0 || rotation == 180) &&
				width != scaledSize.width && height != scaledSize.height;
		this.rotation = rotation;
		this.pixelFormat = pixelFormat;
		// NV21 and YV12 both report 12 bits per pixel, so a 640x480 frame needs 640*480*1.5 =
		// 460800 bytes.
		sourceBufferSize = (int) (height * width * (ImageFormat.getBitsPerPixel(
				pixelFormat) / 8.0));
		outputBufferSize = (int) (this.outputSize.height * this.outputSize.width *
				(ImageFormat.getBitsPerPixel(pixelFormat) / 8.0));
		scaledBufferSize = (int) (scaledSize.height * scaledSize.width *
				(ImageFormat.getBitsPerPixel(pixelFormat) / 8.0));

		// Centres the crop horizontally: a 640 wide source cropped to 359 starts at (640-359)/2 =
		// 140; rows are never offset.
		if (rotation == 90 || rotation == 270) {
			cropX = (sourceSize.width - this.outputSize.width) / 2;
			cropY = 0;
		} else {
			cropX = 0;
			cropY = 0;
		}
	}

	public static CameraFrameSpecs create(Camera.Parameters previewParams,
			int framesWidth, int framesHeight,
	                                      int orientation) {
		// Only orientation 0, 180 or 360 keeps the frame size. Any other orientation crops to a 3:4
		// width, so a height of 480 gives a width of 359 after the int cast.
		boolean swapWH = !(orientation == 0 || orientation == 180 || orientation == 360);

		Size outputSize;
		if (swapWH) {
			outputSize = new Size("crop", (int) (framesHeight / 1.3333334f),
					framesHeight);
		} else {
			outputSize = new Size(framesWidth, framesHeight);
		}

		// detectFormats() returns YV12 support at index 0 and NV21 support at index 1.
		final boolean[] formats = detectFormats(previewParams);
		final boolean nv21 = formats[1];
		final boolean yv12 = formats[0];

		Size scaleSize = null;
		// The divisor uses integer division: a 720 high output with a scaled height of 240 divides
		// the width by 3.
		if (outputSize.height - AccessRoles.scaledVideoHeight >= 200) {
			int scaleWidth = outputSize.width /
					(outputSize.height / AccessRoles.scaledVideoHeight);
			scaleSize = new Size("scaleSize", scaleWidth, AccessRoles.scaledVideoHeight);
		}

		CameraFrameSpecs encoderSpecs;
		// When no crop is needed the format is NV21 whether or not the camera lists it.
		if (outputSize.width == framesWidth && outputSize.height == framesHeight) {
			encoderSpecs = new CameraFrameSpecs(framesWidth, framesHeight, outputSize,
					ImageFormat.NV21, orientation);
		} else if (nv21) {
			if (outputSize.height != framesHeight) {
				outputSize.height = framesHeight;
				outputSize.width = Math.round(framesHeight / 1.3333334f);
			}
			encoderSpecs = new CameraFrameSpecs(framesWidth, framesHeight, outputSize,
					ImageFormat.NV21, orientation);

		} else if (yv12) {
			encoderSpecs = new CameraFrameSpecs(framesWidth, framesHeight, outputSize,
					ImageFormat.YV12, orientation);
		} else {
			// Reached only when the output size differs from the frame size and the camera lists
			// neither NV21 nor YV12.
			throw new RuntimeException("Error creating EncoderSpecs - format or size not supported " +
					"srcWidth[" + framesWidth + "] srcHeight[" + framesHeight
					+ "] " + outputSize + scaleSize
					+ " orientation[" + orientation + "]");
		}
		return encoderSpecs;
	}

	public void setOrientation(int orientation) {
		this.orientation = orientation;
	}

	public int getPixelFormat() {
		return pixelFormat;
	}

	/**
	 * NV21 frames are cropped from sourceSize into output at the crop offsets, with the final flag
	 * choosing semi-planar output. YV12 frames are written into scaledOutput at scaledSize. Any
	 * other format is copied as-is.
	 */
	public void convertFrame(byte[] data, ByteBuffer output, ByteBuffer scaledOutput) {
		if (pixelFormat == ImageFormat.NV21) {
			if (YuvUtils.isPlanarFormat(orientation)) {
				YUVNativeColorConverter.NV21ConvertCrop(false, data, sourceSize.width,
						sourceSize.height, output, cropX, cropY, outputSize.width,
						outputSize.height, false);
			} else if (YuvUtils.isSemiPlanarFormat(orientation)) {
				YUVNativeColorConverter.NV21ConvertCrop(false, data, sourceSize.width,
						sourceSize.height, output, cropX, cropY, outputSize.width,
						outputSize.height, true);
			} else {
				// Needs an array-backed output buffer, because ByteBuffer.array() throws for
				// read-only or non-array buffers.
				YuvUtils.swapChromaBytes(data, output.array(), outputSize.width, outputSize.height);
			}
		} else if (pixelFormat == ImageFormat.YV12) {
			if (YuvUtils.isSemiPlanarFormat(orientation)) {
				YUVNativeColorConverter.YV12toYUV420PackedSemiPlanar(data, scaledOutput,
						scaledSize.width, scaledSize.height);
			} else if (YuvUtils.isPlanarFormat(orientation)) {
				YuvUtils.rearrangeI420Planes(data, scaledOutput.array(), scaledSize.width,
						scaledSize.height);
			} else {
				YuvUtils.rearrangeI420Planes(data, scaledOutput.array(), scaledSize.width,
						scaledSize.height);
			}
		} else {
			// Copies from the buffer's current position and advances it; it throws
			// BufferOverflowException if fewer than data.length bytes remain.
			output.put(data);
		}
	}

	/**
	 * Scales an already cropped outputSize frame down to scaledSize. Only NV21 is handled; for any
	 * other pixel format, output comes back untouched.
	 */
	public ByteBuffer convertScaled(ByteBuffer data, byte[] scaledOutput, ByteBuffer output) {
		if (pixelFormat == ImageFormat.NV21) {
			if (YuvUtils.isPlanarFormat(orientation)) {
				YUVNativeColorConverter.NV21ConvertScaleAndConvert(false, data, outputSize.width,
						outputSize.height, scaledOutput, output, scaledSize.width, scaledSize.height,
						false, qualityLevel);
			} else if (YuvUtils.isSemiPlanarFormat(orientation)) {
				YUVNativeColorConverter.NV21ConvertScaleAndConvert(false, data, outputSize.width,
						outputSize.height, scaledOutput, output, scaledSize.width, scaledSize.height,
						true, qualityLevel);
			} else {
				throw new RuntimeException("Can't process YUV format:" + orientation);
			}
		}
		return output;
	}

	/**
	 * Scanning stops at the first null entry, so formats listed after it are ignored.
	 */
	public static boolean[] detectFormats(Camera.Parameters parameters) {
		boolean yv12 = false;
		boolean nv21 = false;
		for (Integer format : parameters.getSupportedPreviewFormats()) {
			if (format == null) {
				break;
			}
			switch (format) {
				case ImageFormat.YV12:
					yv12 = true;
					break;
				case ImageFormat.NV21:
					nv21 = true;
					break;
			}
		}
		return new boolean[]{yv12, nv21};
	}

	public String getQuality() {
		return quality;
	}

	public void setQuality(String quality) {
		this.quality = quality;

		if ("high".equals(quality)) {
			qualityLevel = 3;
		} else {
			qualityLevel = 1;
		}

		// Integer arithmetic: for a 640x480 scaled size, 307200*3*8*30/135 = 1638400. "low" halves
		// that, while "high" and "hd" triple it, though only "high" also raises qualityLevel.
		bitRate = scaledSize.width * scaledSize.height *
				3 * 8 * 30 / 135;
		if ("low".equals(quality)) {
			bitRate = (int) (bitRate * 0.5);
		} else if ("high".equals(quality) ||
				"hd".equals(quality)) {
			bitRate *= 3;
		}

	}

}
