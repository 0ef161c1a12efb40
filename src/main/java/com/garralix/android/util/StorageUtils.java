/*
 * Static helpers that work out file locations in app-private storage, in DCIM and in the external
 * cache, turn content and document Uris into filesystem paths, read and write files and bitmaps,
 * and list media paths from MediaStore. The naming helpers stamp names to the second, and the
 * location methods build on those names. getRealPathFromUri picks a lookup by document authority
 * or Uri scheme and hands row lookups to queryDataColumn. Async listing runs on one worker thread,
 * so queries run one at a time in the order submitted, and results are posted back through
 * MainThread.handler. Most methods catch their own exceptions, report them, and return null, an
 * empty result or nothing.
 */
package com.garralix.android.util;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.content.ContentResolverCompat;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import com.garralix.android.CraftApplication;
import com.garralix.android.common.AccessRoles;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Utility functions for storage.
 */
public class StorageUtils {
    /**
     * Resolved once when the class loads, from the external storage root at that moment.
     */
    public static final String cameraDirectory = Environment.getExternalStorageDirectory().toString() + "/DCIM/Camera";
    /**
     * Built with hashKey, so it equals the key hashKey gives for the same path in any letter case.
     */
    public static final String cameraDirectoryKey = StorageUtils.hashKey(cameraDirectory);

    /**
     * The single thread is what makes listImagePathsAsync queries run one after another rather
     * than in parallel.
     */
    static final ExecutorService executor = Executors.newSingleThreadExecutor();
    public static List<String> cachedPaths = null;
    public static List<String> cachedFilePaths = null;

    /**
     * Gives names of the form IMAGE_yyyyMMdd_HHmmss.jpg through generateFileName.
     */
    public static String generateImageName() {
        return generateFileName("IMAGE");
    }

    public static String generateFileName(String prefix) {
        return generateTimestampedName(prefix, "jpg");
    }

    /**
     * A null or empty extension drops the dot, so prefix VIDEO with "" gives
     * VIDEO_yyyyMMdd_HHmmss.
     */
    public static String generateTimestampedName(String prefix, String extension) {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe. It
        // uses device local time at one-second resolution, so two calls in the same second with
        // the same prefix return the same name.
        @SuppressLint("SimpleDateFormat")
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        return TextUtils.isEmpty(extension) ? prefix + "_" + timeStamp : prefix + "_" + timeStamp + "." + extension;
    }

    /**
     * Either builds a file Uri in the app files directory without creating the file, or inserts a
     * MediaStore row and returns its Uri. ContentResolver.insert can return null.
     */
    public static Uri insertImageUri(Context context) {
        String filename = generateImageName();

        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, filename);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");

        Uri uri;
        // The ContentValues are used only in the MediaStore branch.
        if ( DeviceUtils.usesPrivateCaptureFile() ) {
            uri = Uri.fromFile(new File(context.getFilesDir(), filename));
        } else {
            uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }

