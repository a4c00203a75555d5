/*
 * Turns picked pictures into usable bitmaps and moves them between files, the gallery and the
 * network. decodeBitmapFromUri reads a content Uri into a subsampled, upright bitmap. centerCrop
 * can trim that bitmap to an aspect ratio, and compressBitmapToTargetSize can write it to the
 * cache as a size-limited JPEG. saveImageToGallery publishes a bitmap to the shared Pictures
 * folder. downloadImage fetches a URL with one shared OkHttpClient into a temporary file, reports
 * progress, then renames the file into place; its errors are delivered through the main-thread
 * Handler.
 */
package com.pelratec.earphone.utils.image;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import androidx.exifinterface.media.ExifInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Bitmap loading, cropping, compressing, saving to the gallery and downloading.
 */
public class ImageUtil {

    /**
     * onImageSuccess and onImageProgress run on the download thread (callers do their decoding
     * there and post UI work themselves); onImageError runs on the main thread.
     */
    public interface DownloadListener {
        /**
         * Receives the completed file, already renamed to its final name.
         */
        void onImageSuccess(File file);

        void onImageError(String error);

        /**
         * total is -1 when the server sends no length, and percent then stays 0.
         */
        void onImageProgress(int percent, long downloaded, long total);
    }

    /** Longest side a picked image is decoded to, to keep camera photos within memory. */
    private static final int MAX_DECODE_SIDE = 2048;
    /**
     * Quality floor for compressBitmapToTargetSize; once it is reached, the picture is shrunk
     * instead.
     */
    private static final int MIN_JPEG_QUALITY = 50;
    /**
     * One shared client, so every download reuses the same connection pool and dispatcher threads.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /** Decodes the image behind uri, subsampled to MAX_DECODE_SIDE and turned upright per EXIF; null on failure. */
    public static Bitmap decodeBitmapFromUri(Context context, Uri uri) {
        if (context == null || uri == null) {
            return null;
        }
        ContentResolver resolver = context.getContentResolver();
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // This first pass reads only the dimensions. It consumes the stream, so each later
            // pass opens the Uri again.
            try (InputStream in = resolver.openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, options);
            }
            if (options.outWidth <= 0 || options.outHeight <= 0) {
                return null;
            }
            int sample = 1;
            // The sample doubles until the longer side fits: a 4032 × 3024 photo gives 4032 >
            // 2048, so sample 2 decodes to 2016 × 1512.
            while (Math.max(options.outWidth, options.outHeight) / sample > MAX_DECODE_SIDE) {
                sample *= 2;
            }
            options.inJustDecodeBounds = false;
            options.inSampleSize = sample;
            Bitmap bitmap;
            try (InputStream in = resolver.openInputStream(uri)) {
                bitmap = BitmapFactory.decodeStream(in, null, options);
            }
            if (bitmap == null) {
                return null;
            }
            int degrees = 0;
            try (InputStream in = resolver.openInputStream(uri)) {
                if (in != null) {
                    // EXIF is read from a third fresh stream; getRotationDegrees yields 0, 90, 180
                    // or 270.
                    degrees = new ExifInterface(in).getRotationDegrees();
                }
            } catch (IOException ignored) {
                // No readable EXIF: keep the picture as decoded.
            }
            if (degrees == 0) {
                return bitmap;
            }
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            // createBitmap can return the same instance, so the source is recycled only when a new
            // bitmap was made.
            if (rotated != bitmap) {
                bitmap.recycle();
            }
            return rotated;
        } catch (IOException | SecurityException | OutOfMemoryError e) {
            // OutOfMemoryError is caught as well, so an oversized picture yields null like any
            // other failure.
            return null;
        }
    }

    /** The largest centered region with aspect ratioW:ratioH; null for a null bitmap or bad ratio. */
    public static Bitmap centerCrop(Bitmap bitmap, int ratioW, int ratioH) {
        if (bitmap == null || ratioW <= 0 || ratioH <= 0) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int cropW = width;
        // long arithmetic keeps width × ratioH from overflowing. For example, 1000 × 800 at 16:9
        // gives cropH = 9000 / 16 = 562, which fits, so the crop is 1000 × 562 at offset (0, 119).
        int cropH = (int) ((long) width * ratioH / ratioW);
        // The full-width crop is taller than the bitmap, so the height is fixed instead and the
        // width is derived from it.
        if (cropH > height) {
            cropH = height;
            cropW = (int) ((long) height * ratioW / ratioH);
        }
        // A tiny bitmap with an extreme ratio can round a side down to 0, which createBitmap would
        // reject.
        if (cropW <= 0 || cropH <= 0) {
            return null;
        }
        return Bitmap.createBitmap(bitmap, (width - cropW) / 2, (height - cropH) / 2, cropW, cropH);
    }

    /**
     * Writes the bitmap as a JPEG of at most targetKb kilobytes into the cache directory: the
     * quality drops in steps down to MIN_JPEG_QUALITY, then the picture shrinks by 20% per step.
     * Returns null when it cannot be written.
     */
    public static File compressBitmapToTargetSize(Context context, Bitmap bitmap, int targetKb) {
        if (context == null || bitmap == null) {
            return null;
        }
        // long, so a large targetKb cannot overflow int.
        long limit = targetKb * 1024L;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap current = bitmap;
        int quality = 90;
        // Quality tries 90, 80, 70, 60 and 50. After that, each pass shrinks the picture to 80%
        // per side and re-encodes at 50.
        while (true) {
            out.reset();
            current.compress(Bitmap.CompressFormat.JPEG, quality, out);
            if (out.size() <= limit) {
                break;
            }
            if (quality > MIN_JPEG_QUALITY) {
                quality -= 10;
                continue;
            }
            int w = Math.round(current.getWidth() * 0.8f);
            int h = Math.round(current.getHeight() * 0.8f);
            // When a side would drop below one pixel, the loop stops and out keeps the last
            // encoding, even if it is above the limit.
            if (w < 1 || h < 1) {
                break;
            }
            Bitmap smaller = Bitmap.createScaledBitmap(current, w, h, true);
            // Only intermediate copies are recycled; the caller's bitmap stays usable.
            if (current != bitmap) {
                current.recycle();
            }
            current = smaller;
        }
        if (current != bitmap) {
            current.recycle();
        }
        // The timestamp in the name keeps results from calls in different milliseconds from
        // overwriting each other.
        File file = new File(context.getCacheDir(), "compress_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream fos = new FileOutputStream(file)) {
            out.writeTo(fos);
            return file;
        } catch (IOException e) {
            return null;
        }
    }

    /** Saves the bitmap as name.jpg into the public Pictures folder; false when it cannot. */
    public static boolean saveImageToGallery(Context context, Bitmap bitmap, String name) {
        if (context == null || bitmap == null) {
            return false;
        }
        String fileName = name + ".jpg";
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentResolver resolver = context.getContentResolver();
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
                // IS_PENDING hides the entry from other apps until the bytes are written; it is
                // cleared below only after a successful write.
                values.put(MediaStore.Images.Media.IS_PENDING, 1);
                Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    return false;
                }
                boolean written;
                try (OutputStream os = resolver.openOutputStream(uri)) {
                    written = os != null && bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
                }
                if (!written) {
                    // A failed write removes the inserted row, so no empty image is left in the
                    // gallery.
                    resolver.delete(uri, null, null);
                    return false;
                }
                values.clear();
                values.put(MediaStore.Images.Media.IS_PENDING, 0);
                resolver.update(uri, values, null, null);
                return true;
            }
            // Before Android 10, the file is written straight into the public folder, which needs
            // storage permission. The media scanner is then told about it so that galleries list
            // it.
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            if (!dir.exists() && !dir.mkdirs()) {
                return false;
            }
            File file = new File(dir, fileName);
            try (FileOutputStream fos = new FileOutputStream(file)) {
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)) {
                    return false;
                }
            }
            MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, new String[]{"image/jpeg"}, null);
            return true;
        } catch (IOException | RuntimeException e) {
            // RuntimeException also covers MediaStore and file-system failures such as
            // SecurityException.
            return false;
        }
    }

    /**
     * Downloads url into the app's Pictures folder as fileName (replacing an earlier file of that
     * name once the download is complete).
     */
    public static void downloadImage(Context context, String url, String fileName, DownloadListener listener) {
        // HttpUrl.parse returns null for anything that is not a well-formed http or https URL.
        HttpUrl httpUrl = url == null ? null : HttpUrl.parse(url);
        if (httpUrl == null) {
            postError(listener, "invalid url: " + url);
            return;
        }
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File target = new File(dir != null ? dir : context.getFilesDir(), fileName);
        // Bytes go to a .part file, so an earlier complete file under fileName survives a failed
        // or partial download.
        File temp = new File(target.getPath() + ".part");
        CLIENT.newCall(new Request.Builder().url(httpUrl).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                postError(listener, describe(e));
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Closing the body releases the connection on every path out of this block.
                try (ResponseBody body = response.body()) {
                    if (!response.isSuccessful() || body == null) {
                        postError(listener, "HTTP " + response.code());
                        return;
                    }
                    long total = body.contentLength();
                    try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(temp)) {
                        byte[] buffer = new byte[8192];
                        long done = 0;
                        int lastPercent = -1;
                        for (int n; (n = in.read(buffer)) != -1; ) {
                            out.write(buffer, 0, n);
                            done += n;
                            // For example, total 200000 and done 8192 give 4. Progress fires only
                            // when the whole percent changes, not on every buffer.
                            int percent = total > 0 ? (int) (done * 100 / total) : 0;
                            if (percent != lastPercent) {
                                lastPercent = percent;
                                listener.onImageProgress(percent, done, total);
                            }
                        }
                    }
                    // This reads as (the target exists and deleting it fails) or the rename fails.
                    // An old target is removed first because renameTo may fail onto an existing
                    // file.
                    if (target.exists() && !target.delete() || !temp.renameTo(target)) {
                        throw new IOException("cannot write " + target);
                    }
                    // Runs on OkHttp's callback thread, like onImageProgress.
                    listener.onImageSuccess(target);
                } catch (IOException e) {
                    // The partly written file is discarded; the previous target stays unless it
                    // was already deleted above.
                    temp.delete();
                    postError(listener, describe(e));
                }
            }
        });
    }

    /**
     * Some exceptions carry no message, so the class name stands in.
     */
    private static String describe(Exception e) {
        return e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
    }

    private static void postError(DownloadListener listener, String error) {
        // Errors reach the listener on the main thread wherever they were raised.
        MAIN.post(() -> listener.onImageError(error));
    }
}
