/*
 * Shows the classic-Bluetooth headset that is connected or newly paired and binds it to the app.
 * BTUtil reports connected devices to onResult, and the pairing manager reports pairing events.
 * Both fill the same deviceEntity and the device card. Tapping connect refuses an already-bound
 * MAC, saves the device locally with placeholder version and model, then asks the server whether
 * it is active. An active device leads to the main screen. An inactive one opens
 * DeviceBTActivateActivity, and this screen finishes when a true Boolean event arrives.
 */
package com.pelratec.earphone.ui.activity;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.lifecycle.Observer;

import com.hjq.shape.layout.ShapeLinearLayout;
import com.hjq.shape.view.ShapeButton;
import com.pelratec.earphone.R;
import com.pelratec.earphone.app.AppActivity;
import com.pelratec.earphone.app.AppApplication;
import com.pelratec.earphone.device.BluetoothPairingManager;
import com.pelratec.earphone.model.db.BaseDatabase;
import com.pelratec.earphone.model.entity.DeviceEntity;
import com.pelratec.earphone.model.repository.CommonRepository;
import com.pelratec.earphone.utils.ALog;
import com.pelratec.earphone.utils.BTUtil;
import com.pelratec.earphone.utils.DateUtil;
import com.pelratec.earphone.utils.SPUtil;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 设备激活
 */

public class DeviceBTActivity extends AppActivity implements BluetoothPairingManager.BluetoothPairingListener, BTUtil.HeadsetCallback {


    private ShapeLinearLayout mSllBtNew;
    private TextView mTvDeviceName, mTvDeviceMac, mTvIssues;
    private ShapeButton mTvDeviceConnect, mBtnHomeDeviceSetting;

