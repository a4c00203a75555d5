/*
 * Lets the user pick a gallery image, crop it to 4:3 and preview it with a time and date overlay,
 * then send it to the connected device as a custom watch face. Two grids set where the overlay
 * sits and what colour it is. The picked image passes through onActivityResult twice: the gallery
 * result starts the crop, and the crop result is decoded, compressed into mSelectedImageFile and
 * shown. Install needs that file plus size info from WallpaperTransferHelper, requested in
 * initData. It then shows a progress dialog, keeps the screen on and hands the file to
 * processImage with a callback that sends the position and colour through BLEKit. Success,
 * transfer failure and BLE write failure each dismiss the dialog, re-enable the button and clear
 * the keep-screen-on flag.
 */
package com.pelratec.earphone.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.hjq.shape.layout.ShapeLinearLayout;
import com.hjq.shape.view.ShapeButton;
import com.hjq.shape.view.ShapeView;
import com.pelratec.earphone.R;
import com.pelratec.earphone.app.AppActivity;
import com.pelratec.earphone.app.AppAdapter;
import com.pelratec.earphone.app.AppFragment;
import com.pelratec.earphone.base.BaseAdapter;
import com.pelratec.earphone.device.BLEKit;
import com.pelratec.earphone.device.BleUtil;
import com.pelratec.earphone.http.glide.GlideRoundImageView;
import com.pelratec.earphone.ui.activity.CropActivity;
import com.pelratec.earphone.ui.dialog.LoadingDialog;
import com.pelratec.earphone.utils.image.ImageUtil;
import com.pelratec.earphone.utils.image.WallpaperTransferHelper;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Implements OnWriteFailListener so that BleUtil can report a failed write back into the install
 * flow.
 */
public class CustomWatchFaceFragment extends AppFragment<AppActivity> implements View.OnClickListener, BleUtil.OnWriteFailListener {

    private View mClPreviewContainer, mLlAddBg, mBtnRestoreDefault;
    private ImageView mIvPreview;
    private LinearLayout mLlTimeContainer;
    private TextView mTvTime, mTvDate;
    private RecyclerView mRvPosition, mRvColor;
    private PositionAdapter mPositionAdapter;
    private ColorAdapter mColorAdapter;
    private ShapeButton mBtnInstall;

    /**
     * Created in initData, not initView; the install branch of onClick calls it without a null
     * check.
     */
    private WallpaperTransferHelper mTransferHelper;
    /**
     * Compressed output of the last successful crop. It is null before any crop and after "restore
     * default", and install refuses while it is null or the file no longer exists.
     */
    private File mSelectedImageFile;
    /**
     * Grid entries in display order; a cell's index becomes mTimePosition, and only indices 0 to 4
     * move the overlay.
     */
    private String[] mPositions;

    /**
     * Index of the chosen overlay spot, which is 4 (centre) by default. The device receives it
     * plus one, so the default sends 5.
     */
    private int mTimePosition = 4;
    /**
     * Index into mColors; 0 is the first entry, #FFFFFF.
     */
    private int mTimeColorIndex = 0;
    /**
     * Lets onActivityResult tell the gallery result apart from CropActivity.REQUEST_CROP.
     */
    private static final int REQ_GALLERY = 1001;
    /**
     * Created on the first install and reused after that; until then it is null, which is why
     * every callback checks it.
     */
    private LoadingDialog.Builder builder;

    /**
     * Order matters: the device receives mColors[mTimeColorIndex], and the colour grid shows these
     * entries by index, so reordering changes what each cell sends.
     */
    private int[] mColors = new int[]{
            Color.parseColor("#FFFFFF"), Color.parseColor("#000000"), Color.parseColor("#F44336"),
            Color.parseColor("#FF9800"), Color.parseColor("#FFEB3B"), Color.parseColor("#4CAF50"),
            Color.parseColor("#00BCD4"), Color.parseColor("#2196F3"), Color.parseColor("#3F51B5"),
            Color.parseColor("#9C27B0"), Color.parseColor("#E91E63"), Color.parseColor("#795548")
    };

    public static CustomWatchFaceFragment newInstance() {
        return new CustomWatchFaceFragment();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_custom_watch_face;
    }

