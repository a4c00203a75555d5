package com.pelratec.earphone.utils.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * Prepares a wallpaper for the device: the image is scaled to cover the screen, center-cropped and
 * turned clockwise by angle degrees, and the result is always width x height pixels.
 */
public class ImageCompressor {

    /**
     * @param angle rotation in degrees (0/90/180/270). For 90 and 270 the picture is fitted to a
     *              height x width frame first, so it fills the width x height buffer once turned.
     * @return the bitmap, or null when the file cannot be decoded or a size is not positive
     */
    public static Bitmap processImage(String imagePath, int width, int height, int angle) {
        if (imagePath == null || width <= 0 || height <= 0) {
            return null;
        }
        // Math.abs makes -90 and 270 count as quarter turns too.
        boolean quarterTurn = Math.abs(angle) % 180 == 90;
        int frameW = quarterTurn ? height : width;
        int frameH = quarterTurn ? width : height;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decode(imagePath, options);
        // The bounds pass decodes no pixels. A size of zero means the file is unreadable or not an
        // image.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        // Halve while the decoded image still covers the frame, to save memory on large photos.
        int sample = 1;
        // This keeps the decoded image at least frame size, so the later scale never has to
        // enlarge a subsampled copy. Example: 4000x3000 into a 1000x750 frame stops at sample 4
        // (1000x750).
        while (options.outWidth / (sample * 2) >= frameW && options.outHeight / (sample * 2) >= frameH) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap source = decode(imagePath, options);
        if (source == null) {
            return null;
        }

        // Taking the larger ratio makes the picture cover the frame. The overflow falls outside
        // the canvas, which crops it.
        float scale = Math.max(frameW / (float) source.getWidth(), frameH / (float) source.getHeight());
        Matrix matrix = new Matrix();
        // The order matters: center the source on the origin, scale, rotate about that center,
        // then move to the output's center. This keeps the crop centered for any angle.
        matrix.postTranslate(-source.getWidth() / 2f, -source.getHeight() / 2f);
        matrix.postScale(scale, scale);
        matrix.postRotate(angle);
        matrix.postTranslate(width / 2f, height / 2f);

        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new Canvas(result).drawBitmap(source, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
        // Only the result is returned, so the decoded source is freed here.
        source.recycle();
        return result;
    }

    private static Bitmap decode(String path, BitmapFactory.Options options) {
        try (FileInputStream in = new FileInputStream(path)) {
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            return null;
        }
    }
}
