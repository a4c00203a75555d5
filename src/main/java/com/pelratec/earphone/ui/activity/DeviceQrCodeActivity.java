/*
 * Lets the user pick a QR category (payment or contact card) and a platform within it, get QR text
 * by camera scan, gallery image or the text field, and send that text to the earphone over BLE.
 * Both input paths and the submit step check the text with isSelectedPlatformQrContent, which
 * matches it against the chosen platform's URL schemes and domain keywords. mMajorType and
 * mSubTypeIndex together select the entry in PAY_OPTIONS or CARD_OPTIONS that drives the labels,
 * the validation and the sub-type code sent, and every change to them is followed by
 * refreshTypeUI. The BLE reply arrives in onSettingStatus, which closes the progress dialog.
 */
package com.pelratec.earphone.ui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.hjq.shape.view.ShapeButton;
import com.pelratec.earphone.R;
import com.pelratec.earphone.app.AppActivity;
import com.pelratec.earphone.device.BLEKit;
import com.pelratec.earphone.device.CMD;
import com.pelratec.earphone.device.DeviceListener;
import com.pelratec.earphone.ui.dialog.DialogBottomSingleChoice;
import com.pelratec.earphone.utils.image.ImageUtil;
import com.pelratec.widget.layout.SettingBar;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * desc   : 蓝牙耳机二维码参数设置
 */
public class DeviceQrCodeActivity extends AppActivity implements DeviceListener.OnSettingStatusCallback {

    /**
     * Callers pass EXTRA_QR_MAJOR_TYPE with the value from getPayMajorType or getCardMajorType,
     * and any other value is read as payment. When EXTRA_QR_LOCK_MAJOR_TYPE is true, the category
     * toggle is hidden and clicks on it are ignored.
     */
    public static final String EXTRA_QR_MAJOR_TYPE = "extra_qr_major_type";
    public static final String EXTRA_QR_LOCK_MAJOR_TYPE = "extra_qr_lock_major_type";

    /**
     * Major type values go unchanged to BLEKit.setQrCode as its first argument.
     */
    private static final int QR_MAJOR_PAY = 1;
    private static final int QR_MAJOR_CARD = 2;
    /**
     * Limits the UTF-8 encoded length of the submitted text, not its character count: 127 ASCII
     * characters pass, but 50 three-byte CJK characters make 150 bytes and are rejected.
     */
    private static final int QR_CONTENT_MAX_BYTES = 127;
    /**
     * Sub-type codes are sent as the second argument of setQrCode. The pay codes and card codes
     * overlap, so a code only has meaning together with its major type.
     */
    private static final int PAY_SUB_WECHAT = 1;
    private static final int PAY_SUB_ALIPAY = 2;
    private static final int PAY_SUB_PAYPAL = 3;
    /**
     * Code for the catch-all pay option, whose validation accepts any non-empty text.
     */
    private static final int PAY_SUB_OTHER = 0xA0;
    private static final int CARD_SUB_WHATSAPP = 1;
    private static final int CARD_SUB_TWITTER = 2;
    private static final int CARD_SUB_FACEBOOK = 3;
    private static final int CARD_SUB_QQ = 4;
    private static final int CARD_SUB_WECHAT = 5;
    private static final int INPUT_SCAN = 1;
    private static final int INPUT_IMAGE = 2;

    /**
     * Request code for the gallery picker. onActivityResult checks it only after the scan result
     * parser has declined the result.
     */
    private static final int REQUEST_PICK_QR_IMAGE = 49;

    public static int getPayMajorType() {
        return QR_MAJOR_PAY;
    }

    public static int getCardMajorType() {
        return QR_MAJOR_CARD;
    }

    /**
     * The array order is the order shown in the sub-type dialog. mSubTypeIndex indexes straight
     * into this array or CARD_OPTIONS, so reordering entries changes which option a stored index
     * means.
     */
    private static final QrOption[] PAY_OPTIONS = new QrOption[]{
            new QrOption(PAY_SUB_WECHAT, R.string.app_device_qr_code_sub_wechat),
            new QrOption(PAY_SUB_ALIPAY, R.string.app_device_qr_code_sub_alipay),
            new QrOption(PAY_SUB_PAYPAL, R.string.app_device_qr_code_sub_paypal),
            new QrOption(PAY_SUB_OTHER, R.string.app_device_qr_code_sub_other)
    };