    /**
     * One entity is created in initData and filled by onResult or onPairingSuccess; a connect tap
     * before either leaves its MAC null.
     */
    private DeviceEntity deviceEntity;
    private BluetoothPairingManager pairingManager;
    /**
     * Set just before this screen posts its own true event, so onMessageEvent does not call finish
     * a second time.
     */
    private boolean hasPostedActivation;
    /**
     * Null until the repository publishes a non-empty list; compared against the shown device's
     * MAC on connect.
     */
    private List<String> bindMacList;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_device_bt;
    }

    @Override
    protected void initView() {
        // Registered here and unregistered in onDestroy. The subscription is not sticky, so only
        // events posted while the screen is open reach it.
        EventBus.getDefault().register(this);
        mSllBtNew = findViewById(R.id.sll_bt_new);
        mTvDeviceName = findViewById(R.id.tv_device_name);
        mTvDeviceMac = findViewById(R.id.tv_device_mac);
        mTvDeviceConnect = findViewById(R.id.tv_device_connect);
        mBtnHomeDeviceSetting = findViewById(R.id.btn_home_device_setting);
        mTvIssues = findViewById(R.id.tv_issues);
        setOnClickListener(mTvDeviceConnect, mBtnHomeDeviceSetting, mTvIssues);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        if (view == mTvDeviceConnect) {
            //判断是否已被绑定
            if (bindMacList != null && !bindMacList.isEmpty() && bindMacList.contains(deviceEntity.getMac())) {
                toast(R.string.app_home_device_belong_you);
                return;
            }
            //绑定蓝牙
            deviceEntity.setAccountId("hoth_sz");
            deviceEntity.setVersion("--");
            deviceEntity.setModelCode("COM");
            deviceEntity.setLinkType("bt");
            deviceEntity.setTime(DateUtil.timeStr(System.currentTimeMillis()));
            BaseDatabase.getInstance(this).deviceDao().insertDevice(deviceEntity);
            activate();
        }
        if (view == mBtnHomeDeviceSetting) {
            // System Bluetooth settings open only when the Bluetooth permission check passes.
            if (!hasBleOrBtPermission()) {
                return;
            }
            startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
        }
        if (view == mTvIssues) {
            toClass(DeviceIssueActivity.class);
        }
    }


    @Override
    protected void initData() {
        deviceEntity = new DeviceEntity();
        // 初始化配对管理器
        pairingManager = new BluetoothPairingManager(this, this);
        // 注册广播接收器
        pairingManager.registerPairingReceiver();
        //发现设备和连接的设备
        BTUtil.getInstance().getBTConnected(this, this);
        //监听bind数据
        CommonRepository.mDeviceRepository.bindMacMutableLiveData.observe(this, new Observer<List<String>>() {
            @Override
            public void onChanged(List<String> strings) {
                if (!strings.isEmpty()) {
                    // 获取到绑定的MAC信息时使用
                    bindMacList = strings;
                }
            }
        });
    }

    /**
     * 接收添加设备事件
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Boolean aBoolean) {
        //添加设备成功
        if (aBoolean && !hasPostedActivation) {
            finish();
        }
    }


    @Override
    public void onPairingStarted(BluetoothDevice device) {
        ALog.d("开始配对: " + device.getName() + "MAC: " + device.getAddress());
    }

    @Override
    public void onPairingSuccess(BluetoothDevice device) {
        // 配对成功后保存设备并显示
        ALog.d("配对设备: " + device.getName() + "MAC: " + device.getAddress());
        deviceEntity.setAccountId("hoth_sz");
        // Concatenation turns a null device name into the text "null" rather than a null field.
        deviceEntity.setName("" + device.getName());
        deviceEntity.setMac(device.getAddress());
        deviceEntity.setVersion("--");
        deviceEntity.setModelCode("COM");
        deviceEntity.setLinkType("bt");
        deviceEntity.setTime(DateUtil.timeStr(System.currentTimeMillis()));
        // The paired device is inserted at once and shown on the card; binding still waits for a
        // connect tap.
        BaseDatabase.getInstance(DeviceBTActivity.this).deviceDao().insertDevice(deviceEntity);
        mSllBtNew.setVisibility(View.VISIBLE);
        mTvDeviceName.setText("" + device.getName());
        mTvDeviceMac.setText(device.getAddress());
    }

    private void activate() {
        // Logged-in users get a server activation check, answered in onDataResult with a Boolean.
        // Others go straight to the main screen.
        if (deviceEntity != null) {
            boolean isLogin = SPUtil.getInstance(AppApplication.getInstance()).getBoolean("is_login");
            if (isLogin) {
                CommonRepository.mDeviceRepository.queryDeviceActivate(deviceEntity.getMac(), DeviceBTActivity.this);
            } else {
                startActivity(MainActivity.class);
                finish();
            }
        }
    }

    @Override
    public void onPairingFailed(BluetoothDevice device) {
        ALog.e("配对失败: " + device.getName() + "MAC: " + device.getAddress());
    }

    @Override
    public void onDataResult(int code, String message, Object data) {
        super.onDataResult(code, message, data);
        if (code != 0) {
            return;
        }
        // true means the device is already active. false opens the activation screen with the MAC,
        // the name and model "COM", and this screen stays open until the true event arrives.
        if (data instanceof Boolean active) {
            if (active) {
                MainActivity.start(DeviceBTActivity.this);
                hasPostedActivation = true;
                EventBus.getDefault().postSticky(true);
                finish();
            } else {
                Intent intent = new Intent(DeviceBTActivity.this, DeviceBTActivateActivity.class);
                intent.putExtra("mac", deviceEntity.getMac());
                intent.putExtra("name", deviceEntity.getName());
                intent.putExtra("model", "COM");
                startActivity(intent);
            }
        }
    }

    @Override
    public void onResult(List<BluetoothDevice> list) {
        //获取连接设备名字以及mac
        BluetoothDevice bluetoothDevice = list.isEmpty() ? null : list.get(0);
        if (bluetoothDevice != null) {
            mSllBtNew.setVisibility(View.VISIBLE);
            String mac = bluetoothDevice.getAddress();
            String name = bluetoothDevice.getName();
            mTvDeviceName.setText(name);
            mTvDeviceMac.setText(mac);
            deviceEntity.setName("" + name);
            deviceEntity.setMac(mac);
        } else {
            mSllBtNew.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering here matches the register call in initView.
        EventBus.getDefault().unregister(this);
    }

}
