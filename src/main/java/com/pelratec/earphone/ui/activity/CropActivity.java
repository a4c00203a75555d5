/*
 * Launches uCrop's UCropFragment inside this activity and hands its result back to a calling
 * Fragment. The static helpers build a UCrop request (source, destination, an optional aspect
 * ratio and options), take its intent, point it at this class and start it for a result; each
 * overload funnels into startCrop and then start. On launch, initData turns the intent extras into
 * the fragment's arguments. The title bar's right icon triggers the crop, loadingProgress tracks
 * whether one is running, and onCropFinish toasts any error, passes the fragment's result code and
 * data back through setResult, and finishes.
 */
package com.pelratec.earphone.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.hjq.bar.TitleBar;
import com.pelratec.earphone.R;
import com.pelratec.earphone.app.AppActivity;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropFragment;
import com.yalantis.ucrop.UCropFragmentCallback;

import java.io.File;

/**
 * 图片裁剪页面。外部需要通过 Intent Extras 或 Bundle 传入 UCrop 参数。
 */
public class CropActivity extends AppActivity implements UCropFragmentCallback {

    public static final int REQUEST_CROP = 1003;

    // 原图宽高比
    public static final float SOURCE_ASPECT_RATIO = 0;

    /**
     * Mapped to ratios in the full startPresetCrop: FREE to 0 and 0 (no ratio set), RATIO_1_1 to
     * 1:1, RATIO_4_3 to 4:3.
     */
    public enum CropPreset {
        FREE,
        RATIO_1_1,
        RATIO_4_3
    }

    /**
     * Created or restored in initData; stays null when the activity finished because extras were
     * missing, which onRightClick checks.
     */
    private UCropFragment mCropFragment;
    /**
     * Mirrors the loader state reported by the fragment, so a second tap on the confirm icon is
     * ignored while a crop is running.
     */
    private boolean mCropping;

    /**
     * UCrop.getIntent builds an intent that carries the request as extras; setClass points it at
     * this activity instead, so initData can hand those extras to UCropFragment. The result
     * reaches the fragment's onActivityResult under requestCodeCrop.
     */
    public static void start(Context context, Fragment fragment, UCrop uCrop, int requestCodeCrop) {
        Intent intent = uCrop.getIntent(context);
        intent.setClass(context, CropActivity.class);
        fragment.startActivityForResult(intent, requestCodeCrop);
    }

    /**
     * No aspect ratio and no options: both ratios are SOURCE_ASPECT_RATIO and options is null, so
     * startCrop calls neither withAspectRatio nor withOptions.
     */
    public static void startCrop(Context context,
                                 Fragment fragment,
                                 Uri sourceUri,
                                 Uri destinationUri,
                                 int requestCodeCrop) {
        startCrop(context, fragment, sourceUri, destinationUri, SOURCE_ASPECT_RATIO, SOURCE_ASPECT_RATIO, null, requestCodeCrop);
    }

    /**
     * These convenience overloads fill in hideBottomControls as false and/or options as null, then
     * call the full overload that takes a destination.
     */
    public static void startPresetCrop(Context context,
                                       Fragment fragment,
                                       Uri sourceUri,
                                       Uri destinationUri,
                                       CropPreset cropPreset,
                                       int requestCodeCrop) {
        startPresetCrop(context, fragment, sourceUri, destinationUri, cropPreset, false, null, requestCodeCrop);
    }

    public static void startPresetCrop(Context context,
                                       Fragment fragment,
                                       Uri sourceUri,
                                       Uri destinationUri,
                                       CropPreset cropPreset,
                                       boolean hideBottomControls,
                                       int requestCodeCrop) {
        startPresetCrop(context, fragment, sourceUri, destinationUri, cropPreset, hideBottomControls, null, requestCodeCrop);
    }

    public static void startPresetCrop(Context context,
                                       Fragment fragment,
                                       Uri sourceUri,
                                       Uri destinationUri,
                                       CropPreset cropPreset,
                                       UCrop.Options options,
                                       int requestCodeCrop) {
        startPresetCrop(context, fragment, sourceUri, destinationUri, cropPreset, false, options, requestCodeCrop);
    }

    /**
     * cropPreset must not be null, because a switch on a null enum throws NullPointerException.
     * Options always pass through resolveOptions, so startCrop receives non-null options even when
     * the caller passed null.
     */
    public static void startPresetCrop(Context context,
                                       Fragment fragment,
                                       Uri sourceUri,
                                       Uri destinationUri,
                                       CropPreset cropPreset,
                                       boolean hideBottomControls,
                                       UCrop.Options options,
                                       int requestCodeCrop) {
        float ratioX = 0;
        float ratioY = 0;
        // Example: RATIO_4_3 gives ratioX 4 and ratioY 3, so startCrop calls withAspectRatio(4,
        // 3); FREE leaves both at 0 and no ratio is set.
        switch (cropPreset) {
            case RATIO_1_1:
                ratioX = 1;
                ratioY = 1;
                break;
            case RATIO_4_3:
                ratioX = 4;
                ratioY = 3;
                break;
            case FREE:
            default:
                break;
        }

        startCrop(context, fragment, sourceUri, destinationUri, ratioX, ratioY, resolveOptions(options, hideBottomControls), requestCodeCrop);
    }

    /**
     * Overloads without a destination fill in the defaults the same way and end in the one that
     * builds a cache file path.
     */
    public static void startPresetCrop(Context context,
                                       Fragment fragment,
                                       Uri sourceUri,
                                       CropPreset cropPreset,
                                       int requestCodeCrop) {
        startPresetCrop(context, fragment, sourceUri, cropPreset, false, null, requestCodeCrop);
    }

