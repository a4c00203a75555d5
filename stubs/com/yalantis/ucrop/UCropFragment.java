// Small replacement for com.yalantis.ucrop.UCropFragment (uCrop library): shows the source image
// with the crop frame (centred, at the requested aspect ratio, or the whole image without one)
// and, on cropAndSaveImage, writes that part to the destination Uri and reports to the callback.
package com.yalantis.ucrop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.exifinterface.media.ExifInterface;
import androidx.fragment.app.Fragment;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class UCropFragment extends Fragment {

    public static final String TAG = "UCropFragment";

    private static final int MAX_PREVIEW_SIDE = 1440;
    private static final int MAX_CROP_SIDE = 4096;

    private UCropFragmentCallback mCallback;

    public static UCropFragment newInstance(Bundle uCrop) {
        UCropFragment fragment = new UCropFragment();
        fragment.setArguments(uCrop);
        return fragment;
    }

    public void setCallback(UCropFragmentCallback callback) {
        mCallback = callback;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof UCropFragmentCallback) {
            mCallback = (UCropFragmentCallback) context;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Unlike uCrop's fragment, this view has no gestures or controls, and the free-style and
        // hide-bottom-controls options are never read.
        CropPreviewView view = new CropPreviewView(inflater.getContext(), aspectRatio());
        view.setBackgroundColor(Color.BLACK);
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        try {
            view.setImageBitmap(decode(inflater.getContext(), inputUri(), MAX_PREVIEW_SIDE));
        } catch (IOException | RuntimeException e) {
            // Nothing to preview; cropAndSaveImage reports the error.
        }
        return view;
    }

    public void cropAndSaveImage() {
        Context context = requireContext().getApplicationContext();
        Uri input = inputUri();
        Uri output = requireArguments().getParcelable(UCrop.EXTRA_OUTPUT_URI);
        float ratio = aspectRatio();
        if (mCallback != null) {
            mCallback.loadingProgress(true);
        }
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            UCropResult result;
            try {
                Bitmap source = decode(context, input, MAX_CROP_SIDE);
                // uCrop crops what the user moved, scaled or rotated under the frame; here the
                // crop is always the centred rectangle that cropRect gives.
                Rect rect = cropRect(source.getWidth(), source.getHeight(), ratio);
                Bitmap cropped = Bitmap.createBitmap(source, rect.left, rect.top, rect.width(), rect.height());
                try (OutputStream out = "file".equals(output.getScheme()) ? new FileOutputStream(output.getPath())
                        : context.getContentResolver().openOutputStream(output)) {
                    if (out == null) {
                        throw new IOException("Cannot write " + output);
                    }
                    // uCrop takes the format and quality from its options, JPEG at 90 by default;
                    // this stub picks PNG from a .png path alone.
                    boolean png = output.getPath() != null && output.getPath().toLowerCase().endsWith(".png");
                    cropped.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
                }
                // uCrop's result also carries the crop's aspect ratio, size and offsets; this one
                // carries only the output Uri.
                result = new UCropResult(Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, output));
            } catch (IOException | RuntimeException | OutOfMemoryError e) {
                Throwable error = e instanceof OutOfMemoryError ? new IOException(e.getMessage()) : e;
                result = new UCropResult(UCrop.RESULT_ERROR, new Intent().putExtra(UCrop.EXTRA_ERROR, error));
            }
            UCropResult finalResult = result;
            main.post(() -> {
                if (mCallback != null) {
                    mCallback.loadingProgress(false);
                    mCallback.onCropFinish(finalResult);
                }
            });
        }).start();
    }

    private Uri inputUri() {
        return requireArguments().getParcelable(UCrop.EXTRA_INPUT_URI);
    }

    /** width / height of the crop, or 0 for the whole image. */
    private float aspectRatio() {
        Bundle args = requireArguments();
        float x = args.getFloat(UCrop.EXTRA_ASPECT_RATIO_X);
        float y = args.getFloat(UCrop.EXTRA_ASPECT_RATIO_Y);
        return x > 0 && y > 0 ? x / y : 0;
    }

    static Rect cropRect(int width, int height, float ratio) {
        int w = width;
        int h = height;
        if (ratio > 0) {
            if ((float) width / height > ratio) {
                w = Math.max(1, Math.round(height * ratio));
            } else {
                h = Math.max(1, Math.round(width / ratio));
            }
        }
        int left = (width - w) / 2;
        int top = (height - h) / 2;
        return new Rect(left, top, left + w, top + h);
    }

    /** Decodes the image no larger than maxSide on its long side, turned upright by its EXIF data. */
    private static Bitmap decode(Context context, Uri uri, int maxSide) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, options);
        }
        options.inSampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > maxSide) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap bitmap;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            bitmap = BitmapFactory.decodeStream(in, null, options);
        }
        if (bitmap == null) {
            throw new IOException("Cannot decode " + uri);
        }
        int degrees;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            degrees = in == null ? 0 : new ExifInterface(in).getRotationDegrees();
        }
        if (degrees == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    public static class UCropResult {

        public int mResultCode;
        public Intent mResultData;

        public UCropResult(int resultCode, Intent data) {
            mResultCode = resultCode;
            mResultData = data;
        }
    }

    /** The image with everything outside the crop frame dimmed. */
    private static class CropPreviewView extends AppCompatImageView {

        private final float mRatio;
        private final Paint mMask = new Paint();
        private final Paint mFrame = new Paint(Paint.ANTI_ALIAS_FLAG);

        CropPreviewView(Context context, float ratio) {
            super(context);
            mRatio = ratio;
            mMask.setColor(0x99000000);
            mFrame.setStyle(Paint.Style.STROKE);
            mFrame.setColor(Color.WHITE);
            mFrame.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (getDrawable() == null) {
                return;
            }
            RectF image = new RectF(getDrawable().getBounds());
            getImageMatrix().mapRect(image);
            image.offset(getPaddingLeft(), getPaddingTop());
            Rect crop = cropRect(Math.round(image.width()), Math.round(image.height()), mRatio);
            RectF frame = new RectF(crop);
            frame.offset(image.left, image.top);
            canvas.drawRect(image.left, image.top, image.right, frame.top, mMask);
            canvas.drawRect(image.left, frame.bottom, image.right, image.bottom, mMask);
            canvas.drawRect(image.left, frame.top, frame.left, frame.bottom, mMask);
            canvas.drawRect(frame.right, frame.top, image.right, frame.bottom, mMask);
            canvas.drawRect(frame, mFrame);
        }
    }
}