    @Override
    protected void initView() {
        mClPreviewContainer = findViewById(R.id.cl_preview_container);
        mLlAddBg = findViewById(R.id.ll_add_bg);
        mIvPreview = findViewById(R.id.iv_preview);
        mLlTimeContainer = findViewById(R.id.ll_time_container);
        mTvTime = findViewById(R.id.tv_time);
        mTvDate = findViewById(R.id.tv_date);
        mBtnRestoreDefault = findViewById(R.id.btn_restore_default);
        mRvPosition = findViewById(R.id.rv_position);
        mRvColor = findViewById(R.id.rv_color);
        mBtnInstall = findViewById(R.id.btn_install);
        // The order of this array must match the index cases in updateTimePosition.
        mPositions = getResources().getStringArray(R.array.app_watch_face_positions);

        setOnClickListener(mClPreviewContainer, mBtnRestoreDefault, mBtnInstall);

        // 初始化位置列表
        mPositionAdapter = new PositionAdapter(getAttachActivity());
        // Stores the tapped index, redraws every cell so the old highlight clears, then moves the
        // overlay on the preview.
        mPositionAdapter.setOnItemClickListener((recyclerView, itemView, position) -> {
            mTimePosition = position;
            mPositionAdapter.notifyDataSetChanged();
            updateTimePosition();
        });
        // Three columns, so five positions take two rows.
        mRvPosition.setLayoutManager(new GridLayoutManager(getAttachActivity(), 3));
        mRvPosition.setAdapter(mPositionAdapter);
        mPositionAdapter.setData(Arrays.asList(mPositions));

        // 初始化颜色列表
        mColorAdapter = new ColorAdapter(getAttachActivity());
        // Only the preview text changes here; the colour reaches the device at install time as
        // mColors[mTimeColorIndex].
        mColorAdapter.setOnItemClickListener((recyclerView, itemView, position) -> {
            mTimeColorIndex = position;
            mColorAdapter.notifyDataSetChanged();
            mTvTime.setTextColor(mColors[mTimeColorIndex]);
            mTvDate.setTextColor(mColors[mTimeColorIndex]);
        });
        // Six columns, so the twelve colours fill two rows.
        mRvColor.setLayoutManager(new GridLayoutManager(getAttachActivity(), 6));
        mRvColor.setAdapter(mColorAdapter);
        // Boxes the int array into a List because the adapter is typed on Integer.
        List<Integer> colors = new ArrayList<>();
        for (int c : mColors) colors.add(c);
        mColorAdapter.setData(colors);

        // Fills the overlay text and applies the default centre placement before any image is
        // chosen.
        updateTimeText();
        updateTimePosition();
    }

