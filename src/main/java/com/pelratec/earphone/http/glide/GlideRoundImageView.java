/*
 * The three single-radius loaders for URL, resource and bitmap all go through round, which applies
 * one corner radius. The per-corner URL loader builds GranularRoundedCorners itself and can report
 * the outcome through ImageLoadListener. Every path, clear included, first checks usable, and each
 * radius goes through px before Glide sees it.
 */
package com.pelratec.earphone.http.glide;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.GranularRoundedCorners;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.pelratec.earphone.utils.DensyUtil;

/**
 * Loads images into an ImageView center-cropped with rounded corners (not a view itself). Radii
 * are in dp. Loads for a finishing or destroyed activity are skipped.
 */
public class GlideRoundImageView {

    /**
     * Callback for the per-corner URL load; both methods are called from Glide's request listener.
     */
    public interface ImageLoadListener {
        void onLoadSuccess();

        void onLoadFailed(@Nullable Exception e);
    }

    public static void imageRoundUrl(Context context, ImageView imageView, String url, int radius) {
        round(context, imageView, url, radius);
    }

    public static void imageRoundResId(Context context, ImageView imageView, @DrawableRes int resId, int radius) {
        round(context, imageView, resId, radius);
    }

    public static void imageRoundBitmap(Context context, ImageView imageView, Bitmap bitmap, int radius) {
        round(context, imageView, bitmap, radius);
    }

    /** Per-corner radii in Glide's order: top-left, top-right, bottom-right, bottom-left. */
    public static void imageRoundUrl(Context context, ImageView imageView, String url,
                                     int topLeft, int topRight, int bottomRight, int bottomLeft) {
        imageRoundUrl(context, imageView, url, topLeft, topRight, bottomRight, bottomLeft, null);
    }

    public static void imageRoundUrl(Context context, ImageView imageView, String url,
                                     int topLeft, int topRight, int bottomRight, int bottomLeft,
                                     @Nullable ImageLoadListener listener) {
        if (!usable(context)) {
            return;
        }
        // CenterCrop runs first, so the corners are rounded on the cropped bitmap that fills the
        // view rather than on the source image.
        RequestBuilder<Drawable> request = Glide.with(context).load(url).transform(new CenterCrop(),
                new GranularRoundedCorners(px(context, topLeft), px(context, topRight),
                        px(context, bottomRight), px(context, bottomLeft)));
        if (listener != null) {
            request = request.listener(new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(@Nullable GlideException e, @Nullable Object model,
                                            @NonNull Target<Drawable> target, boolean isFirstResource) {
                    // Returning false leaves Glide to handle the failure as usual, such as showing
                    // an error drawable; the listener only observes.
                    listener.onLoadFailed(e);
                    return false;
                }

                @Override
                public boolean onResourceReady(@NonNull Drawable resource, @NonNull Object model, Target<Drawable> target,
                                               @NonNull DataSource dataSource, boolean isFirstResource) {
                    // False again lets Glide put the drawable into the view itself.
                    listener.onLoadSuccess();
                    return false;
                }
            });
        }
        request.into(imageView);
    }

    /** Cancels the view's pending load and frees what it shows. */
    public static void clear(Context context, ImageView imageView) {
        if (usable(context)) {
            Glide.with(context).clear(imageView);
        }
    }

    /**
     * Shared by the three single-radius loaders; the model is a URL string, a resource id or a
     * Bitmap, all of which Glide's load accepts.
     */
    private static void round(Context context, ImageView imageView, Object model, int radius) {
        if (!usable(context)) {
            return;
        }
        RequestBuilder<Drawable> request = Glide.with(context).load(model);
        // Glide's RoundedCorners only accepts a positive radius, so a radius that converts to 0 px
        // or less falls back to center-crop alone.
        int px = px(context, radius);
        (px > 0 ? request.transform(new CenterCrop(), new RoundedCorners(px)) : request.transform(new CenterCrop()))
                .into(imageView);
    }

    private static int px(Context context, int dp) {
        return DensyUtil.dp2px(context, dp);
    }

    /**
     * Glide.with throws for a destroyed activity, hence the activity check; any other context
     * passes if it is not null.
     */
    private static boolean usable(Context context) {
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            return !activity.isFinishing() && !activity.isDestroyed();
        }
        return context != null;
    }
}
