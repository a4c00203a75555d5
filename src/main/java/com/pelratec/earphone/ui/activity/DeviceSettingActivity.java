/*
 * Shows and edits the settings of one bound earphone, whose id, MAC, link type and names arrive as
 * intent extras. Renaming the device saves straight to the repository. Renaming the BLE name and
 * factory reset first set pendingAction, check the link with getEKConnected, and continue in
 * onKEStatus. Repository replies return to onDataResult, where isDelete decides whether a reply
 * finishes an unbind or refreshes the names. For "bt" links only renaming and unbinding stay
 * visible.
 */
package com.pelratec.earphone.ui.activity;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import com.pelratec.earphone.R;
import com.pelratec.earphone.app.AppActivity;
import com.pelratec.earphone.device.BLEKit;
import com.pelratec.earphone.device.CMD;
import com.pelratec.earphone.device.BleUtil;
import com.pelratec.earphone.device.DeviceListener;
import com.pelratec.earphone.model.repository.CommonRepository;
import com.pelratec.earphone.ui.dialog.DialogMiddleInput;
import com.pelratec.earphone.ui.dialog.DialogMiddleTips;
import com.pelratec.earphone.utils.BTUtil;
import com.pelratec.widget.layout.SettingBar;

import org.greenrobot.eventbus.EventBus;

/**
 * desc   : 蓝牙耳机设置界面
 */
public class DeviceSettingActivity extends AppActivity implements DeviceListener.OnKEStatusCallback, DeviceListener.OnSettingStatusCallback {

