/*
 * Lets the user type a prompt, generate an image over a websocket, and send that image to the
 * watch as a face with a clock drawn on it. A generate tap fills mImageRequestState and sends the
 * prompt once the socket is connected. The first image URL that comes back is downloaded,
 * center-cropped to 4:3 and compressed into mSelectedImageFile, and the preview then shows it with
 * the clock overlay. An install tap needs that file and a ready WallpaperTransferHelper. It shows
 * the shared loading dialog, streams the file, and then sends the chosen position and color
 * through BLEKit. mOriginalImageFile keeps the uncropped download so a tap on the preview can
 * re-crop it.
 */
package com.pelratec.earphone.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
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
import com.hjq.shape.view.ShapeEditText;
import com.hjq.shape.view.ShapeView;
import com.pelratec.earphone.R;
import com.pelratec.earphone.app.AppActivity;
import com.pelratec.earphone.app.AppAdapter;
import com.pelratec.earphone.app.AppFragment;
import com.pelratec.earphone.base.BaseAdapter;
import com.pelratec.earphone.device.BLEKit;
import com.pelratec.earphone.device.BleUtil;
import com.pelratec.earphone.http.factory.VoiceServiceFactory;
import com.pelratec.earphone.http.glide.GlideRoundImageView;
import com.pelratec.earphone.http.websocket.VoiceWebCallback;
import com.pelratec.earphone.http.websocket.VoiceWebSocketClient;
import com.pelratec.earphone.http.websocket.data.HOWebSocketProcessResult;
import com.pelratec.earphone.ui.activity.CropActivity;
import com.pelratec.earphone.ui.dialog.LoadingDialog;
import com.pelratec.earphone.utils.DateUtil;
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
 * Acts as the click handler, the BLE write-failure listener and the image websocket callback, so
 * all three kinds of event update the same fields.
 */
public class AIWatchFaceFragment extends AppFragment<AppActivity> implements View.OnClickListener, BleUtil.OnWriteFailListener, VoiceWebCallback {

    public static AIWatchFaceFragment newInstance() {
        return new AIWatchFaceFragment();
    }

    private LinearLayout mLlTimeContainer;
    private TextView mTvTime;
    private TextView mTvDate;
    private ShapeEditText mEtPrompt;
    private ShapeButton mBtnGenerate;
    private ImageView mIvPreview;
    private RecyclerView mRvPosition;
    private RecyclerView mRvColor;
    private ShapeButton mBtnInstall;
    private View mLlAddBg;

    // 当前选中的位置和颜色索引
    private int mTimePosition = 4; // default center
    /**
     * Index into mColors. mTimePosition (default 4, center) indexes the position list, and install
     * sends it plus one, so center goes out as 5.
     */
    private int mTimeColorIndex = 0; // default white

    private PositionAdapter mPositionAdapter;
    private ColorAdapter mColorAdapter;

    private String[] mPositions;
    private int[] mColors;
    /**
     * Compressed 4:3 image that install transfers. The download path and the crop result both
     * replace it.
     */
    private File mSelectedImageFile;
    /**
     * Uncropped downloaded image, kept as the source when the preview is tapped for a new crop.
     */
    private File mOriginalImageFile;