    private static final QrOption[] CARD_OPTIONS = new QrOption[]{
            new QrOption(CARD_SUB_WHATSAPP, R.string.app_device_qr_code_sub_whatsapp),
            new QrOption(CARD_SUB_TWITTER, R.string.app_device_qr_code_sub_twitter),
            new QrOption(CARD_SUB_FACEBOOK, R.string.app_device_qr_code_sub_facebook),
            new QrOption(CARD_SUB_QQ, R.string.app_device_qr_code_sub_qq),
            new QrOption(CARD_SUB_WECHAT, R.string.app_device_qr_code_sub_wechat)
    };

    private View mLlQrMajorSwitch;
    private ShapeButton mBtnQrPay;
    private ShapeButton mBtnQrCard;

    private ShapeButton mBtnInputScan;
    private ShapeButton mBtnInputImage;

    private SettingBar mSbSubType;
    private TextView mTvQrContent;
    private ShapeButton mBtnSetQrCode;

    /**
     * These defaults give a valid state before initData runs, because initView already calls
     * refreshTypeUI with them.
     */
    private int mMajorType = QR_MAJOR_PAY;
    /**
     * An index into the current options array, not a sub-type code. It must stay below that
     * array's length: 4 for payment, 5 for card.
     */
    private int mSubTypeIndex;
    /**
     * Only read inside applyInputType, to pick which action to launch.
     */
    private int mInputType = INPUT_SCAN;
    private boolean mLockMajorType;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_device_qr_code;
    }

    @Override
    protected void initView() {
        mLlQrMajorSwitch = findViewById(R.id.ll_qr_major_switch);
        mBtnQrPay = findViewById(R.id.btn_qr_pay);
        mBtnQrCard = findViewById(R.id.btn_qr_card);

        mBtnInputScan = findViewById(R.id.btn_input_scan);
        mBtnInputImage = findViewById(R.id.btn_input_image);

        mSbSubType = findViewById(R.id.sb_qr_sub_type);
        mTvQrContent = findViewById(R.id.tv_qr_content);
        mBtnSetQrCode = findViewById(R.id.btn_set_qr_code);

        setOnClickListener(mBtnQrPay, mBtnQrCard, mBtnInputScan, mBtnInputImage,
                mSbSubType, mBtnSetQrCode);

        // Runs with the field defaults (payment, first option), so the bar and button have text
        // before initData applies the intent extras.
        refreshTypeUI();
    }

    @Override
    protected void initData() {
        Intent intent = getIntent();
        if (intent != null) {
            int incomingMajorType = intent.getIntExtra(EXTRA_QR_MAJOR_TYPE, QR_MAJOR_PAY);
            // Any value other than the card value collapses to payment; for example, an extra of 7
            // gives payment.
            mMajorType = incomingMajorType == QR_MAJOR_CARD ? QR_MAJOR_CARD : QR_MAJOR_PAY;
            mLockMajorType = intent.getBooleanExtra(EXTRA_QR_LOCK_MAJOR_TYPE, false);
        }
        // Reset here so the index is valid for whichever options array the major type selects.
        mSubTypeIndex = 0;

        if (mLockMajorType) {
            mLlQrMajorSwitch.setVisibility(View.GONE);
            setTitle(mMajorType == QR_MAJOR_PAY
                    ? R.string.app_device_qr_code_major_pay_action
                    : R.string.app_device_qr_code_major_card_action);
        } else {
            mLlQrMajorSwitch.setVisibility(View.VISIBLE);
            setTitle(R.string.app_device_qr_code_title);
        }

        refreshTypeUI();
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        // The lock check keeps the category fixed even if the hidden buttons receive a click.
        if (!mLockMajorType && view == mBtnQrPay) {
            switchMajorType(QR_MAJOR_PAY);
            return;
        }
        if (!mLockMajorType && view == mBtnQrCard) {
            switchMajorType(QR_MAJOR_CARD);
            return;
        }
        if (view == mSbSubType) {
            showSubTypeDialog();
            return;
        }
        if (view == mBtnInputScan) {
            applyInputType(INPUT_SCAN, true);
            return;
        }
        if (view == mBtnInputImage) {
            applyInputType(INPUT_IMAGE, true);
            return;
        }
        if (view == mBtnSetQrCode) {
            submitQrCode();
        }
    }

    /**
     * mSubTypeIndex must be reset before refreshTypeUI runs. The card list has five entries and
     * the pay list four, so keeping index 4 after switching to payment would throw
     * ArrayIndexOutOfBoundsException in refreshTypeUI.
     */
    private void switchMajorType(int majorType) {
        if (mMajorType == majorType) {
            return;
        }
        mMajorType = majorType;
        mSubTypeIndex = 0;
        refreshTypeUI();
    }

    /**
     * Builds the dialog items in the same order as the current options array, so the selected
     * position can be stored directly as mSubTypeIndex. Text already entered is not rechecked
     * against the new platform here; that happens on submit.
     */
    private void showSubTypeDialog() {
        List<DialogBottomSingleChoice.ChoiceItem> items = new ArrayList<>();
        for (QrOption option : getCurrentOptions()) {
            items.add(new DialogBottomSingleChoice.ChoiceItem(option.code, option.labelRes));
        }

        new DialogBottomSingleChoice.Builder(this)
                .setTitle(mMajorType == QR_MAJOR_PAY
                        ? R.string.app_device_qr_code_sub_type_pay_title
                        : R.string.app_device_qr_code_sub_type_card_title)
                .setItems(items)
                .setOnSelectListener((position, item) -> {
                    mSubTypeIndex = position;
                    refreshTypeUI();
                })
                .show();
    }

    /**
     * Any value other than INPUT_IMAGE is treated as scanning.
     */
    private void applyInputType(int inputType, boolean triggerAction) {
        mInputType = inputType == INPUT_IMAGE ? INPUT_IMAGE : INPUT_SCAN;
        refreshTypeUI();
        if (!triggerAction) {
            return;
        }
        if (mInputType == INPUT_SCAN) {
            startScan();
            return;
        }
        if (mInputType == INPUT_IMAGE) {
            pickQrImage();
        }
    }

    /**
     * Reads both selection fields, so it must run after every change to them. It throws if
     * mSubTypeIndex is past the end of the current array.
     */
    private void refreshTypeUI() {
        mSbSubType.setLeftText(mMajorType == QR_MAJOR_PAY
                ? R.string.app_device_qr_code_sub_type_pay_label
                : R.string.app_device_qr_code_sub_type_card_label);
        mSbSubType.setRightText(getCurrentOptions()[mSubTypeIndex].labelRes);
        mBtnSetQrCode.setText(mMajorType == QR_MAJOR_PAY
                ? R.string.app_device_qr_code_submit_pay
                : R.string.app_device_qr_code_submit_card);
        mTvQrContent.setHint(mMajorType == QR_MAJOR_PAY
                ? R.string.app_device_qr_code_content_hint_pay
                : R.string.app_device_qr_code_content_hint_card);
    }

    private QrOption[] getCurrentOptions() {
        return mMajorType == QR_MAJOR_PAY ? PAY_OPTIONS : CARD_OPTIONS;
    }

    /**
     * 发起扫码
     */
    private void startScan() {
        // Returns silently when hasCameraPermission reports false, and nothing is launched.
        if (!hasCameraPermission()) {
            return;
        }

        // 创建 IntentIntegrator 对象
        IntentIntegrator intentIntegrator = new IntentIntegrator(this);

        // 开始扫描
        intentIntegrator.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES);
        intentIntegrator.setPrompt(getString(R.string.app_device_qr_code_scan_prompt));
        // Uses camera 0 with orientation locked. The result comes back through onActivityResult
        // via IntentIntegrator.parseActivityResult.
        intentIntegrator.setCameraId(0);
        intentIntegrator.setBeepEnabled(true);
        intentIntegrator.setOrientationLocked(true);
        intentIntegrator.setCaptureActivity(DeviceBTScanActivity.class);
        intentIntegrator.initiateScan();
    }

    private void pickQrImage() {
        // Same pattern for the gallery: no picker opens when hasFilePermission reports false.
        if (!hasFilePermission()) {
            return;
        }
        Intent pickImageIntent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(pickImageIntent, REQUEST_PICK_QR_IMAGE);
    }

    /**
     * Checks run in this order: empty, platform match, byte length. A text that is both mismatched
     * and too long is therefore reported as a mismatch. Only after all checks pass is the progress
     * dialog shown and the command sent; onSettingStatus hides the dialog.
     */
    private void submitQrCode() {
        String qrContent = mTvQrContent.getText().toString().trim();
        if (TextUtils.isEmpty(qrContent)) {
            toast(R.string.app_ai_content_not_empty);
            return;
        }
        if (!isSelectedPlatformQrContent(qrContent)) {
            toast(getString(R.string.app_device_qr_code_platform_mismatch, getCurrentPlatformName()));
            return;
        }
        // Measured on the trimmed text, which is also the text that gets sent.
        if (qrContent.getBytes(StandardCharsets.UTF_8).length > QR_CONTENT_MAX_BYTES) {
            toast(R.string.app_device_qr_code_content_too_long);
            return;
        }

        QrOption option = getCurrentOptions()[mSubTypeIndex];
        showDialog(getString(R.string.app_device_qr_code_setting));
        BLEKit.getInstance().setQrCode(mMajorType, option.code, qrContent, this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The integrator's parser returns non-null only for its own scan request code, so a
        // non-null result always means a scan. A cancelled scan has empty contents and is ignored.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result != null) {
            String content = result.getContents();
            if (!TextUtils.isEmpty(content)) {
                fillQrContent(content, true);
            }
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        // Gallery results that were cancelled, or that lack data or a URI, are dropped without a
        // message.
        if (requestCode == REQUEST_PICK_QR_IMAGE && resultCode == RESULT_OK && data != null) {
            Uri imageUri = data.getData();
            if (imageUri != null) {
                parseQrFromImage(imageUri);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void parseQrFromImage(Uri imageUri) {
        // A null from ImageUtil is reported as a load failure, separate from the decode failure
        // below.
        Bitmap bitmap = ImageUtil.decodeBitmapFromUri(this, imageUri);
        if (bitmap == null) {
            toast(R.string.app_device_qr_code_image_load_failed);
            return;
        }

        String qrContent = decodeQrBitmap(bitmap);
        // The bitmap can be recycled here because decodeQrBitmap has already copied its pixels
        // into its own int array.
        bitmap.recycle();
        if (TextUtils.isEmpty(qrContent)) {
            toast(R.string.app_device_qr_code_image_parse_failed);
            return;
        }
        fillQrContent(qrContent, false);
    }

    /**
     * Copies the pixels into a width*height ARGB int array and restricts ZXing to QR codes. It
     * tries HybridBinarizer first and, if that finds nothing, falls back to
     * GlobalHistogramBinarizer on the same luminance source; the two threshold differently, so one
     * may succeed where the other fails. Returns null when neither finds a code. A 4000x3000 image
     * needs 12 million ints for the copy.
     */
    private String decodeQrBitmap(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        RGBLuminanceSource source = new RGBLuminanceSource(width, height, pixels);
        EnumMap<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));

        Result result = decodeBinaryBitmap(new BinaryBitmap(new HybridBinarizer(source)), hints);
        if (result == null) {
            result = decodeBinaryBitmap(new BinaryBitmap(new GlobalHistogramBinarizer(source)), hints);
        }
        return result != null ? result.getText() : null;
    }

    /**
     * Uses a fresh reader for each attempt. NotFoundException becomes null so the caller can try
     * the next binarizer.
     */
    private Result decodeBinaryBitmap(BinaryBitmap binaryBitmap, Map<DecodeHintType, Object> hints) {
        try {
            return new MultiFormatReader().decode(binaryBitmap, hints);
        } catch (NotFoundException e) {
            return null;
        }
    }

    /**
     * On a platform mismatch, the text field keeps its old content and only the mismatch toast
     * appears. fromScan only chooses which success message to show.
     */
    private void fillQrContent(String content, boolean fromScan) {
        if (!isSelectedPlatformQrContent(content)) {
            toast(getString(R.string.app_device_qr_code_platform_mismatch, getCurrentPlatformName()));
            return;
        }
        mTvQrContent.setText(content);
        toast(fromScan ? R.string.app_device_qr_code_scan_success
                : R.string.app_device_qr_code_image_parse_success);
    }

    private boolean isSelectedPlatformQrContent(String qrContent) {
        String normalizedContent = normalizeQrContent(qrContent);
        if (TextUtils.isEmpty(normalizedContent)) {
            return false;
        }

        int subType = getCurrentOptions()[mSubTypeIndex].code;
        if (mMajorType == QR_MAJOR_PAY) {
            return isPayQrContentMatched(subType, normalizedContent);
        }
        return isCardQrContentMatched(subType, normalizedContent);
    }

    /**
     * A match is either a URL-scheme prefix or a keyword found anywhere in the text. Because the
     * keyword test is a substring test, a keyword also matches inside a longer host or path.
     */
    private boolean isPayQrContentMatched(int subType, String normalizedContent) {
        switch (subType) {
            case PAY_SUB_WECHAT:
                return hasAnyPrefix(normalizedContent, "wxp://", "weixin://")
                        || containsAny(normalizedContent, "wx.tenpay.com", "payapp.weixin.qq.com", "wechatpay");
            case PAY_SUB_ALIPAY:
                return hasAnyPrefix(normalizedContent, "alipayqr://", "alipays://")
                        || containsAny(normalizedContent, "qr.alipay.com", "alipay.com", "alipay");
            case PAY_SUB_PAYPAL:
                return hasAnyPrefix(normalizedContent, "paypal://")
                        || containsAny(normalizedContent, "paypal.com", "paypal.me");
            case PAY_SUB_OTHER:
                // Any non-empty content is accepted for the "other" pay sub type.
                return true;
            default:
                return false;
        }
    }

    /**
     * Uses the same two tests as the pay table. An unknown code returns false, so every content is
     * rejected for it.
     */
    private boolean isCardQrContentMatched(int subType, String normalizedContent) {
        switch (subType) {
            case CARD_SUB_WHATSAPP:
                return hasAnyPrefix(normalizedContent, "whatsapp://")
                        || containsAny(normalizedContent, "whatsapp.com", "wa.me");
            case CARD_SUB_TWITTER:
                return hasAnyPrefix(normalizedContent, "twitter://")
                        || containsAny(normalizedContent, "x.com", "twitter.com", "t.co");
            case CARD_SUB_FACEBOOK:
                return hasAnyPrefix(normalizedContent, "fb://", "facebook://", "messenger://")
                        || containsAny(normalizedContent, "facebook.com", "fb.me", "m.me");
            case CARD_SUB_QQ:
                return hasAnyPrefix(normalizedContent, "mqqapi://", "qq://")
                        || containsAny(normalizedContent, "qm.qq.com", "qq.com");
            case CARD_SUB_WECHAT:
                return hasAnyPrefix(normalizedContent, "weixin://", "wxwork://")
                        || containsAny(normalizedContent, "weixin.qq.com", "wechat.com", "u.wechat.com");
            default:
                return false;
        }
    }

    /**
     * Fills the mismatch message with the label of the currently selected option.
     */
    private String getCurrentPlatformName() {
        return getString(getCurrentOptions()[mSubTypeIndex].labelRes);
    }

    /**
     * Locale.ROOT keeps lower-casing independent of the device language.
     */
    private String normalizeQrContent(String qrContent) {
        if (TextUtils.isEmpty(qrContent)) {
            return "";
        }
        return qrContent.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * An empty prefix list returns false. Both helpers compare case-sensitively, so callers must
     * pass normalized text.
     */
    private boolean hasAnyPrefix(String content, String... prefixes) {
        for (String prefix : prefixes) {
            if (content.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    private boolean containsAny(String content, String... keywords) {
        for (String keyword : keywords) {
            if (content.contains(keyword)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Replies for other commands that reach this callback are ignored and leave the progress
     * dialog open; only the QR command reply closes it.
     */
    @Override
    public void onSettingStatus(byte cmd, boolean success) {
        if (cmd != CMD.CMD_DEVICE_QR_CODE.cmd) {
            return;
        }
        hideDialog();
        toast(success ? R.string.app_success : R.string.app_fail);
    }

    /**
     * Pairs the device-side sub-type code with the string resource used in the dialog, the bar and
     * the mismatch message.
     */
    private static final class QrOption {
        private final int code;
        private final int labelRes;

        private QrOption(int code, int labelRes) {
            this.code = code;
            this.labelRes = labelRes;
        }
    }
}