    private SettingBar mSbDeviceName;
    private SettingBar mSbDeviceMacName;
    private SettingBar mSbDeviceMessageSync;
    private SettingBar mSbDeviceSettingOta;
    private SettingBar mSbDeviceUnbind;
    private SettingBar mSbDeviceReset;
    /**
     * Identity fields come from the extras read in initData. deviceName and deviceMacName are
     * overwritten with the user's input before the matching request is sent, so onDataResult can
     * show them once the repository confirms.
     */
    private String mac;
    private String deviceId;
    private String linkType;
    private String deviceName;
    private String deviceMacName;
    private boolean isDelete;
    /**
     * Holds 1 or 2 and is not cleared after use; each tap that depends on it sets it first.
     */
    private int pendingAction;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_device_setting;
    }

    @Override
    protected void initView() {
        mSbDeviceName = findViewById(R.id.sb_device_name);
        mSbDeviceMacName = findViewById(R.id.sb_device_mac_name);
        mSbDeviceMessageSync = findViewById(R.id.sb_device_message_sync);
        mSbDeviceSettingOta = findViewById(R.id.sb_device_setting_ota);
        mSbDeviceReset = findViewById(R.id.sb_device_reset);
        mSbDeviceUnbind = findViewById(R.id.sb_device_unbind);

        setOnClickListener(mSbDeviceName, mSbDeviceMacName, mSbDeviceMessageSync, mSbDeviceSettingOta,
                mSbDeviceReset, mSbDeviceUnbind);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        // 设备名称
        if (view == mSbDeviceName) {
            new DialogMiddleInput.Builder(this)
                    .setTitle(getString(R.string.app_device_setting_device_name_modified))
                    .setOnInputResultListener(new DialogMiddleInput.OnInputResultListener() {
                        @Override
                        public void onInputResult(String content, DialogMiddleInput.Builder build) {
                            if (TextUtils.isEmpty(content)) {
                                toast(R.string.app_ai_content_not_empty);
                                return;
                            }
                            // The field changes before the repository replies. The bar only
                            // updates in onDataResult when the reply reports success.
                            deviceName = content;
                            CommonRepository.mDeviceRepository.updateDevice(deviceId, deviceName, deviceMacName, mac, DeviceSettingActivity.this);
                            build.dismiss();
                        }
                    }).show();
        }
        // MAC名称
        if (view == mSbDeviceMacName) {
            // pendingAction records which action to run once onKEStatus reports the link state: 1
            // renames the MAC name, 2 resets the device.
            pendingAction = 1;
            // When the device is disconnected, the action stops here and pendingAction keeps its
            // value until the next link check.
            if (!BLEKit.getInstance().isConnected(mac)) {
                toast(R.string.app_home_device_disconnected);
            } else {
                BLEKit.getInstance().getEKConnected(this);
            }
        }
        // 消息同步开关
        if (view == mSbDeviceMessageSync) {
            Intent intent = new Intent(this, DeviceMessageSyncActivity.class);
            intent.putExtra("mac", mac);
            intent.putExtra("name", deviceName);
            intent.putExtra("linkType", linkType);
            startActivity(intent);
        }
        // OTA升级
        if (view == mSbDeviceSettingOta) {
            toast("功能暂未开放");
        }
        // 设备恢复出厂设置
        if (view == mSbDeviceReset) {
            pendingAction = 2;
            if (!BLEKit.getInstance().isConnected(mac)) {
                toast(R.string.app_home_device_disconnected);
            } else {
                BLEKit.getInstance().getEKConnected(this);
            }
        }
        // 解绑设备
        if (view == mSbDeviceUnbind) {
            new DialogMiddleTips.Builder(this)
                    .setTitle(getString(R.string.app_tip))
                    .setMessage(getString(R.string.app_home_device_delete))
                    .setOnSureListener(new DialogMiddleTips.OnSureListener() {
                        @Override
                        public void onSure() {
                            // Without an id no request is sent and isDelete stays false.
                            if (TextUtils.isEmpty(deviceId)) return;
                            // Set only on confirm, so a cancelled dialog leaves a later rename a rename.
                            isDelete = true;
                            CommonRepository.mDeviceRepository.deleteDevice(deviceId, DeviceSettingActivity.this);
                        }
                    }).show();
        }
    }

    @Override
    protected void initData() {
        deviceId = getIntent().getStringExtra("deviceId");
        linkType = getIntent().getStringExtra("linkType");
        mac = getIntent().getStringExtra("mac");
        deviceMacName = getIntent().getStringExtra("macName");
        deviceName = getIntent().getStringExtra("name");

        // bt 设备配对部分功能不可用
        if ("bt".equals(linkType)) {
            mSbDeviceMacName.setVisibility(View.GONE);
            mSbDeviceMessageSync.setVisibility(View.GONE);
            mSbDeviceSettingOta.setVisibility(View.GONE);
            mSbDeviceReset.setVisibility(View.GONE);
        }
        mSbDeviceName.setRightText(deviceName);
        mSbDeviceMacName.setRightText(deviceMacName);
    }

    @Override
    public void onDataResult(int code, String msg, Object obj) {
        super.onDataResult(code, msg, obj);
        // Posted on every repository reply, success or failure, as a sticky true event.
        EventBus.getDefault().postSticky(true);
        if (code == 0) {
            // isDelete tells apart the two repository calls this screen makes, updateDevice and
            // deleteDevice, whose replies both land here.
            if (!isDelete) {
                toast(msg);
                mSbDeviceName.setRightText(deviceName);
                mSbDeviceMacName.setRightText(deviceMacName);
            } else {
                // Only a String payload counts as a finished delete. It then removes the local BLE
                // binding, or unpairs the classic Bluetooth device by MAC, before closing the
                // screen.
                if (obj instanceof String) {
                    if ("ble".equals(linkType)) {
                        BleUtil.getInstance().deleteDevice();
                    } else {
                        BTUtil.getInstance().unpairBtDevice(mac);
                    }
                    finish();
                }
            }
        } else {
            toast(msg);
        }
    }

    @Override
    public void onSettingStatus(byte type, boolean isSuccess) {
        // The result toast appears for every setting reply. A successful BLE-name write is then
        // also saved to the repository with the new deviceMacName, and that reply refreshes the
        // bar in onDataResult.
        toast(isSuccess ? R.string.app_success : R.string.app_fail);
        // 设置耳机名称
        if (isSuccess && type == CMD.CMD_DEVICE_SETTING_BLE_NAME.cmd) {
            CommonRepository.mDeviceRepository.updateDevice(deviceId, deviceName, deviceMacName, mac, this);
        }
        // 设置恢复出厂设置
        if (isSuccess && type == CMD.CMD_DEVICE_RESET.cmd) toast(R.string.app_success);
    }

    @Override
    public void onKEStatusFail() {
        // Shown when the link check fails outright; onKEStatus(false) shows the same message.
        toast(R.string.app_e_k_connect);
    }

    @Override
    public void onKEStatus(boolean isSuccess) {
        if (isSuccess) {
            // Both branches run only after the link is confirmed. Value 1 asks for the new BLE
            // name, and value 2 asks for confirmation before sending the reset command.
            if (pendingAction == 1) {

                new DialogMiddleInput.Builder(this)
                        .setTitle(getString(R.string.app_device_setting_mac_name_modified))
                        .setOnInputResultListener(new DialogMiddleInput.OnInputResultListener() {
                            @Override
                            public void onInputResult(String content, DialogMiddleInput.Builder build) {
                                if (TextUtils.isEmpty(content)) {
                                    toast(R.string.app_ai_content_not_empty);
                                    return;
                                }
                                // Stored before the write so that onSettingStatus can pass it to
                                // updateDevice once the device reports success.
                                deviceMacName = content;
                                BLEKit.getInstance().setKBleName(content, DeviceSettingActivity.this);
                                build.dismiss();
                            }
                        }).show();

            }
            if (pendingAction == 2) {
                // 恢复出厂设置
                new DialogMiddleTips.Builder(this)
                        .setTitle(getString(R.string.app_tip))
                        .setMessage(getString(R.string.app_device_setting_reset))
                        .setOnSureListener(new DialogMiddleTips.OnSureListener() {
                            @Override
                            public void onSure() {
                                BLEKit.getInstance().setDeviceReset(DeviceSettingActivity.this);
                            }
                        }).show();
            }
        } else {
            toast(R.string.app_e_k_connect);
        }
    }
}
