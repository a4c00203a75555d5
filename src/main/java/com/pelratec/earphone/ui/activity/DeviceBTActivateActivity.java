/*
 * Activates a classic-Bluetooth device with a code the user types or scans from a QR code.
 * initData loads the locally stored device by the MAC passed in the intent and stamps it with the
 * name and the local user's account. Tapping activate sends the device and the trimmed code to the
 * repository. On a successful reply the server id is saved, a sticky true is posted for other
 * screens and the main screen opens.
 */
package com.pelratec.earphone.ui.activity;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.hjq.shape.view.ShapeButton;
import com.pelratec.earphone.R;
import com.pelratec.earphone.app.AppActivity;
import com.pelratec.earphone.model.db.BaseDatabase;
import com.pelratec.earphone.model.entity.AccountEntity;
import com.pelratec.earphone.model.entity.DeviceEntity;
import com.pelratec.earphone.model.repository.CommonRepository;
import com.pelratec.earphone.utils.ALog;

import org.greenrobot.eventbus.EventBus;

/**
 * 设备BT绑定激活
 */

public class DeviceBTActivateActivity extends AppActivity {

    private ImageView mIvProductHome;
    private TextView mTvBtName, mTvBtMac;
    private EditText mEtActivate;
    private ImageView mIvScan;
    private ShapeButton mBtnActivate;

    /**
     * code holds the last activation code, and mac, name and model come from the launching intent.
     */
    private String code, mac, name, model;
    /**
     * Loaded from the local database in initData; DeviceBTActivity inserts that row before it
     * opens this screen.
     */
    DeviceEntity deviceEntity;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_device_bt_activate;
    }

    @Override
    protected void initView() {
        mIvProductHome = findViewById(R.id.iv_product_home);
        mTvBtName = findViewById(R.id.tv_bt_name);
        mTvBtMac = findViewById(R.id.tv_bt_mac);
        mEtActivate = findViewById(R.id.et_activate);
        mIvScan = findViewById(R.id.iv_scan);
        mBtnActivate = findViewById(R.id.btn_activate);
        setOnClickListener(mIvScan, mBtnActivate);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        // The scanner opens only when camera permission is held. It uses DeviceBTScanActivity as
        // its capture screen, and the result comes back through onActivityResult.
        if (view == mIvScan && hasCameraPermission()) {
            IntentIntegrator intentIntegrator = new IntentIntegrator(this);
            intentIntegrator.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES);
            intentIntegrator.setPrompt("请对准二维码");
            intentIntegrator.setCameraId(0);
            intentIntegrator.setBeepEnabled(true);
            intentIntegrator.setOrientationLocked(true);
            intentIntegrator.setCaptureActivity(DeviceBTScanActivity.class);
            intentIntegrator.initiateScan();
        }
        // The code is what the field holds: typed, or filled in by a scan result.
        if (view == mBtnActivate) {
            // The code is trimmed first, so input of only spaces counts as empty and nothing is
            // sent.
            code = mEtActivate.getText().toString().trim();
        }
        if (view == mBtnActivate && !TextUtils.isEmpty(code)) {
            showDialog();
            CommonRepository.mDeviceRepository.addDevice(deviceEntity, code, this);
        }
    }


    @Override
    protected void initData() {
        Intent intent = getIntent();
        if (intent != null) {
            mac = intent.getStringExtra("mac");
            name = intent.getStringExtra("name");
            model = intent.getStringExtra("model");
            // The returned entity is used directly, so a row for this MAC must already exist.
            deviceEntity = BaseDatabase.getInstance(this).deviceDao().queryDeviceByMac(mac);
            deviceEntity.setName(name);
            deviceEntity.setMac(mac);
            mTvBtName.setText(name);
            mTvBtMac.setText(mac);
        }
        AccountEntity localUser = CommonRepository.mOARepository.getLocalUser();
        // The account id is overwritten with the local user's, whatever the stored row held.
        deviceEntity.setAccountId(localUser.getAccountId());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // parseActivityResult returns null for results it did not start. An empty result, such as
        // a cancelled scan, leaves the field untouched.
        IntentResult intentResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (intentResult != null) {
            String contents = intentResult.getContents();
            if (!TextUtils.isEmpty(contents)) {
                ALog.d("ScanResult", contents);
                code = contents;
                mEtActivate.setText(contents);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDataResult(int code, String message, Object data) {
        super.onDataResult(code, message, data);
        // The dialog is hidden for every reply, and a non-zero code ends handling here.
        hideDialog();
        if (code != 0) {
            return;
        }
        // A String payload is the server's device id; it is saved to the local row before the
        // sticky true lets DeviceBTActivity finish.
        if (data instanceof String deviceId) {
            deviceEntity.setId(deviceId);
            BaseDatabase.getInstance(this).deviceDao().updateDevice(deviceEntity);
            EventBus.getDefault().postSticky(true);
            startActivity(MainActivity.class);
            finish();
        }
    }

    @Override
    public boolean isShowToast() {
        return true;
    }


}
