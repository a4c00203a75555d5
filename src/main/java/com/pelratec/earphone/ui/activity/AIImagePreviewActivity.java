/*
 * Shows one image whose URL arrives in the launch intent, and saves it to the gallery on a long
 * press. start packs the URL under EXTRA_IMAGE_URL, and initData reads it back and loads it into
 * mIvPreview with Glide. saveCurrentImage either saves the bitmap already on screen or downloads
 * the URL, and the DownloadListener callbacks below then finish the save.
 */
package com.pelratec.earphone.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.widget.ImageView;

import com.pelratec.earphone.R;
import com.pelratec.earphone.app.AppActivity;
import com.pelratec.earphone.http.glide.GlideApp;
import com.pelratec.earphone.utils.image.ImageUtil;

import java.io.File;

public class AIImagePreviewActivity extends AppActivity implements ImageUtil.DownloadListener  {

    private static final String EXTRA_IMAGE_URL = "image_url";

    private ImageView mIvPreview;

    private String imageUrl;

    /**
     * Does nothing when the context is null or the URL is null or empty, so the page is never
     * opened without something to load.
     */
    public static void start(Context context, String imageUrl) {
        if (context == null || TextUtils.isEmpty(imageUrl)) {
            return;
        }
        Intent intent = new Intent(context, AIImagePreviewActivity.class);
        intent.putExtra(EXTRA_IMAGE_URL, imageUrl);
        context.startActivity(intent);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_ai_image_preview;
    }

    @Override
    protected void initView() {
        mIvPreview = findViewById(R.id.iv_preview);
        setTitle(R.string.app_ai_image_preview_title);
        mIvPreview.setOnLongClickListener(view -> {
            saveCurrentImage();
            return true;
        });
    }

    @Override
    protected void initData() {
        // An empty URL closes the page at once, since there would be nothing to load or save.
        imageUrl = getIntent().getStringExtra(EXTRA_IMAGE_URL);
        if (TextUtils.isEmpty(imageUrl)) {
            finish();
            return;
        }
        GlideApp.with(this)
                .load(imageUrl)
                .fitCenter()
                .error(R.drawable.image_error_ic)
                .into(mIvPreview);
    }

    /**
     * Runs on long press and returns early unless hasFilePermission reports true. It prefers the
     * bitmap already shown. Only when the view holds no BitmapDrawable does it download the URL,
     * and the outcome then arrives in onImageSuccess or onImageError.
     */
    private void saveCurrentImage() {
        if (!hasFilePermission()) {
            return;
        }

        Bitmap bitmap = extractBitmap();

        if (bitmap != null) {
            // The name carries the current time in milliseconds, so repeated saves get distinct
            // names.
            toast(ImageUtil.saveImageToGallery(this, bitmap, "ai_image_" + System.currentTimeMillis()) ? R.string.app_gallery_gallery_save : R.string.app_find_image_fail);
            return;
        }

        if (TextUtils.isEmpty(imageUrl)) {
            toast(R.string.app_find_image_fail);
            return;
        }

        ImageUtil.downloadImage(this, imageUrl, "ai_preview_" + System.currentTimeMillis() + ".png", this);
    }

    /**
     * Returns null for any drawable that is not a BitmapDrawable, including no drawable at all.
     */
    private Bitmap extractBitmap() {
        if (!(mIvPreview.getDrawable() instanceof BitmapDrawable)) {
            return null;
        }
        return ((BitmapDrawable) mIvPreview.getDrawable()).getBitmap();
    }

    @Override
    public void onImageProgress(int progress, long downloaded, long total) {
    }

    @Override
    public void onImageSuccess(File savedFile) {
        // Decodes the downloaded file back into a bitmap and saves that. A missing path and a file
        // that fails to decode both end in the failure toast.
        if (savedFile == null || TextUtils.isEmpty(savedFile.getAbsolutePath())) {
            toast(R.string.app_find_image_fail);
            return;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(savedFile.getAbsolutePath());
        if (bitmap == null) {
            toast(R.string.app_find_image_fail);
            return;
        }
        boolean saved = ImageUtil.saveImageToGallery(this, bitmap, "ai_image_" + System.currentTimeMillis());
        toast(saved ? R.string.app_gallery_gallery_save : R.string.app_find_image_fail);
    }

    @Override
    public void onImageError(String error) {
        // Shows the listener's error text when there is one, and otherwise the generic failure
        // string.
        toast(TextUtils.isEmpty(error) ? getString(R.string.app_find_image_fail) : error);
    }
}