    public static void startPresetCrop(Context context,
                                       Fragment fragment,
                                       Uri sourceUri,
                                       CropPreset cropPreset,
                                       boolean hideBottomControls,
                                       int requestCodeCrop) {
        startPresetCrop(context, fragment, sourceUri, cropPreset, hideBottomControls, null, requestCodeCrop);
    }

    public static void startPresetCrop(Context context,
                                       Fragment fragment,
                                       Uri sourceUri,
                                       CropPreset cropPreset,
                                       UCrop.Options options,
                                       int requestCodeCrop) {
        startPresetCrop(context, fragment, sourceUri, cropPreset, false, options, requestCodeCrop);
    }

    public static void startPresetCrop(Context context,
                                       Fragment fragment,
                                       Uri sourceUri,
                                       CropPreset cropPreset,
                                       boolean hideBottomControls,
                                       UCrop.Options options,
                                       int requestCodeCrop) {
        // Only a Uri is built here; the file itself is not created. The name comes from the
        // current time in milliseconds, so two calls within the same millisecond get the same
        // path.
        File destinationFile = new File(context.getCacheDir(), "crop_" + System.currentTimeMillis() + ".png");
        startPresetCrop(context, fragment, sourceUri, Uri.fromFile(destinationFile), cropPreset, hideBottomControls, options, requestCodeCrop);
    }

    /**
     * Every start path ends here.
     */
    public static void startCrop(Context context,
                                 Fragment fragment,
                                 Uri sourceUri,
                                 Uri destinationUri,
                                 float ratioX,
                                 float ratioY,
                                 UCrop.Options options,
                                 int requestCodeCrop) {
        UCrop uCrop = UCrop.of(sourceUri, destinationUri);
        // Both ratios must be positive; a zero or negative value on either side leaves the aspect
        // ratio unset, so (4, 0) sets nothing.
        if (ratioX > 0 && ratioY > 0) {
            uCrop.withAspectRatio(ratioX, ratioY);
        }
        if (options != null) {
            uCrop.withOptions(options);
        }
        start(context, fragment, uCrop, requestCodeCrop);
    }

    /**
     * Fixed 4:3 crop, bottom controls hidden, free-style cropping off, output to a new file in the
     * cache directory.
     */
    public static void startWatchFaceCrop(Context context,
                                          Fragment fragment,
                                          Uri sourceUri,
                                          int requestCodeCrop) {
        UCrop.Options options = new UCrop.Options();
        options.setFreeStyleCropEnabled(false);
        startPresetCrop(context, fragment, sourceUri, CropPreset.RATIO_4_3, true, options, requestCodeCrop);
    }

    /**
     * Reuses and changes the caller's Options object when one is given, so the flag stays set on
     * it afterwards; with null a fresh Options is made. A false hideBottomControls never clears a
     * value already set on the options.
     */
    private static UCrop.Options resolveOptions(UCrop.Options options, boolean hideBottomControls) {
        UCrop.Options resolvedOptions = options == null ? new UCrop.Options() : options;
        if (hideBottomControls) {
            resolvedOptions.setHideBottomControls(true);
        }
        return resolvedOptions;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_crop;
    }

    @Override
    protected void initView() {
        setTitle(R.string.app_crop);
        setRightIcon(R.drawable.ic_crop_confirm);
    }

    @Override
    protected void initData() {
        // After recreation the fragment manager restores the fragment under UCropFragment.TAG;
        // re-binding the callback to this instance and returning keeps a second fragment from
        // being added.
        mCropFragment = (UCropFragment) getSupportFragmentManager().findFragmentByTag(UCropFragment.TAG);
        if (mCropFragment != null) {
            mCropFragment.setCallback(this);
            return;
        }

        Bundle extras = getIntent().getExtras();
        // Without extras there is no crop request, so the activity finishes at once with result
        // code -2.
        if (extras == null) {
            setResult(-2);
            finish();
        } else {
            // The extras are copied into a new Bundle that becomes the fragment arguments;
            // committing now attaches the fragment before any confirm tap can arrive.
            mCropFragment = UCropFragment.newInstance(new Bundle(extras));
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fl_crop_container, mCropFragment, UCropFragment.TAG)
                    .commitNowAllowingStateLoss();
        }
    }

    /**
     * TitleBar.OnRightClickListener
     */
    @Override
    public void onRightClick(TitleBar titleBar) {
        // Ignored while a crop runs or when no fragment exists.
        if (!mCropping && mCropFragment != null) {
            mCropFragment.cropAndSaveImage();
        }
    }

    @Override
    public void loadingProgress(boolean showLoader) {
        // Called by the fragment through UCropFragmentCallback; mCropping simply follows the
        // loader flag.
        mCropping = showLoader;
        if (showLoader) {
            showDialog(getString(R.string.app_crop_loading));
        } else {
            hideDialog();
        }
    }

    @Override
    public void onCropFinish(UCropFragment.UCropResult result) {
        // On UCrop.RESULT_ERROR, the throwable stored in the result data is shown, or a generic
        // failure string when the throwable or its message is missing.
        if (result.mResultCode == UCrop.RESULT_ERROR && result.mResultData != null) {
            Throwable error = UCrop.getError(result.mResultData);
            if (error != null && error.getMessage() != null) {
                toast(error.getMessage());
            } else {
                toast(getString(R.string.app_crop_failed));
            }
        }

        // Every outcome, success or error, is passed to the caller unchanged.
        setResult(result.mResultCode, result.mResultData);
        finish();
    }
}
