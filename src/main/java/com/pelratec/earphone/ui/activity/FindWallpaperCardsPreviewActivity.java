/*
 * Previews one wallpaper or card image passed in as JSON, lists the other items from the shared
 * media repository as recommendations, and sends the chosen image to the connected device. Tapping
 * apply needs the transfer helper's size info to be ready. It then reuses an already downloaded
 * file or downloads one through ImageUtil, and the download's success callback starts the
 * transfer. Transfer progress, success and failure, BLE write failures and download errors all
 * drive one loading dialog, the button state, the keep-screen-on flag and deletion of the
 * temporary file. Listeners attached in initData are detached in onDestroy.
 */
package com.pelratec.earphone.ui.activity;

import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.hjq.shape.view.ShapeButton;
import com.pelratec.earphone.R;
import com.pelratec.earphone.app.AppActivity;
import com.pelratec.earphone.base.BaseAdapter;
import com.pelratec.earphone.device.BleUtil;
import com.pelratec.earphone.http.glide.GlideRoundImageView;
import com.pelratec.earphone.model.repository.CommonRepository;
import com.pelratec.earphone.model.response.WallpaperCardResponse;
import com.pelratec.earphone.ui.adapter.FindWallpaperCardsAdapter;
import com.pelratec.earphone.ui.dialog.LoadingDialog;
import com.pelratec.earphone.utils.ALog;
import com.pelratec.earphone.utils.DensyUtil;
import com.pelratec.earphone.utils.image.ImageUtil;
import com.pelratec.earphone.utils.image.WallpaperTransferHelper;
import com.pelratec.earphone.views.GridSpaceDecoration;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FindWallpaperCardsPreviewActivity extends AppActivity
        implements BleUtil.OnWriteFailListener, ImageUtil.DownloadListener {

    private ImageView mIvPreview;
    private RecyclerView mRvRecommend;
    private ShapeButton mBtnApplication;

    // 其他推荐
    private FindWallpaperCardsAdapter recommendAdapter;

    /**
     * The downloaded image, set by onImageSuccess and deleted and nulled by every success or
     * failure path; while it is non-null and exists, a repeat tap skips the download.
     */
    private File file;
    /**
     * The item being previewed: its url is what apply downloads, and its id excludes it from the
     * recommendations.
     */
    private WallpaperCardResponse.DataBean.ListBean data;

    // 传输
    private WallpaperTransferHelper mTransferHelper;

    /**
     * Null means no dialog is showing; each ending path dismisses and nulls it, so the next
     * transfer builds a fresh dialog that starts at 0%.
     */
    private LoadingDialog.Builder builder;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_find_wallpaper_cards_preview;
    }

    @Override
    protected void initView() {

        mIvPreview = findViewById(R.id.iv_preview);
        mRvRecommend = findViewById(R.id.rv_recommend);
        mBtnApplication = findViewById(R.id.btn_application);
        setOnClickListener(mBtnApplication);

        recommendAdapter = new FindWallpaperCardsAdapter(this);
        recommendAdapter.setOnItemClickListener(new BaseAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView recyclerView, View itemView, int position) {
                // Only the preview and data change here; the recommendation list is not
                // refiltered, so the newly shown item stays in the grid.
                data = recommendAdapter.getItem(position);
                GlideRoundImageView.imageRoundUrl(FindWallpaperCardsPreviewActivity.this, mIvPreview, data.getUrl(),40);
            }
        });
        mRvRecommend.setLayoutManager(new GridLayoutManager(this, 3));
        mRvRecommend.addItemDecoration(new GridSpaceDecoration(3,DensyUtil.dp2px(this,14),true));
        mRvRecommend.setAdapter(recommendAdapter);
        applyNavigationBarInsetPaddingToContent();
    }

    @Override
    protected void initData() {
        // The title uses type 0 for wallpaper; any other value, including the default -1 when the
        // extra is missing, gives the cards title.
        data = new Gson().fromJson(getIntent().getStringExtra("data"), WallpaperCardResponse.DataBean.ListBean.class);
        int type = getIntent().getIntExtra("type", -1);
        setTitle(type == 0 ? R.string.app_find_wallpaper_preview :  R.string.app_find_cards_preview);

        GlideRoundImageView.imageRoundUrl(this, mIvPreview, data.getUrl(),40);

        BleUtil.getInstance().setOnWriteFailListener(this);

        mTransferHelper = new WallpaperTransferHelper();

        // Size info is requested at once so that isSizeReady can already be true when the user
        // taps apply.
        mTransferHelper.registerListener();
        mTransferHelper.requestSizeInfo();


        mTransferHelper.setListener(new WallpaperTransferHelper.OnTransferListener() {
            @Override
            public void onProgress(int progress) {
                // Progress arriving after the dialog was dismissed is dropped; progress 45 shows
                // "45%".
                if (builder != null)
                    builder.setLoading(progress + "%",getString(R.string.app_find_image_loading),progress);
            }

            @Override
            public void onSuccess() {
                if (builder != null) {
                    builder.dismiss();
                    builder = null;
                }
                // The file is deleted after a successful send, so the next apply downloads it
                // again.
                if (file != null && file.exists()) {
                    file.delete();
                    file = null;
                }
                mBtnApplication.setEnabled(true);
                mBtnApplication.setAlpha(1.0f);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }

            @Override
            public void onFail(String msg) {
                ALog.d("onFail",msg);
                toast(msg);
                if (builder != null) {
                    builder.dismiss();
                    builder = null;
                }
                if (file != null && file.exists()) {
                    file.delete();
                    file = null;
                }
                mBtnApplication.setEnabled(true);
                mBtnApplication.setAlpha(1.0f);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }

            @Override
            public void onSizeInfo(int w, int h, int fileMtu, int scaleType) {
                // 可以保存表盘尺寸信息
            }
        });


        CommonRepository.mMediaRepository.wallpaperCardsListMutableLiveData.observe(this, listBeans -> {
            if (listBeans == null || listBeans.isEmpty())
                return;


            List<WallpaperCardResponse.DataBean.ListBean> recommendList = new ArrayList<>();
            for (WallpaperCardResponse.DataBean.ListBean bean : listBeans) {
                // Items with a null id are dropped, and so is the current item; ids A, B and null
                // with current B give [A].
                if (bean.getId() != null && !bean.getId().equals(data.getId())){
                    recommendList.add(bean);
                }
            }

            recommendAdapter.setData(recommendList);
        });
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        if (view == mBtnApplication) {
            // 检查连接状态
            if (!mTransferHelper.isSizeReady()) {
                // A helper without size info is reported as a disconnected device, and size info
                // is requested again so a later tap can succeed.
                toast(R.string.app_home_device_disconnected);
                mTransferHelper.requestSizeInfo();
                return;
            }

            if (hasFilePermission()) {
                // 检查文件是否已存在，避免重复下载和传输
                if (file != null && file.exists()) {
                    startTransfer(file);
                    return;
                }

                // 网络原因下载图片保存到指定路径
                ALog.d("壁纸下载地址",data.getUrl());
                // The image is saved under a fixed name, and the result comes back through
                // onImageSuccess or onImageError on this activity.
                ImageUtil.downloadImage(this, data.getUrl(), "hoth_card.png",this);
            }
        }
    }

    /**
     * 开始传输图片到手表
     */
    private void startTransfer(File file) {
        // 禁用按钮，显示进度条
       runOnUiThread(()->{
           // These UI changes are posted because startTransfer can be reached from the download
           // callback; processImage below runs on the calling thread right away, possibly before
           // the dialog is shown.
           mBtnApplication.setEnabled(false);
           mBtnApplication.setAlpha(0.3f);
           if (builder == null) {
               builder = new LoadingDialog.Builder(FindWallpaperCardsPreviewActivity.this)
                       .setLoading("0%", getString(R.string.app_find_image_loading), 0);
           }
           builder.show();
           // 保持屏幕唤醒
           getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
       });

        // 开始传输
        mTransferHelper.processImage(file);
    }

    // 图片下载完成后开始传输
    @Override
    public void onImageSuccess(File file) {
        // The file is kept so the ending callbacks can delete it and so a later tap can reuse it.
        this.file = file;
        startTransfer(file);
    }

    @Override
    public void onImageError(String error) {
        // The keep-screen-on flag is not cleared here because it is only set in startTransfer,
        // which does not run when the download fails.
        toast(error);
        if (builder != null) {
            builder.dismiss();
            builder = null;
        }
        if (this.file != null && this.file.exists()) {
            this.file.delete();
            this.file = null;
        }
        mBtnApplication.setEnabled(true);
        mBtnApplication.setAlpha(1.0f);
    }

    @Override
    public void onImageProgress(int progress, long currentBytes, long totalBytes) {
    }

    @Override
    public void onDataResult(int what, String result, Object data) {
        super.onDataResult(what, result, data);
        // Result code 0 posts true to deleteWallpaperMutableLiveData, which postValue allows from
        // any thread, and closes the screen.
        if (what == 0) {
            CommonRepository.mMediaRepository.deleteWallpaperMutableLiveData.postValue(true);
            finish();
        }
    }

    @Override
    public void onWriteFail() {
        // A failed BLE write is cleaned up like a failed transfer, but shows a fixed message.
        toast(R.string.app_find_image_fail);
        if (builder != null) {
            builder.dismiss();
            builder = null;
        }
        if (this.file != null && this.file.exists()) {
            this.file.delete();
            this.file = null;
        }
        mBtnApplication.setEnabled(true);
        mBtnApplication.setAlpha(1.0f);
        // 取消屏幕常亮
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onDestroy() {
        // Clearing the singleton's listener stops BleUtil from calling back into this destroyed
        // activity.
        BleUtil.getInstance().setOnWriteFailListener(null);
        if (mTransferHelper != null) {
            mTransferHelper.setListener(null);
            mTransferHelper.unregisterListener();
        }
        super.onDestroy();
    }
}
