/*
 * Decodes and resizes bitmaps for display: from base64 text or JSON, from image files fitted
 * toward a target box, and from JPEG bytes center-cropped to a target aspect. The file and byte
 * paths both decode twice. The first pass uses inJustDecodeBounds to read the size and choose an
 * inSampleSize, and the second decodes the pixels. Both paths turn the EXIF orientation into a
 * rotation applied with a Matrix. decodeFittedBytes reads orientation and frame size through
 * readImageInfo; it rotates and crops rotated images with cropToSize and decodes only the needed
 * region of unrotated ones. The only shared state is a static map from base64 text to bitmaps.
 */
package com.garralix.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.drew.imaging.ImageMetadataReader;
import com.drew.imaging.ImageProcessingException;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.MetadataException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class BitmapUtils {

	/**
	 * Bitmaps keyed by their base64 text, consulted by decodeBase64 before decoding; 50 is an
	 * initial capacity, not a size limit, and the static map is shared by every caller.
	 */
	private static Map<String,Bitmap> cache = new LinkedHashMap<String,Bitmap>(50);

	public static Bitmap decodeFromJson(JSONObject jsonObject) {
		// optString yields an empty string when the "b64" key is absent, which the check below
		// turns into a null result without touching the decoder.
		String base64 = jsonObject.optString("b64");
		Bitmap b;
		if(!TextUtils.isEmpty(base64)) {
			b = decodeBase64(base64);
		} else {
			b = null;
		}
		return b;
	}

	public static Bitmap decodeBase64(String base64) {
		Bitmap b = null;
		if(base64 == null) {
			b = null;
		} else {
			// A string already present as a key returns its stored bitmap, skipping both base64
			// and image decoding.
			b = cache.get(base64);
			if(b == null) {
				// Malformed base64 makes Base64.decode throw IllegalArgumentException, while valid
				// base64 that is not an image makes decodeByteArray return null, which is returned
				// as is.
				byte[] decodedString = Base64.decode(base64.getBytes(), Base64.NO_WRAP);
				System.currentTimeMillis();
				b = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
			}
		}
		return b;
	}

	public static Bitmap loadScaledFile(Context context, File file,
			int targetWidth, int targetHeight) throws FileNotFoundException,
			IOException {
		return loadScaledFileWithConfig(context, file, targetWidth,
				targetHeight, Bitmap.Config.ARGB_8888);
	}

	public static Bitmap loadScaledFileWithConfig(Context context, File file,
			int targetWidth, int targetHeight, Bitmap.Config inPreferredConfig)
			throws FileNotFoundException, IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inDither = false;
		// The first pass only fills outWidth and outHeight without allocating pixels; a second
		// stream is opened for the pixel pass because this one has already been read.
		options.inJustDecodeBounds = true;
		System.currentTimeMillis();
		FileInputStream boundsStream = new FileInputStream(file);
		try {
			BitmapFactory.decodeStream(boundsStream, null, options);
		} finally {
			boundsStream.close();
		}
		// Zero targets become 1 so the divisions below cannot divide by zero.
		if (targetWidth == 0) {
			targetWidth = 1;
		}
		if (targetHeight == 0) {
			targetHeight = 1;
		}
		int widthFactor = options.outWidth / targetWidth;
		int heightFactor = options.outHeight / targetHeight;
		// Example: a 4000x3000 file with a 1000x1000 target gives factors 4 and 3, so inSampleSize
		// is 3, the smaller, keeping the decode at least as large as the target before the final
		// scaling; a file smaller than the target gives 0, decoded at full size.
		int scaleFactorPow2 = Math.min(widthFactor, heightFactor);

		options.inJustDecodeBounds = false;
		options.inSampleSize = scaleFactorPow2;
		options.inScaled = false;
		options.inDither = false;
		options.inPreferredConfig = inPreferredConfig;
		System.currentTimeMillis();
		Bitmap bitmap;
		FileInputStream pixelStream = new FileInputStream(file);
		try {
			bitmap = BitmapFactory.decodeStream(pixelStream, null, options);
		} finally {
			pixelStream.close();
		}
		// Orientation is read from the file's EXIF data by path, with 0 when the tag is missing,
		// which the switch treats like normal.
		ExifInterface exif = new ExifInterface(file.getAbsolutePath());
		int orientation = exif
				.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);

		Bitmap scaledBitmap;
		// The default label shares the normal branch, so any value other than the three rotations,
		// mirrored orientations included, leaves the bitmap as decoded.
		switch (orientation) {
		default:
		case ExifInterface.ORIENTATION_NORMAL:
		case ExifInterface.ORIENTATION_UNDEFINED:
			scaledBitmap = bitmap;
			break;
		case ExifInterface.ORIENTATION_ROTATE_90:
		case ExifInterface.ORIENTATION_ROTATE_180:
		case ExifInterface.ORIENTATION_ROTATE_270:
			int rotationDegrees;
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				rotationDegrees = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				rotationDegrees = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				rotationDegrees = 270;
				break;
			default:
				rotationDegrees = 0;
				break;
			}

			if (rotationDegrees > 0) {
				Matrix matrix = new Matrix();
				matrix.postRotate(rotationDegrees);
				scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0,
						bitmap.getWidth(), bitmap.getHeight(), matrix, true);
				// createBitmap can return its source unchanged, so the source is recycled only
				// when a distinct bitmap came back.
				if (bitmap != scaledBitmap) {
					bitmap.recycle();
				}
			} else {
				scaledBitmap = bitmap;
			}
			break;
		}

		// Only one axis is fitted: width when it exceeds the target, otherwise height. Example: a
		// rotated 1000x1333 bitmap against 1000x1000 keeps its width, scales by 0.75 to 750x1000,
		// and scaleBitmap recycles the intermediate.
		if (scaledBitmap.getWidth() > targetWidth) {
			float factor = ((float) targetWidth) / scaledBitmap.getWidth();
			scaledBitmap = scaleBitmap(scaledBitmap, factor, true);
		} else if(targetWidth >= scaledBitmap.getWidth() && scaledBitmap.getHeight() > targetHeight) {
			float factor = ((float) targetHeight) / scaledBitmap.getHeight();
			scaledBitmap = scaleBitmap(scaledBitmap, factor, true);
		}

		return scaledBitmap;
	}

	public static Bitmap decodeFittedBytes(TimingTracker timingTracker, byte[] jpegBytes, int desiredWidth, int desiredHeight) throws Exception {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		System.currentTimeMillis();
		BitmapFactory.decodeByteArray(jpegBytes, 0, jpegBytes.length, options);
		int originalWidth = options.outWidth;
		timingTracker.add("inJustDecodeBounds");

		int targetW = desiredWidth == 0 ? 1 : desiredWidth;
		int targetH = desiredHeight == 0 ? 1 : desiredHeight;
		// Example: 4000x3000 bytes with a 400x300 target give inSampleSize 8, decoding about
		// 500x375, so both sides stay above the target.
		int scaleFactorPow2 = calculateSampleSize(options, targetW, targetH);

		options.inJustDecodeBounds = false;
		options.inSampleSize = scaleFactorPow2;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;

		// We have to decide what approach to use. We choose to crop instead of resize,
		// but BitmapRegionDecoder cannot resize unless we can tell it how much to shrink.
		ImageInfo imageInfo = readImageInfo(new ByteArrayInputStream(jpegBytes));
		// readImageInfo consumes its stream, so each later read of jpegBytes opens a new
		// ByteArrayInputStream.
		int orientation = imageInfo.orientation;
		timingTracker.add("readInformation-"+orientation);

		int rotationDegrees;
		// Only the three rotate constants give a rotation; any other value, including
		// readImageInfo's fallback of 1 and mirrored orientations, takes the region-decoding path
		// below.
		switch (orientation) {
		default:
		case 0:
			rotationDegrees = 0;
			break;
		case ExifInterface.ORIENTATION_ROTATE_90:
			rotationDegrees = 90;
			break;
		case ExifInterface.ORIENTATION_ROTATE_180:
			rotationDegrees = 180;
			break;
		case ExifInterface.ORIENTATION_ROTATE_270:
			rotationDegrees = 270;
			break;
		}

		Bitmap resized = null;
		if (rotationDegrees > 0) {
			// Hard way.
			System.currentTimeMillis();
			// The rotated path decodes the whole image at the sample size, since the crop can only
			// be taken after rotating.
			resized = BitmapFactory.decodeByteArray(jpegBytes, 0, jpegBytes.length, options);
			timingTracker.add("decodeStream-"+originalWidth+"-"+options.outWidth+"-"+resized.getWidth());

			Matrix matrix = new Matrix();
			matrix.postRotate(rotationDegrees);
			Bitmap resultBitmap = Bitmap.createBitmap(resized,
			        0, 0, resized.getWidth(), resized.getHeight(), matrix, true);
			timingTracker.add("createResultBitmap-"+orientation);
			// The unrotated decode is freed once the rotated copy exists.
			resized.recycle();

			// Center crop.
			resized = cropToSize(resultBitmap, targetH, targetW);
			// cropToSize draws into a new bitmap and never recycles its input, so the rotated copy
			// is freed here.
			resultBitmap.recycle();
		} else {
			// Easy way.
			int newWidth = Math.round(imageInfo.width / (((float) targetW) / targetH));

			BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(new ByteArrayInputStream(jpegBytes), false);
			Rect crop;
			// newWidth is the source height matching the target aspect at full width. Example:
			// 4000x3000 with target 400x200 gives 2000, keeping rows 500 to 2500; target 300x300
			// gives 4000, above 3000, so the else branch keeps columns 500 to 3500.
			if (newWidth <= imageInfo.height) {
				int top = (imageInfo.height - newWidth) / 2;
				crop = new Rect(0, top, imageInfo.width, imageInfo.height - top);
			} else {
				int cropWidth = Math.round(imageInfo.height * (((float) targetW) / targetH));
				int left = (imageInfo.width - cropWidth) / 2;
				crop = new Rect(left, 0, left + cropWidth, imageInfo.height);
			}
			try {
				// decodeRegion applies the same inSampleSize, so the result is the crop divided by
				// that factor, not exactly the target size; the decoder is recycled even if
				// decoding throws.
				resized = decoder.decodeRegion(crop, options);
			} finally {
				decoder.recycle();
			}
			timingTracker.add("BitmapRegionDecoder-"+crop.toShortString());
		}
		return resized;
	}

	public static Bitmap cropToSize(Bitmap original, int newHeight, int newWidth) {
		return cropToSizeRotated(original, newHeight, newWidth, 0, null);
	}

	/**
	 * Center-crops the bitmap to the given size, optionally rotated.
	 * @param original the source bitmap
	 * @param newHeight height of the result
	 * @param newWidth width of the result
	 * @param rotation canvas rotation in degrees
	 * @param config config of the result, or null to use the source's
	 * @return the cropped bitmap
	 */
	public static Bitmap cropToSizeRotated(Bitmap original, int newHeight,
			int newWidth, int rotation, Bitmap.Config config) {
		int width, height;
		width = original.getWidth();
		height = original.getHeight();

		float widthRatio = ((float) newWidth) / width;
		float heightRatio = ((float) newHeight) / height;
		// Taking the larger ratio makes the scaled image cover the whole result, and the negative
		// offsets below center it so overflow is clipped equally on both sides. Example: 400x300
		// into 200x200 gives factor 0.667, a draw rectangle of about 267x200 at x of about -33.
		float factor = Math.max(widthRatio, heightRatio);

		float w = factor * width;
		float h = factor * height;

		float x = (newWidth - w) / 2;
		float y = (newHeight - h) / 2;

		RectF dest = new RectF(x, y, x + w, y + h);

		Bitmap resultBitmap = Bitmap.createBitmap(newWidth, newHeight,
				config != null ? config : original.getConfig());
		Canvas canvas = new Canvas(resultBitmap);
		Paint paint = new Paint();
		if (rotation != 0) {
			// Rotation pivots on the result's center so the image stays centered; dest itself is
			// laid out before rotating.
			canvas.rotate(rotation, newWidth / 2, newHeight / 2);
		}
		// The source is drawn scaled into dest and is not recycled; the caller still owns it.
		canvas.drawBitmap(original, null, dest, paint);
		return resultBitmap;
	}

	public static int calculateSampleSize(BitmapFactory.Options options, int targetW, int targetH) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;

		return computeInSampleSize(width, height, targetW, targetH);
	}

	public static int computeInSampleSize(int width, int height, int targetW, int targetH) {
		int inSampleSize = 1;

		// Each doubling happens only while the half-size image at the current sample size is still
		// above the target on both axes, so the power of two keeps both decoded sides above it.
		// Example: 4000x3000 to 400x300 doubles to 2, 4 and 8, then stops because 1500/8 = 187 is
		// not above 300. Images at or below the target return 1.
		if (height > targetH || width > targetW) {

			// Double the sample size while both halved dimensions stay above the target.
			while((height / 2) / inSampleSize > targetH && (width / 2) / inSampleSize > targetW) {
				inSampleSize *= 2;
			}
		}

		return inSampleSize;
	}

	/**
	 * Raw EXIF orientation value and JPEG frame size, not swapped for rotation; toString gives
	 * text such as 4000x3000,6.
	 */
	public static class ImageInfo {
		public final int orientation;
		public final int width;
		public final int height;

		public ImageInfo(int orientation, int width, int height) {
			this.orientation = orientation;
			this.width = width;
			this.height = height;
		}

		@Override
		public String toString() {
			return String.format("%dx%d,%d", width, height, orientation);
		}
	}

	public static ImageInfo readImageInfo(InputStream inputStream) throws IOException,
			MetadataException, ImageProcessingException {
		// readMetadata consumes the stream, so callers pass a fresh one.
		Metadata metadata = ImageMetadataReader.readMetadata(inputStream);
		java.util.Iterator<? extends Directory> exifDirs = metadata.getDirectoriesOfType(com.drew.metadata.exif.ExifIFD0Directory.class).iterator();
		Directory exif = exifDirs.hasNext() ? exifDirs.next() : null;
		// The JPEG directory is required: input without one, such as a PNG, makes next() throw
		// NoSuchElementException. A missing EXIF directory is allowed and gives orientation 1.
		com.drew.metadata.jpeg.JpegDirectory jpeg = metadata.getDirectoriesOfType(com.drew.metadata.jpeg.JpegDirectory.class).iterator().next();

		int orientation;
		int w;
		int h;
		try {
			// 274 is the EXIF orientation tag.
			orientation = exif != null ? exif.getInt(274) : 1;
		} catch (MetadataException e) {
			// An EXIF directory without the orientation tag makes getInt throw, which is logged
			// and treated as orientation 1.
			Log.w("craft", "Could not get orientation ");
			orientation = 1;
		}
		w = jpeg.getImageWidth();
		h = jpeg.getImageHeight();

		return new ImageInfo(orientation, w, h);
	}

	/**
	 * Scales the given bitmap, optionally recycling it.
	 * @param bitmap the source bitmap
	 * @param factor scale factor. For example, 0.5f for half size.
	 * @param recycle true to recycle the source bitmap.
	 * @return the scaled bitmap or the original bitmap if no scaling is necessary.
	 */
	public static Bitmap scaleBitmap(Bitmap bitmap, float factor, boolean recycle) {
		// Sizes are rounded, so a factor too close to 1 to change either side returns the input
		// itself, unrecycled even with recycle set; for example, 100x100 at 0.996 rounds back to
		// 100x100.
		int w = Math.round(bitmap.getWidth() * factor);
		int h = Math.round(bitmap.getHeight() * factor);
		if (w != bitmap.getWidth() || h != bitmap.getHeight()) {
			Bitmap newBitmap = Bitmap.createScaledBitmap(bitmap, w, h, true);
			if(recycle) {
				bitmap.recycle();
			}
			bitmap = newBitmap;
		}
		return bitmap;
	}

	public static BitmapFactory.Options readBounds(File file) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// No pixels are allocated; the caller reads outWidth, outHeight and outMimeType from the
		// returned options, and the null bitmap from decodeFile is dropped.
		BitmapFactory.decodeFile(file.getAbsolutePath(), options);
		return options;
	}

}