        return uri;
    }

    public static File getDcimFile(String fileName) {
        return getDcimSubdirFile(fileName, "/.video_cache/");
    }

    /**
     * When DCIM itself is absent, the subdirectory step is skipped and the file lands directly
     * under the DCIM path. A doubled separator such as DCIM//.video_cache/ is folded by File. The
     * result of mkdirs is ignored.
     */
    public static File getDcimSubdirFile(String fileName, String subDir) {
        File baseDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        if ( baseDir.exists() ) {
            baseDir = new File(baseDir.getAbsolutePath() + File.separator + subDir);
            if ( !baseDir.exists() ) {
                baseDir.mkdirs();
            }
        }

        return new File(baseDir.getAbsolutePath() + File.separator + fileName);
    }

    public static File getThumbnailFile(Context context, String filename) {
        // The t_ prefix keeps thumbnails beside their source, e.g. photo.jpg gives
        // files/t_photo.jpg.
        return new File(context.getFilesDir().getAbsolutePath() + File.separator + "t_" + filename);
    }

    public static File getVideoFile(Context context, String extension) {
        // Only a path is returned; no file is created.
        return new File(context.getFilesDir().getAbsolutePath() + File.separator + generateTimestampedName("VIDEO", extension));
    }

    public static File getImageFile(Context context) {
        return getFilesFile(context, generateImageName());
    }

    public static File getFilesFile(Context context, String filename) {
        return new File(context.getFilesDir().getAbsolutePath() + File.separator + filename);
    }

    /**
     * Returns a path string; the api-cache folder is not created here.
     */
    public static String getApiCachePath(Context context, String hash) {
        return context.getFilesDir().getAbsolutePath() + File.separator + "api-cache" + File.separator + hash;
    }

    public static File getFileFromUriString(Context ctx, String filePath) {
        // A bare path with no scheme matches none of the branches in getRealPathFromUri, so it
        // yields null.
        return StorageUtils.resolveUriToFile(ctx, Uri.parse(filePath));
    }

    /**
     * Returns null when either argument is null or the path can't be resolved; whether the file
     * exists is not checked.
     */
    public static File resolveUriToFile(Context ctx, Uri uri) {
        File file = null;
        if ( ctx != null && uri != null ) {
            String realPath = getRealPathFromUri(ctx, uri);
            if ( realPath != null ) {
                file = new File(realPath);
            }
        }

        return file;
    }

    public static File resizeImageFile(Context ctx, File file) {
        // Defaults: width 2048, height from AccessRoles.MAX_IMAGE_HEIGHT, then JPEG quality 85 in
        // the next overload.
        return resizeImageFileToSize(ctx, file, 2048, AccessRoles.MAX_IMAGE_HEIGHT);
    }

    public static File resizeImageFileToSize(Context ctx, File file, int maxWidth, int maxHeight) {
        return resizeImageFileWithQuality(ctx, file, maxWidth, maxHeight, 85);
    }

    public static File resizeImageFileWithQuality(Context ctx, File file, int maxWidth, int maxHeight, int quality) {
        File returnFile = null;
        if ( file != null ) {
            FileOutputStream out = null;
            try {
                // The output keeps the source file name inside the files directory.
                File outputFile = new File(ctx.getFilesDir().getAbsolutePath() + File.separator + file.getName());
                // Decoding happens before the output stream opens. When the source already sits in
                // the files directory under the same name, it is fully read before
                // FileOutputStream truncates it.
                Bitmap scaledBitmap = BitmapUtils.loadScaledFile(ctx, file, maxWidth, maxHeight);
                out = new FileOutputStream(outputFile);
                scaledBitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
                // Recycling frees the pixel memory once the JPEG is written; the bitmap must not
                // be used after this.
                scaledBitmap.recycle();
                returnFile = outputFile;
            } catch (Exception e) {
                // Any failure, including a null bitmap from the loader, leaves returnFile null.
                CrashReporter.logException(e);
            } finally {
                try {
                    if ( out != null ) {
                        out.close();
                    }
                } catch (IOException e) {
                    Log.e("craft", "error", e);
                }
            }
        }

        return returnFile;
    }

    public static Bitmap loadScaledBitmap(Context context, File imageFile) {
        return loadBitmapToSize(context, imageFile, 2048, AccessRoles.MAX_IMAGE_HEIGHT);
    }

    /**
     * Returns null when decoding throws.
     */
    public static Bitmap loadBitmapToSize(Context context, File imageFile, int width, int height) {
        Bitmap bitmap = null;
        try {
            bitmap = BitmapUtils.loadScaledFile(context, imageFile, width, height);
        } catch (Exception e) {
            CrashReporter.logException(e);
        }
        return bitmap;
    }

    public static File saveBitmapAsJpeg(Context context, Bitmap bitmap) {
        return saveBitmapWithQuality(context, bitmap, 85);
    }

    public static File saveBitmapWithQuality(Context context, Bitmap bitmap, int quality) {
        // The output name comes from generateImageName, so two saves in the same second overwrite
        // the same file.
        File jpegFile = new File(context.getFilesDir().getAbsolutePath() + File.separator + generateImageName());
        return saveBitmapToFileWithQuality(context, bitmap, quality, jpegFile);
    }

    /**
     * Returns the target file on success, or null if opening or compressing fails; errors are
     * logged only when Logger.enabled.
     */
    public static File saveBitmapToFileWithQuality(Context context, Bitmap bitmap, int quality, File jpegFile) {
        File returnFile = null;
        FileOutputStream out = null;
        try {
            TimingTracker tracker = new TimingTracker();
            out = new FileOutputStream(jpegFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
            tracker.add("compress");
            returnFile = jpegFile;
        } catch (Exception e) {
            if ( Logger.enabled ) {
                Logger.error(e.getLocalizedMessage(), e);
            }
        } finally {
            try {
                if ( out != null ) {
                    out.close();
                }
            } catch (IOException e) {
                if ( Logger.enabled ) {
                    Logger.error(e.getLocalizedMessage(), e);
                }
            }
        }

        return returnFile;
    }

    public static File saveBitmapToUri(Context context, Bitmap bitmap, Uri uri) {
        // The Uri path is used as a filesystem path, so this suits file Uris such as the
        // private-capture ones from insertImageUri.
        File file = new File(uri.getPath());
        return saveBitmapToFile(context, bitmap, file);
    }

    /**
     * Quality is fixed at 85. Failures are printed rather than reported, and null is returned.
     */
    public static File saveBitmapToFile(Context context, Bitmap bitmap, File file) {
        File returnFile = null;
        FileOutputStream out = null;
        try {
            TimingTracker tracker = new TimingTracker();
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
            tracker.add("compress");
            returnFile = file;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if ( out != null ) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return returnFile;
    }

    /**
     * Fits width and height within maxAxis while keeping the aspect ratio, then decodes. For
     * 4000x3000 with maxAxis 2048: factor 0.512, height ceil(1536.0)=1536, width 2048. For
     * 3000x4000: width step gives 2048x2731, then the height step factor 2048/2731 gives width
     * ceil(1535.8)=1536 and height 2048. tracker must not be null.
     */
    public static Bitmap decodeScaledBytes(
            TimingTracker tracker,
            byte[] data,
            int width,
            int height,
            final int maxAxis
    ) {
        Bitmap bitmap = null;

        try {
            final int totalLength = data.length;

            int decodeWidth = width;
            int decodeHeight = height;

            // adjust target width and height
            if ( decodeWidth > maxAxis ) {
                double rescaleFactor = (double) maxAxis / (double) decodeWidth;
                if ( rescaleFactor != 1.0 ) {
                    // we need to scale down
                    decodeHeight = (int) Math.ceil(rescaleFactor * decodeHeight);
                    decodeWidth = maxAxis;
                }
            }

            if ( decodeHeight > maxAxis ) {
                double rescaleFactor = (double) maxAxis / (double) decodeHeight;
                if ( rescaleFactor != 1.0 ) {
                    // we need to scale down
                    decodeWidth = (int) Math.ceil(rescaleFactor * decodeWidth);
                    decodeHeight = maxAxis;
                }
            }

            // The decoder may return a bitmap larger than asked. Only width is checked again, and
            // it is scaled down by maxAxis/width. A null result throws here and is turned into a
            // null return.
            bitmap = BitmapUtils.decodeFittedBytes(tracker, data, decodeWidth, decodeHeight);
            tracker.add("decode");
            if ( bitmap.getWidth() > maxAxis ) {
                bitmap = BitmapUtils.scaleBitmap(bitmap, (float) maxAxis / bitmap.getWidth(), true);
            }

        } catch (Exception e) {
            e.printStackTrace();
            bitmap = null;
        }

        return bitmap;
    }

    /**
     * Document Uris are handled by authority. External storage docIds like primary:DCIM/x.jpg map
     * to the external root plus DCIM/x.jpg, and other volumes give null. Downloads ids are
     * appended to the public downloads Uri. Media ids like image:42 query the image, video or
     * audio table by _id. Any other content Uri is queried for _data directly, and a file Uri
     * returns its path. Other schemes give null.
     */
    public static String getRealPathFromUri(Context context, Uri contentUri) {
        String result = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context, contentUri)) {
            if (StorageUtils.isExternalStorageDocument(contentUri)) {
                final String docId = DocumentsContract.getDocumentId(contentUri);
                final String[] split = docId.split(":");
                final String type = split[0];
                if ("primary".equalsIgnoreCase(type)) {
                    result = Environment.getExternalStorageDirectory() + "/" + split[1];
                }
            } else if (StorageUtils.isDownloadsDocument(contentUri)) {

                final String id = DocumentsContract.getDocumentId(contentUri);
                // A download id that is not a number throws NumberFormatException inside this try
                // and gives null.
                try {
                    final Uri uri = ContentUris.withAppendedId(
                            Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));

                    result = queryDataColumn(context, uri, null, null);
                } catch (NumberFormatException e) {
                    result = null;
                }

            } else if (StorageUtils.isMediaDocument(contentUri)) {
                final String docId = DocumentsContract.getDocumentId(contentUri);
                final String[] split = docId.split(":");
                final String type = split[0];

                Uri uri = null;
                if ("image".equals(type)) {
                    uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(type)) {
                    uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(type)) {
                    uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }

                // The document id part after the colon is passed as a bound argument rather than
                // put into the SQL text.
                final String selection = "_id=?";
                final String[] selectionArgs = new String[]{split[1]};

                if (uri != null) {
                    result = queryDataColumn(context, uri, selection, selectionArgs);
                }
            }
        } else if ("content".equalsIgnoreCase(contentUri.getScheme())) {
            result = queryDataColumn(context, contentUri, null, null);
        } else if ("file".equalsIgnoreCase(contentUri.getScheme())) {
            result = contentUri.getPath();
        }

        return result;
    }

    /**
     * Reads the _data column of the first matching row. It returns null when the provider gives no
     * cursor or no rows. The finally block closes the cursor even on the early returns. A missing
     * column throws from getColumnIndexOrThrow to the caller.
     */
    private static String queryDataColumn(Context context, Uri contentUri, String selection,
                                          String[] selectionArgs) {
        String result = null;
        Cursor cursor = null;
        final String column = "_data";
        final String[] projection = {
                column
        };

        try {
            cursor = context.getContentResolver().query(contentUri, projection, selection, selectionArgs,
                    null);
            if (cursor == null) {
                return result;
            }
            if ( !cursor.moveToFirst() ) {
                return result;
            }
            final int column_index = cursor.getColumnIndexOrThrow(column);
            result = cursor.getString(column_index);
        } finally {
            if (cursor != null) cursor.close();
        }
        return result;
    }

    /**
     * These three checks compare against the authorities of the platform's own document providers.
     */
    public static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    public static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    public static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    /** returns the mime type from a URI */
    public static String getMimeType(Context context, Uri uri) {
        String mimeType;
        if ( uri.getScheme().equals(ContentResolver.SCHEME_CONTENT) ) {
            ContentResolver cr = context.getApplicationContext().getContentResolver();
            mimeType = cr.getType(uri);
        } else {
            String fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension.toLowerCase());
        }
        return mimeType;
    }

    /********** queries *****************/
    public static void listImagePathsAsync(final Context context, final boolean forceMediaStore, final PathListCallback listener) {
        // With no listener, nothing is queued and no query runs.
        if ( listener != null ) {
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    // The query runs on the worker thread; only the callback is posted to the main
                    // thread.
                    final List<String> paths = listImagePaths(context, forceMediaStore);
                    MainThread.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onPathsLoaded(paths);
                        }
                    });
                }
            });
        }
    }

    /**
     * Without storage permission it returns an immutable empty list. Otherwise it returns the DATA
     * paths of images and videos, newest added first, or images only when the MediaStore path is
     * forced.
     */
    public static List<String> listImagePaths(Context context, boolean forceMediaStore) {
        List<String> images = Collections.emptyList();

        // Devices that don't support the Files query always use the images-only MediaStore query.
        if ( !DeviceUtils.supportsMediaFilesQuery() ) {
            forceMediaStore = true;
        }

        if ( PermissionUtils.hasStoragePermission(context) ) {

            if ( forceMediaStore ) {
                images = listImagesFromMediaStore(context);
            } else {
                images = new ArrayList<String>();
                // Only DATA is read from the cursor; the other columns are fetched but not used.
                final String[] projection = {
                        MediaStore.Files.FileColumns._ID,
                        MediaStore.Files.FileColumns.DATA,
                        MediaStore.Files.FileColumns.DATE_ADDED,
                        MediaStore.Files.FileColumns.MEDIA_TYPE,
                        MediaStore.Files.FileColumns.MIME_TYPE,
                        MediaStore.Files.FileColumns.TITLE
                };
                // Return only video and image metadata.
                final String selection = MediaStore.Files.FileColumns.MEDIA_TYPE + "="
                        + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
                        + " OR "
                        + MediaStore.Files.FileColumns.MEDIA_TYPE + "="
                        + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;

                final Cursor cursor = ContentResolverCompat.query(
                        context.getContentResolver(),
                        MediaStore.Files.getContentUri("external"),
                        projection,
                        selection,
                        null, // Selection args (none).
                        MediaStore.Images.Media.DATE_ADDED + " DESC", // Sort order.
                        null);
                try {
                    final int dataColumn =
                            cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA);
                    while (cursor.moveToNext()) {
                        final String data = cursor.getString(dataColumn);
                        images.add(data);
                    }
                } finally {
                    if (cursor != null) cursor.close();
                }
            }
        }

        return images;
    }

    /**
     * Returns paths of images with a size above zero, newest modified first. An exception is
     * reported, and whatever was collected before it is returned.
     */
    public static List<String> listImagesFromMediaStore(Context context) {
        List<String> images = new ArrayList<String>();
        try {
            if (PermissionUtils.hasStoragePermission(context)) {
                Uri metaUri = android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                ContentResolver cr = context.getContentResolver();
                Cursor cursor;
                cursor = cr.query(metaUri, null,
                        "_size> 0", null, "date_modified desc");

                try {
                    int columnIndex;
                    columnIndex = cursor.getColumnIndexOrThrow(
                            MediaStore.Images.Media.DATA);

                    while (cursor.moveToNext()) {
                        images.add(cursor.getString(columnIndex));
                    }
                } finally {
                    if (cursor != null) cursor.close();
                }
            }
        } catch (Exception e) {
            CrashReporter.logException(e);
        }

        return images;
    }

    /**
     * Returns a key built from the hash code of the lower-cased string.
     */
    public static String hashKey(String key) {
        // Lower-casing uses the default locale. Different strings can share a hash code, so keys
        // are not guaranteed unique.
        return String.valueOf(key.toLowerCase().hashCode());
    }

    /**
     * Catches every Throwable, so closing never throws to the caller.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Throwable t) {
                CrashReporter.logException(t);
            }
        }
    }

    /**
     * Copies the file into memory in 2048-byte chunks. It returns null for a null or missing file
     * or a read failure.
     */
    public static byte[] readFileBytes(File file) {
        byte[] returnBytes = null;
        if ( file != null && file.exists() ) {
            FileInputStream input = null;
            ByteArrayOutputStream out = null;
            try {
                input = new FileInputStream(file);
                out = new ByteArrayOutputStream();

                byte[] temp = new byte[2048];
                int bytesRead;
                while ( (bytesRead = input.read(temp)) != (-1) ) {
                    out.write(temp, 0, bytesRead);
                }

                returnBytes = out.toByteArray();
            } catch (Throwable t) {
                CrashReporter.logException(t);
            } finally {
                closeQuietly(input);
                closeQuietly(out);
            }
        }
        return returnBytes;
    }

    /**
     * A missing file is created empty first, so this returns "" and leaves an empty file behind.
     * Null comes only from a null argument, and "" also comes back after a read error. FileReader
     * uses the platform default charset.
     */
    public static String readFileText(File file) {
        if (file != null) {
            String returnData = "";
            FileReader reader = null;
            try {
                if (!file.exists()) {
                    file.createNewFile();
                }

                reader = new FileReader(file);
                char[] buffer = new char[1024];
                int bytesRead = -1;
                StringBuilder sb = new StringBuilder();
                while ((bytesRead = reader.read(buffer)) != -1) {
                    sb.append(buffer, 0, bytesRead);
                }
                returnData = sb.toString();
            } catch (Throwable t) {
                CrashReporter.logException(t);
            } finally {
                closeQuietly(reader);
            }
            return returnData;
        }

        return null;
    }

    /**
     * Overwrites any existing content. It closes inputStream too, so the caller must not reuse the
     * stream after this call.
     */
    public static void writeStreamToFile(File file, InputStream inputStream) {
        if ( file != null && inputStream != null ) {
            FileOutputStream out = null;
            try {
                if ( !file.exists() ) {
                    file.createNewFile();
                }

                out = new FileOutputStream(file);

                byte[] tmpBytes = new byte[1024];
                int bytesRead = -1;

                while ( (bytesRead = inputStream.read(tmpBytes)) != -1 ) {
                    out.write(tmpBytes, 0, bytesRead);
                }
                out.flush();
            } catch ( Throwable t ) {
                CrashReporter.logException(t);
            } finally {
                closeQuietly(out);
                closeQuietly(inputStream);
            }
        }
    }

    /**
     * Overwrites the file. If bytes is null, the write throws and is reported, and a newly created
     * file is left empty.
     */
    public static void writeBytesToFile(File file, byte[] bytes) {
        if ( file != null ) {
            FileOutputStream out = null;
            try {
                if (!file.exists()) {
                    file.createNewFile();
                }

                out = new FileOutputStream(file);
                out.write(bytes);
                out.flush();

            } catch (Throwable t) {
                CrashReporter.logException(t);
            } finally {
                closeQuietly(out);
            }
        }
    }

    /**
     * Through listImagePathsAsync, this callback runs on the thread behind MainThread.handler.
     */
    public interface PathListCallback {
        void onPathsLoaded(List<String> paths);
    }

    /**
     * url must not be null.
     */
    public static boolean isFileUrl(String url) {
        return url.startsWith("file:") || URLUtil.isFileUrl(url);
    }

    /**
     * Returns video-cache under the chosen cache directory; the folder is not created here.
     */
    public static File getVideoCacheDir(Context context) {
        File cacheDir = getCacheDirectory(context, true);
        return new File(cacheDir, "video-cache");
    }

    /**
     * Tries the external app cache only when preferExternal is set and storage is mounted, then
     * falls back to Context.getCacheDir, then to a path built from the package name. A
     * NullPointerException while reading the storage state is treated as not mounted.
     */
    private static File getCacheDirectory(Context context, boolean preferExternal) {
        File appCacheDir = null;
        String externalStorageState;
        try {
            externalStorageState = Environment.getExternalStorageState();
        } catch (NullPointerException e) {
            externalStorageState = "";
        }
        if ( preferExternal && Environment.MEDIA_MOUNTED.equals(externalStorageState) ) {
            appCacheDir = getExternalCacheDir(context);
        }
        if ( appCacheDir == null ) {
            appCacheDir = context.getCacheDir();
        }
        if ( appCacheDir == null ) {
            String cacheDirPath = "/data/data/" + context.getPackageName() + "/cache/";
            logger.warn("Can't define system cache directory! '" + cacheDirPath + "%s' will be used.");
            appCacheDir = new File(cacheDirPath);
        }
        return appCacheDir;
    }

    /**
     * Builds Android/data/<package>/cache under the external root. It returns null when the folder
     * can't be created, which sends getCacheDirectory to its fallback.
     */
    private static File getExternalCacheDir(Context context) {
        File dataDir = new File(new File(Environment.getExternalStorageDirectory(), "Android"), "data");
        File appCacheDir = new File(new File(dataDir, context.getPackageName()), "cache");
        if ( !appCacheDir.exists() ) {
            if ( !appCacheDir.mkdirs() ) {
                logger.warn("Unable to create external cache directory");
                return null;
            }
        }
        return appCacheDir;
    }

    /**
     * Static fields are set while the class loads, before any method here can run, so its place
     * below the methods that use it has no effect.
     */
    private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger("StorageUtils");

    public static File cacheVideoExperience(JSONObject experience, String format, String quality) {
        // optString returns "" for missing keys. For id abc, lastUpdated 5, format hd and quality
        // 720, the file is video-experience-abc-5-hd-720.mp4 in DCIM/.video_cache.
        String experienceKey = experience.optString("id") + "-" + experience.optString("lastUpdated");

        File filePath = StorageUtils.getDcimFile("video-experience-" +
                experienceKey + "-" +
                format + "-" +
                quality + ".mp4"
        );
        // deleteOnExit removes the file only when the JVM exits normally.
        filePath.deleteOnExit();

        CraftApplication.getInstance().cacheFile(experienceKey, filePath);
        return filePath;
    }

    public static boolean fileExists(File file) {
        // file must not be null.
        return file.exists();
    }

    public static Uri getUriForFile(Context context, File file) {
        Uri fileUri = null;
        if ( DeviceUtils.requiresFileProvider() ) {
            // FileProvider requires that this authority matches a provider declared for the app,
            // and that the file lies under one of its configured paths.
            fileUri = FileProvider.getUriForFile(context, "com.craftlog.android.cooking.provider", file);
        } else {
            // The path is joined into the Uri text as is, with no encoding.
            fileUri = Uri.parse("file://" + file.getAbsolutePath());
        }
        return fileUri;
    }

    /**
     * Deletes children depth-first before the parent. Failures on children are ignored, and the
     * result is true only if the top item itself was deleted. A missing file gives false.
     */
    public static boolean deleteRecursively(File file) {
        boolean isDeleted = false;
        try {
            if (file != null) {
                if (file.listFiles() != null) {
                    for (File child : file.listFiles()) {
                        deleteRecursively(child);
                    }
                }
                isDeleted = file.delete();
            }
        } catch (Exception e) {
            CrashReporter.logException(e);
        }

        return isDeleted;
    }

    public static File getScreenGrabDir(Context context) {
        File baseDir = null;
        // From API 21 the folder is always <package>/screengrab under the external root; the
        // private app folder is used only below that level. Neither is created here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            String baseDirPath = context.getPackageName() + "/screengrab/";
            baseDir = new File(Environment.getExternalStorageDirectory(), baseDirPath);
        }
        return (baseDir != null) ? baseDir : context.getDir("screengrab", Context.MODE_PRIVATE);
    }

    public static File getVideoOutputFile() {
        // Gives VIDEO_yyyyMMdd_HHmmss.mp4 in the shared app media folder.
        String outputFile = StorageUtils.generateTimestampedName("VIDEO", "mp4");
        return StorageUtils.getAppMediaFile(outputFile);
    }

    public static File getImageOutputFile() {
        // Gives IMG_yyyyMMdd_HHmmss.jpg in the same folder as the videos.
        String outputFile = StorageUtils.generateTimestampedName("IMG", "jpg");
        return StorageUtils.getAppMediaFile(outputFile);
    }

    /**
     * The folder name is a fixed top-level name plus the app name from
     * CraftApplication.getInstance(). The folder is created if missing, the result of mkdirs is
     * ignored, and the file itself is not created.
     */
    public static File getAppMediaFile(String outputFile) {
        File dir = new File(Environment.getExternalStorageDirectory(),
                "Mediabook" + File.separator + CraftApplication.getInstance().getAppName() + File.separator);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        return new File(dir, outputFile);
    }
}