    /**
     * Maps the position index to constraint biases and text alignment: 0 is top-left, 1
     * bottom-left, 2 top-right, 3 bottom-right and 4 centre. For example, index 3 sets both biases
     * to 0.9 and uses END gravity, so the text hugs the right edge near the bottom corner. An
     * index outside 0 to 4 leaves the params as they were.
     */
    private void updateTimePosition() {
        ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) mLlTimeContainer.getLayoutParams();
        if (mTimePosition == 0) {
            lp.verticalBias = 0.1f;
            lp.horizontalBias = 0.1f;
            applyTimeGravity(Gravity.START);
        } else if (mTimePosition == 1) {
            lp.verticalBias = 0.9f;
            lp.horizontalBias = 0.1f;
            applyTimeGravity(Gravity.START);
        } else if (mTimePosition == 2) {
            lp.verticalBias = 0.1f;
            lp.horizontalBias = 0.9f;
            applyTimeGravity(Gravity.END);
        } else if (mTimePosition == 3) {
            lp.verticalBias = 0.9f;
            lp.horizontalBias = 0.9f;
            applyTimeGravity(Gravity.END);
        } else if (mTimePosition == 4) {
            lp.verticalBias = 0.5f;
            lp.horizontalBias = 0.5f;
            applyTimeGravity(Gravity.CENTER_HORIZONTAL);
        }
        // Reassigning the mutated params is what makes the layout take the new biases.
        mLlTimeContainer.setLayoutParams(lp);
    }

    /**
     * Aligns both the container's children and each TextView's own text, so multi-line text lines
     * up with the chosen corner.
     */
    private void applyTimeGravity(int gravity) {
        mLlTimeContainer.setGravity(gravity);
        // Any gravity other than END or CENTER_HORIZONTAL falls back to view-start alignment,
        // START included.
        int textAlignment = (gravity == Gravity.END) ? View.TEXT_ALIGNMENT_VIEW_END :
                (gravity == Gravity.CENTER_HORIZONTAL) ? View.TEXT_ALIGNMENT_CENTER :
                        View.TEXT_ALIGNMENT_VIEW_START;
        mTvTime.setTextAlignment(textAlignment);
        mTvDate.setTextAlignment(textAlignment);
    }

    /**
     * Takes a one-time snapshot, not a running clock; it is refreshed only here, at init and after
     * each crop.
     */
    private void updateTimeText() {
        Calendar cal = Calendar.getInstance();
        Locale locale = Locale.getDefault();
        mTvTime.setText(new SimpleDateFormat("HH:mm", locale).format(cal.getTime()));
        // "HH:mm" is 24-hour. The date pattern gives the full weekday name, two spaces, then
        // month-day without leading zeros, so 7 March in an English locale reads as the weekday
        // followed by "  3-7".
        mTvDate.setText(new SimpleDateFormat("EEEE  M-d", locale).format(cal.getTime()));
    }

    @Override
    protected void initData() {
        // Set here for the whole screen and set again at install.
        BleUtil.getInstance().setOnWriteFailListener(this);
        mTransferHelper = new WallpaperTransferHelper();
        mTransferHelper.registerListener();
        // Asks for size info up front; install proceeds only once isSizeReady reports true.
        mTransferHelper.requestSizeInfo();

        mTransferHelper.setListener(new WallpaperTransferHelper.OnTransferListener() {
            @Override
            public void onProgress(int percent) {
                // Puts the same percent into the dialog's label and its progress bar.
                if (builder != null)
                    builder.setLoading(percent + "%", getString(R.string.app_find_image_loading), percent);
            }

            @Override
            public void onSuccess() {
                // Undoes exactly what install set up: the dialog, the dimmed disabled button and
                // the keep-screen-on flag.
                if (builder != null) builder.dismiss();
                if (mBtnInstall != null) {
                    mBtnInstall.setEnabled(true);
                    mBtnInstall.setAlpha(1.0f);
                }
                // The activity may be gone by the time the transfer finishes, hence the null
                // check.
                if (getAttachActivity() != null)
                    getAttachActivity().getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }

            @Override
            public void onFail(String msg) {
                // The failure message is not shown; a fixed string is used instead.
                toast(R.string.app_find_image_fail);
                if (builder != null) builder.dismiss();
                if (mBtnInstall != null) {
                    mBtnInstall.setEnabled(true);
                    mBtnInstall.setAlpha(1.0f);
                }
                if (getAttachActivity() != null)
                    getAttachActivity().getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }

            // Does nothing here; install only reads isSizeReady from the helper.
            @Override
            public void onSizeInfo(int width, int height, int mtu, int angle) {
            }
        });
    }

    @Override
    public void onClick(View view) {
        // Tapping the preview opens the system image picker; the choice comes back in
        // onActivityResult under REQ_GALLERY.
        if (view == mClPreviewContainer) {
            startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), REQ_GALLERY);
        } else if (view == mBtnRestoreDefault) {
            mIvPreview.setImageDrawable(null);
            mLlTimeContainer.setVisibility(View.GONE);
            mLlAddBg.setVisibility(View.VISIBLE);
            mSelectedImageFile = null;
        } else if (view == mBtnInstall) {
            // Also rejects a file that was deleted after the crop.
            if (mSelectedImageFile == null || !mSelectedImageFile.exists()) {
                toast(R.string.app_watch_face_select_image_first);
                return;
            }
            // Without size info the install stops and asks for the info again, so the user has to
            // tap once more.
            if (!mTransferHelper.isSizeReady()) {
                toast(R.string.app_home_device_disconnected);
                mTransferHelper.requestSizeInfo();
                return;
            }

            getAttachActivity().runOnUiThread(() -> {
                // The button stays disabled until onSuccess, onFail or onWriteFail re-enables it,
                // which blocks a second install in between.
                mBtnInstall.setEnabled(false);
                mBtnInstall.setAlpha(0.3f);
                if (builder == null) builder = new LoadingDialog.Builder(getAttachActivity())
                        .setLoading("0%", getString(R.string.app_find_image_loading), 0);
                builder.show();
            });
            // Keeps the screen awake during the transfer; each of the three end paths clears the
            // flag again.
            getAttachActivity().getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            // The other watch-face tab and the wallpaper preview register their own write-fail and
            // disconnect listeners, so this install takes them back, as processImage does BLEKit's.
            BleUtil.getInstance().setOnWriteFailListener(this);
            mTransferHelper.registerListener();
            // The callback sends a 1-based position and an ARGB colour. For example, the defaults
            // send 5 and 0xFFFFFFFF for white.
            mTransferHelper.processImage(mSelectedImageFile, () ->
                    BLEKit.getInstance().setCustomWatchFace(mTimePosition + 1, mColors[mTimeColorIndex]));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or crop leaves the current preview and file unchanged.
        if (resultCode != Activity.RESULT_OK) return;

        if (requestCode == REQ_GALLERY && data != null) {
            Uri uri = data.getData();
            // REQUEST_CROP is the request code for the crop result that arrives back here; the crop
            // uses a 4:3 ratio.
            if (uri != null) CropActivity.startPresetCrop(getAttachActivity(), this, uri, CropActivity.CropPreset.RATIO_4_3, true, CropActivity.REQUEST_CROP);
        } else if (requestCode == CropActivity.REQUEST_CROP && data != null) {
            // Reads the cropped image's Uri from the crop result intent.
            Uri out = UCrop.getOutput(data);
            if (out != null) {
                Bitmap b = ImageUtil.decodeBitmapFromUri(getAttachActivity(), out);
                if (b != null) {
                    // Passes 500 as the target size. If this returns null, nothing on screen
                    // changes, and install will refuse if no earlier file is kept.
                    mSelectedImageFile = ImageUtil.compressBitmapToTargetSize(getAttachActivity(), b, 500);
                    if (mSelectedImageFile != null) {
                        // The preview shows the uncompressed bitmap with rounded corners of radius
                        // 40, not the compressed file.
                        GlideRoundImageView.imageRoundBitmap(getAttachActivity(), mIvPreview, b, 40);
                        // Refreshes the clock so the overlay shows the current time for the new
                        // image.
                        updateTimeText();
                        mLlTimeContainer.setVisibility(View.VISIBLE);
                        mLlAddBg.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    @Override
    public void onWriteFail() {
        toast(R.string.app_find_image_fail);
        if (builder != null) builder.dismiss();
        if (mBtnInstall != null) {
            mBtnInstall.setEnabled(true);
            mBtnInstall.setAlpha(1.0f);
        }
        if (getAttachActivity() != null)
            getAttachActivity().getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onDestroy() {
        // Unhooks this fragment from BleUtil and the transfer helper before it is destroyed.
        BleUtil.getInstance().setOnWriteFailListener(null);
        if (mTransferHelper != null) {
            mTransferHelper.setListener(null);
            mTransferHelper.unregisterListener();
        }
        super.onDestroy();
    }

    /**
     * Reads the outer mTimePosition while binding, so any change to it needs notifyDataSetChanged
     * to redraw the highlight.
     */
    private class PositionAdapter extends AppAdapter<String> {
        public PositionAdapter(Context context) {
            super(context);
        }

        @Override
        public BaseAdapter<?>.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new VH();
        }

        private class VH extends BaseAdapter<BaseAdapter<?>.ViewHolder>.ViewHolder {
            private TextView mTvName;
            private ShapeLinearLayout mLlBg;

            public VH() {
                super(R.layout.view_item_watch_face_position);
                mTvName = findViewById(R.id.tv_name);
                mLlBg = findViewById(R.id.ll_bg);
            }

            @Override
            public void onBindView(int position) {
                String name = getItem(position);
                mTvName.setText(name);
                // The selected cell gets a blue background with white text; the others are light
                // grey with dark text.
                if (mTimePosition == position) {
                    mLlBg.getShapeDrawableBuilder().setSolidColor(Color.parseColor("#1E88E5")).intoBackground();
                    mTvName.setTextColor(Color.WHITE);
                } else {
                    mLlBg.getShapeDrawableBuilder().setSolidColor(Color.parseColor("#EEEEEE")).intoBackground();
                    mTvName.setTextColor(Color.parseColor("#333333"));
                }
            }
        }
    }

    /**
     * Each cell shows a swatch of its colour, with a ring around the cell that matches
     * mTimeColorIndex.
     */
    private class ColorAdapter extends AppAdapter<Integer> {
        public ColorAdapter(Context context) {
            super(context);
        }

        @Override
        public BaseAdapter<?>.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new VH();
        }

        private class VH extends BaseAdapter<BaseAdapter<?>.ViewHolder>.ViewHolder {
            private ShapeView mSvColor, mSvColorBorder;

            public VH() {
                super(R.layout.view_item_watch_face_color);
                mSvColor = findViewById(R.id.sv_color);
                mSvColorBorder = findViewById(R.id.sv_color_border);
            }

            @Override
            public void onBindView(int position) {
                Integer color = getItem(position);
                mSvColor.getShapeDrawableBuilder().setSolidColor(color).intoBackground();

                // Only the selected cell's ring is visible; it is stroked in the swatch's own
                // colour, except for white.
                if (mTimeColorIndex == position) {
                    mSvColorBorder.setVisibility(View.VISIBLE);
                    // Unboxes the Integer for an int comparison; mColors[0], parsed from #FFFFFF,
                    // equals Color.WHITE, so it gets the grey #CCCCCC stroke instead.
                    if (color == Color.WHITE) {
                        mSvColorBorder.getShapeDrawableBuilder().setStrokeColor(Color.parseColor("#CCCCCC")).intoBackground();
                    } else {
                        mSvColorBorder.getShapeDrawableBuilder().setStrokeColor(color).intoBackground();
                    }
                } else {
                    // INVISIBLE rather than GONE keeps each cell the same size whether or not it
                    // is selected.
                    mSvColorBorder.setVisibility(View.INVISIBLE);
                }
            }
        }
    }
}