    /**
     * Loading dialog shared by the install click and the transfer callbacks, created only when
     * needed. onFail sets it to null so the next install builds a new one, while onSuccess and
     * onWriteFail only dismiss it and reuse it later.
     */
    private LoadingDialog.Builder builder;
    private VoiceWebSocketClient mImageWebSocketClient;
    private final AIWatchFaceImageRequestState mImageRequestState = new AIWatchFaceImageRequestState();
    /**
     * Created in initData. Install refuses to start until it reports size info as ready.
     */
    private WallpaperTransferHelper mTransferHelper;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_ai_watch_face;
    }

    @Override
    protected void initView() {
        mLlAddBg = findViewById(R.id.ll_add_bg);
        mIvPreview = findViewById(R.id.iv_preview);
        mLlTimeContainer = findViewById(R.id.ll_time_container);
        mTvTime = findViewById(R.id.tv_time);
        mTvDate = findViewById(R.id.tv_date);

        mEtPrompt = findViewById(R.id.et_prompt);
        mBtnGenerate = findViewById(R.id.btn_generate);

        mRvPosition = findViewById(R.id.rv_position);
        mRvColor = findViewById(R.id.rv_color);

        mBtnInstall = findViewById(R.id.btn_install);

        // The index of each entry becomes mTimePosition, which updateTimePosition maps through
        // cases 0 to 4. An index above 4 leaves the layout params unchanged.
        mPositions = getResources().getStringArray(R.array.app_watch_face_positions);
        // Order matters: the selected index is stored in mTimeColorIndex, and the color value itself is
        // what gets sent to the watch.
        mColors = new int[]{
                Color.parseColor("#FFFFFF"),
                Color.parseColor("#000000"),
                Color.parseColor("#F44336"),
                Color.parseColor("#FF9800"),
                Color.parseColor("#FFEB3B"),
                Color.parseColor("#4CAF50"),
                Color.parseColor("#00BCD4"),
                Color.parseColor("#2196F3"),
                Color.parseColor("#3F51B5"),
                Color.parseColor("#9C27B0"),
                Color.parseColor("#E91E63"),
                Color.parseColor("#795548")
        };

        // The preview image is clickable so the downloaded original can be re-cropped.
        setOnClickListener(mBtnGenerate, mBtnInstall, mIvPreview);

        mPositionAdapter = new PositionAdapter(getAttachActivity());
        // The adapter reads mTimePosition when it binds a row, so every row is rebound to move the
        // highlight before the clock is moved.
        mPositionAdapter.setOnItemClickListener((recyclerView, itemView, position) -> {
            mTimePosition = position;
            mPositionAdapter.notifyDataSetChanged();
            updateTimePosition();
        });
        mRvPosition.setLayoutManager(new GridLayoutManager(getAttachActivity(), 3));
        mRvPosition.setAdapter(mPositionAdapter);
        mPositionAdapter.setData(Arrays.asList(mPositions));

        mColorAdapter = new ColorAdapter(getAttachActivity());
        // Recolors only the on-screen clock right away. The watch receives the color when install
        // runs.
        mColorAdapter.setOnItemClickListener((recyclerView, itemView, position) -> {
            mTimeColorIndex = position;
            mColorAdapter.notifyDataSetChanged();
            mTvTime.setTextColor(mColors[mTimeColorIndex]);
            mTvDate.setTextColor(mColors[mTimeColorIndex]);
        });
        mRvColor.setLayoutManager(new GridLayoutManager(getAttachActivity(), 6));
        mRvColor.setAdapter(mColorAdapter);
        // Boxes the colors because ColorAdapter holds Integer items. The list order matches
        // mColors, so an adapter position is a valid mColors index.
        List<Integer> colorList = new ArrayList<>();
        for (int color : mColors) {
            colorList.add(color);
        }
        mColorAdapter.setData(colorList);

        // Places the clock text and position before any image exists, so it is ready when the
        // preview becomes visible.
        updateTimeText();
        updateTimePosition();
    }

    /**
     * Places the clock with ConstraintLayout biases, where 0.1 sits near the start or top edge and
     * 0.9 near the end or bottom. For example, index 3 gives 0.9/0.9 with END alignment, which
     * puts the clock in the bottom right with right-aligned text.
     */
    private void updateTimePosition() {
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) mLlTimeContainer.getLayoutParams();
        if (mTimePosition == 0) { // Top Left
            params.verticalBias = 0.1f;
            params.horizontalBias = 0.1f;
            applyTimeGravity(Gravity.START);
        } else if (mTimePosition == 1) { // Bottom Left
            params.verticalBias = 0.9f;
            params.horizontalBias = 0.1f;
            applyTimeGravity(Gravity.START);
        } else if (mTimePosition == 2) { // Top Right
            params.verticalBias = 0.1f;
            params.horizontalBias = 0.9f;
            applyTimeGravity(Gravity.END);
        } else if (mTimePosition == 3) { // Bottom Right
            params.verticalBias = 0.9f;
            params.horizontalBias = 0.9f;
            applyTimeGravity(Gravity.END);
        } else if (mTimePosition == 4) { // Center
            params.verticalBias = 0.5f;
            params.horizontalBias = 0.5f;
            applyTimeGravity(Gravity.CENTER_HORIZONTAL);
        }
        // Assigning the params again is what applies the changed biases to the view.
        mLlTimeContainer.setLayoutParams(params);
    }

    /**
     * Sets the container gravity and the matching text alignment. END gives VIEW_END,
     * CENTER_HORIZONTAL gives CENTER, and any other value, START here, gives VIEW_START.
     */
    private void applyTimeGravity(int gravity) {
        mLlTimeContainer.setGravity(gravity);
        int textAlignment = gravity == Gravity.END ? View.TEXT_ALIGNMENT_VIEW_END :
                (gravity == Gravity.CENTER_HORIZONTAL ? View.TEXT_ALIGNMENT_CENTER : View.TEXT_ALIGNMENT_VIEW_START);
        mTvTime.setTextAlignment(textAlignment);
        mTvDate.setTextAlignment(textAlignment);
    }

    /**
     * Takes one snapshot of the current time; it does not keep ticking. It runs again whenever a
     * new image is shown. Example: 24-hour "14:05", then the full weekday, two spaces and
     * month-day without zero padding, such as "Monday  3-9" in an English locale.
     */
    private void updateTimeText() {
        Calendar calendar = Calendar.getInstance();
        Locale locale = Locale.getDefault();
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", locale);
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE  M-d", locale);

        String time = timeFormat.format(calendar.getTime());
        String date = dateFormat.format(calendar.getTime());

        mTvTime.setText(time);
        mTvDate.setText(date);
    }

    /**
     * Makes this fragment the BLE write-fail listener and creates the transfer helper. It also
     * requests size info early, so isSizeReady can already be true when the user taps install.
     */
    @Override
    protected void initData() {
        // 设置蓝牙写入失败回调
        BleUtil.getInstance().setOnWriteFailListener(this);
        // 初始化壁纸传输助手
        mTransferHelper = new WallpaperTransferHelper();
        mTransferHelper.registerListener();
        mTransferHelper.requestSizeInfo();
        
        // 设置传输监听器
        mTransferHelper.setListener(new WallpaperTransferHelper.OnTransferListener() {
            @Override
            public void onProgress(int percent) {
                if (builder != null) {
                    builder.setLoading(percent + "%", getString(R.string.app_find_image_loading), percent);
                }
            }

            @Override
            public void onSuccess() {
                // Closes the dialog and undoes what install set up: it re-enables the dimmed
                // button and clears the keep-screen-on flag.
                if (builder != null) {
                    builder.dismiss();
                }
                if (mBtnInstall != null) {
                    mBtnInstall.setEnabled(true);
                    mBtnInstall.setAlpha(1f);
                }
                if (getAttachActivity() != null) {
                    getAttachActivity().getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }

            @Override
            public void onFail(String reason) {
                // Besides the same cleanup as onSuccess, it drops the dialog so a later install
                // starts again from a fresh 0% dialog.
                toast(R.string.app_find_image_fail);
                if (builder != null) {
                    builder.dismiss();
                    builder = null;
                }
                if (mBtnInstall != null) {
                    mBtnInstall.setEnabled(true);
                    mBtnInstall.setAlpha(1f);
                }
                if (getAttachActivity() != null) {
                    getAttachActivity().getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }

            @Override
            public void onSizeInfo(int width, int height, int mtu, int angle) {
                // Not used in AIWatchFaceFragment
            }
        });
    }

    @Override
    public void onClick(View v) {
        // The trimmed prompt must not be empty. A tap while a request is running is ignored; the
        // button is also disabled then. Together these keep beginRequest from throwing.
        if (v == mBtnGenerate) {
            String prompt = mEtPrompt.getText().toString().trim();
            if (TextUtils.isEmpty(prompt)) {
                toast(R.string.app_watch_face_prompt_empty);
                return;
            }
            if (mImageRequestState.isRunning()) {
                return;
            }
            startImageGeneration(prompt);
        } else if (v == mBtnInstall) {
            // Install needs a compressed image that still exists on disk.
            if (mSelectedImageFile == null || !mSelectedImageFile.exists()) {
                toast(R.string.app_watch_face_generate_image_first);
                return;
            }

            // With no size info the install is abandoned, but a new request is sent, so a later
            // tap can succeed once the device answers.
            if (!mTransferHelper.isSizeReady()) {
                toast(R.string.app_home_device_disconnected);
                mTransferHelper.requestSizeInfo();
                return;
            }

            // Dims the button to 0.3 and shows the dialog at 0%. The dialog is built only if an
            // earlier failure or first use left it null.
            getAttachActivity().runOnUiThread(() -> {
                mBtnInstall.setEnabled(false);
                mBtnInstall.setAlpha(0.3f);
                if (builder == null) {
                    builder = new LoadingDialog.Builder(getAttachActivity())
                            .setLoading("0%", getString(R.string.app_find_image_loading), 0);
                }
                builder.show();
            });

            // Keeps the screen on during the transfer. onSuccess, onFail and onWriteFail each
            // clear the flag.
            getAttachActivity().getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            // The other watch-face tab and the wallpaper preview register their own write-fail and
            // disconnect listeners, so this install takes them back, as processImage does BLEKit's.
            BleUtil.getInstance().setOnWriteFailListener(this);
            mTransferHelper.registerListener();
            // Runs after the image transfer and sends the face layout: position index plus one and
            // the raw ARGB color. For example, center with white sends 5 and 0xFFFFFFFF.
            mTransferHelper.processImage(mSelectedImageFile, () -> {
                BLEKit.getInstance().setCustomWatchFace(mTimePosition + 1, mColors[mTimeColorIndex]);
            });
        } else if (v == mIvPreview) {
            // Re-cropping works only after a download has set the original. The 4:3 crop result
            // arrives in onActivityResult with REQUEST_CROP.
            if (mOriginalImageFile != null && mOriginalImageFile.exists()) {
                Uri originalImageUri = Uri.fromFile(mOriginalImageFile);
                CropActivity.startPresetCrop(getAttachActivity(), this,
                        originalImageUri, CropActivity.CropPreset.RATIO_4_3, true, CropActivity.REQUEST_CROP);
            }
        }
    }

    /**
     * The resource prefix is prepended to the user text. The request state is filled before
     * connecting, so a socket that connects later finds the prompt in onWebsocketStatus. If the
     * socket is already connected, the dispatch call sends it right away.
     */
    private void startImageGeneration(String userPrompt) {
        String fullPrompt = getString(R.string.app_watch_face_prompt_prefix) + userPrompt;
        mImageRequestState.beginRequest(fullPrompt);
        setGenerateButtonEnabled(false);
        showDialog(getString(R.string.app_watch_face_generating));
        connectImageWebSocketIfNeeded();
        dispatchPendingImagePromptIfNeeded();
    }

    /**
     * Reuses a connected client. Otherwise it disconnects any stale client first, then creates and
     * connects a new one with this fragment as its callback.
     */
    private void connectImageWebSocketIfNeeded() {
        if (mImageWebSocketClient != null && mImageWebSocketClient.isConnected()) {
            return;
        }
        disconnectImageWebSocket();
        mImageWebSocketClient = VoiceServiceFactory.getInstance().createAndConnectAIImage(this);
    }

    /**
     * consumePendingPrompt empties the stored prompt. This sends it at most once per request, even
     * though this method runs from both startImageGeneration and onWebsocketStatus. The session
     * asks for an image model with audio output turned off.
     */
    private void dispatchPendingImagePromptIfNeeded() {
        if (mImageWebSocketClient == null || !mImageWebSocketClient.isConnected()) {
            return;
        }
        String pendingPrompt = mImageRequestState.consumePendingPrompt();
        if (!TextUtils.isEmpty(pendingPrompt)) {
            mImageWebSocketClient.sendTextData(pendingPrompt,
                    new VoiceWebSocketClient.SessionConfig()
                            .setModel("qwen-image")
                            .setOutputAudioEnabled(false));
        }
    }

    /**
     * Nulls the field so connectImageWebSocketIfNeeded will build a new client.
     */
    private void disconnectImageWebSocket() {
        if (mImageWebSocketClient != null) {
            mImageWebSocketClient.disconnect();
            mImageWebSocketClient = null;
        }
    }

    /**
     * Disables the button, makes it non-clickable and dims it to half alpha. The null check covers
     * calls made before initView.
     */
    private void setGenerateButtonEnabled(boolean enabled) {
        if (mBtnGenerate == null) {
            return;
        }
        mBtnGenerate.setEnabled(enabled);
        mBtnGenerate.setClickable(enabled);
        mBtnGenerate.setAlpha(enabled ? 1f : 0.5f);
    }

    /**
     * Resets the request state so generate can run again, then closes the progress dialog,
     * re-enables the button and shows the message.
     */
    private void failImageGeneration(String message) {
        mImageRequestState.clear();
        hideDialog();
        setGenerateButtonEnabled(true);
        toast(message);
    }

    /**
     * Same reset as failImageGeneration but without a toast. It is used once the preview shows the
     * new image.
     */
    private void finishImageGeneration() {
        mImageRequestState.clear();
        hideDialog();
        setGenerateButtonEnabled(true);
    }

    /**
     * Posts to the UI thread of the attached activity. When the fragment is detached, the runnable
     * is dropped and never runs.
     */
    private void runOnAttachedActivity(Runnable runnable) {
        AppActivity activity = getAttachActivity();
        if (activity != null && runnable != null) {
            activity.runOnUiThread(runnable);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the crop started from the preview tap (REQUEST_CROP) is handled here. The new file
        // replaces mSelectedImageFile only when compression succeeds.
        if (resultCode == Activity.RESULT_OK && requestCode == CropActivity.REQUEST_CROP) {
            if (data != null) {
                Uri resultImageUri = UCrop.getOutput(data);
                if (resultImageUri != null) {
                    Bitmap croppedBitmap = ImageUtil.decodeBitmapFromUri(getAttachActivity(), resultImageUri);
                    if (croppedBitmap != null) {
                        // 压缩图片到目标大小
                        mSelectedImageFile = ImageUtil.compressBitmapToTargetSize(getAttachActivity(), croppedBitmap, 500);
                        // Only when compression returned a file does the preview show the cropped
                        // bitmap, with a corner radius of 40, and swap the add-background
                        // placeholder for the refreshed clock.
                        if (mSelectedImageFile != null) {
                            GlideRoundImageView.imageRoundBitmap(getAttachActivity(), mIvPreview, croppedBitmap, 40);
                            updateTimeText();
                            mLlTimeContainer.setVisibility(View.VISIBLE);
                            mLlAddBg.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onWebsocketStatus(boolean enable) {
        if (enable) {
            dispatchPendingImagePromptIfNeeded();
        }
    }

    @Override
    public void onUpdate(HOWebSocketProcessResult data) {
        if (data == null || !mImageRequestState.shouldHandleImageUrl(data.imageUrl)) {
            return;
        }
        downloadAndProcessImage(data.imageUrl);
    }

    @Override
    public void onWebsocketTaskFinish() {
        if (mImageRequestState.isRunning() && !mImageRequestState.hasHandledImageUrl()) {
            failImageGeneration(getString(R.string.app_watch_face_generate_fail));
        }
    }

    @Override
    public void onWebsocketError(String message) {
        failImageGeneration(TextUtils.isEmpty(message) ? getString(R.string.app_watch_face_generate_fail) : message);
    }

    /**
     * Names the file from the current time with a .png extension. Decoding, cropping and
     * compression run inside the callback, and UI changes go through runOnAttachedActivity.
     */
    private void downloadAndProcessImage(String imageUrl) {
        String fileName = DateUtil.timeStrFile(System.currentTimeMillis()) + ".png";
        ImageUtil.downloadImage(getAttachActivity(), imageUrl, fileName, new ImageUtil.DownloadListener() {
            @Override
            public void onImageSuccess(File file) {
                if (file == null || TextUtils.isEmpty(file.getAbsolutePath())) {
                    runOnAttachedActivity(() -> failImageGeneration(getString(R.string.app_watch_face_download_fail)));
                    return;
                }
                // Set before the decode checks, so it holds the download even if a later step
                // fails.
                mOriginalImageFile = file;
                Bitmap sourceBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                if (sourceBitmap == null) {
                    runOnAttachedActivity(() -> failImageGeneration(getString(R.string.app_watch_face_download_fail)));
                    return;
                }
                // Uses the same 4:3 ratio as the re-crop preset. The result is compressed with a
                // target value of 500, as in onActivityResult.
                Bitmap croppedBitmap = ImageUtil.centerCrop(sourceBitmap, 4, 3);
                if (croppedBitmap == null) {
                    runOnAttachedActivity(() -> failImageGeneration(getString(R.string.app_watch_face_download_fail)));
                    return;
                }
                mSelectedImageFile = ImageUtil.compressBitmapToTargetSize(getAttachActivity(), croppedBitmap, 500);
                // A null file fails the request. A detached activity makes the method return
                // without finishing. Otherwise the preview is updated and the request state is
                // cleared.
                runOnAttachedActivity(() -> {
                    if (mSelectedImageFile == null) {
                        failImageGeneration(getString(R.string.app_watch_face_download_fail));
                        return;
                    }
                    AppActivity activity = getAttachActivity();
                    if (activity == null) {
                        return;
                    }
                    GlideRoundImageView.imageRoundBitmap(activity, mIvPreview, croppedBitmap, 40);
                    updateTimeText();
                    mLlTimeContainer.setVisibility(View.VISIBLE);
                    mLlAddBg.setVisibility(View.GONE);
                    finishImageGeneration();
                });
            }

            @Override
            public void onImageProgress(int percent, long downloadedBytes, long totalBytes) {
            }

            @Override
            public void onImageError(String error) {
                runOnAttachedActivity(() -> failImageGeneration(TextUtils.isEmpty(error) ? getString(R.string.app_watch_face_download_fail) : error));
            }
        });
    }

    @Override
    public void onWriteFail() {
        toast(R.string.app_find_image_fail);
        if (builder != null) builder.dismiss();
        if (mBtnInstall != null) {
            mBtnInstall.setEnabled(true);
            mBtnInstall.setAlpha(1f);
        }
        if (getAttachActivity() != null) {
            getAttachActivity().getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    public void onDestroy() {
        mImageRequestState.clear();
        disconnectImageWebSocket();
        BleUtil.getInstance().setOnWriteFailListener(null);
        if (mTransferHelper != null) {
            mTransferHelper.setListener(null);
            mTransferHelper.unregisterListener();
        }
        super.onDestroy();
    }

    // --- Adapters ---

    private class PositionAdapter extends AppAdapter<String> {
        public PositionAdapter(Context context) {
            super(context);
        }

        @Override
        public BaseAdapter<?>.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new VH();
        }

        private class VH extends BaseAdapter<?>.ViewHolder {
            private TextView mTvName;
            private ShapeLinearLayout mLlBg;

            VH() {
                super(R.layout.view_item_watch_face_position);
                mTvName = findViewById(R.id.tv_name);
                mLlBg = findViewById(R.id.ll_bg);
            }

            @Override
            public void onBindView(int position) {
                String item = getItem(position);
                mTvName.setText(item);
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
     * Fills each swatch with its color and shows a ring only on the row matching mTimeColorIndex.
     * INVISIBLE, unlike GONE, keeps the ring's space, so the swatches do not shift when the
     * selection moves.
     */
    private class ColorAdapter extends AppAdapter<Integer> {
        public ColorAdapter(Context context) {
            super(context);
        }

        @Override
        public BaseAdapter<?>.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new VH();
        }

        private class VH extends BaseAdapter<?>.ViewHolder {
            private ShapeView mSvColor;
            private ShapeView mSvColorBorder;

            VH() {
                super(R.layout.view_item_watch_face_color);
                mSvColor = findViewById(R.id.sv_color);
                mSvColorBorder = findViewById(R.id.sv_color_border);
            }

            @Override
            public void onBindView(int position) {
                int color = getItem(position);
                mSvColor.getShapeDrawableBuilder().setSolidColor(color).intoBackground();
                if (mTimeColorIndex == position) {
                    mSvColorBorder.setVisibility(View.VISIBLE);
                    // Compares ARGB ints: the first entry, parsed from "#FFFFFF", equals
                    // Color.WHITE. It gets a grey ring because a ring in the swatch's own color
                    // would not stand out from the white swatch.
                    if (color == Color.WHITE) {
                        mSvColorBorder.getShapeDrawableBuilder().setStrokeColor(Color.parseColor("#CCCCCC")).intoBackground();
                    } else {
                        mSvColorBorder.getShapeDrawableBuilder().setStrokeColor(color).intoBackground();
                    }
                } else {
                    mSvColorBorder.setVisibility(View.INVISIBLE);
                }
            }
        }
    }
}
