/*
 * Finds nearby BLE earphones and binds the one the user taps. Scanning is filtered by a service
 * UUID chosen from the launch bundle, and every advertisement not already in the bound-MAC list
 * becomes a row. Tapping a row connects, asks the device for its version and model, then saves the
 * device locally and in preferences. A logged-in user's device is then registered on the server,
 * and onDataResult finishes the flow; otherwise the main screen opens at once. The deviceEntity
 * field set on tap carries the selected device through these callbacks, and a ripple animation
 * runs for the length of each scan.
 */
package com.pelratec.earphone.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.RecyclerView;

import com.hjq.bar.TitleBar;
import com.hjq.shape.view.ShapeButton;
import com.pelratec.earphone.R;
import com.pelratec.earphone.app.AppActivity;
import com.pelratec.earphone.base.BaseAdapter;
import com.pelratec.earphone.device.BLEKit;
import com.pelratec.earphone.device.BleDevice;
import com.pelratec.earphone.device.BleUtil;
import com.pelratec.earphone.device.Constant;
import com.pelratec.earphone.device.DeviceListener;
import com.pelratec.earphone.model.db.BaseDatabase;
import com.pelratec.earphone.model.entity.DeviceEntity;
import com.pelratec.earphone.model.repository.CommonRepository;
import com.pelratec.earphone.ui.adapter.DeviceFindAdapter;
import com.pelratec.earphone.utils.ALog;
import com.pelratec.earphone.utils.DateUtil;
import com.pelratec.earphone.utils.SPUtil;
import com.pelratec.earphone.views.ScanRippleView;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

import java.util.List;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;

/**
 * 设备ble设备绑定
 */

public class DeviceBLEActivity extends AppActivity implements OnRefreshListener, BaseAdapter.OnItemClickListener, DeviceListener.OnBleDeviceCallback, DeviceListener.OnBleConnectListener, DeviceListener.OnDeviceVersionModelCodeCallback {

    private SmartRefreshLayout mSrlRefresh;
    private RecyclerView mRvDeviceList;
    private ShapeButton mBtnHomeDeviceSearch;
    private TextView mTvIssues;
    private ScanRippleView mViewScanRipple;

    private DeviceFindAdapter deviceFindAdapter;
    /**
     * The row chosen in onItemClick; onDeviceVersionModel and onDataResult read it, so they rely
     * on a tap having set it first.
     */
    private DeviceEntity deviceEntity;
    private String[] scanServiceUuids;
    /**
     * Read once in initData; it decides whether a bound device is also sent to the server or the
     * user goes straight to the main screen.
     */
    private boolean isLogin;

    /**
     * Replaced in initData by the local user's account id before that method starts its scan, so
     * found entities carry the real account.
     */
    private String userId = "hoth_sz";
    /**
     * Stays null until the repository publishes a non-empty list; onBleDevice uses it to hide
     * devices that are already bound.
     */
    private List<String> bindMacList;

    /**
     * Kept as one instance so removeCallbacks can cancel exactly the pending stop that
     * startScanRipple posted.
     */
    private final Runnable stopScanRippleRunnable = this::stopScanRipple;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_device_ble;
    }

    @Override
    protected void initView() {
        mSrlRefresh = findViewById(R.id.srl_refresh);
        mRvDeviceList = findViewById(R.id.rv_device_list);
        mBtnHomeDeviceSearch = findViewById(R.id.btn_home_device_search);
        mTvIssues = findViewById(R.id.tv_issues);
        mViewScanRipple = findViewById(R.id.view_scan_ripple);

        setOnClickListener(mBtnHomeDeviceSearch, mTvIssues);

        mSrlRefresh.setOnRefreshListener(this);

        // 保证按钮测量完成后再计算波纹起点，避免动画起点偏移
        mBtnHomeDeviceSearch.post(this::updateScanRippleOrigin);

        deviceFindAdapter = new DeviceFindAdapter(this, 1);
        deviceFindAdapter.setOnItemClickListener(this);
        mRvDeviceList.setAdapter(deviceFindAdapter);
    }

    @Override
    public void onRightClick(TitleBar titleBar) {
        // The right title-bar action opens the device history with device_type 1.
        super.onRightClick(titleBar);
        Bundle bundle = new Bundle();
        bundle.putInt("device_type", 1);
        toClass(DeviceHistoryActivity.class, bundle);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        if (view == mBtnHomeDeviceSearch) {
            startScan(false);
        }
        if (view == mTvIssues) {
            toClass(DeviceIssueActivity.class);
        }
    }

    @Override
    protected void initData() {
        Intent intent = getIntent();
        // requireNonNull throws if the activity starts without "data_bundle"; a missing "position"
        // reads as 0. Position 0 filters on the AirMax UUID and any other value filters on T13.
        int position = Objects.requireNonNull(intent.getBundleExtra("data_bundle")).getInt("position");
        scanServiceUuids = position == 0
                ? new String[]{Constant.ManufacturerUUID_AIRMAX}
                : new String[]{Constant.ManufacturerUUID_T13};
        isLogin = SPUtil.getInstance(this).getBoolean("is_login");
        //监听bind数据
        CommonRepository.mDeviceRepository.bindMacMutableLiveData.observe(this, new Observer<List<String>>() {
            @Override
            public void onChanged(List<String> strings) {
                // An empty update is ignored, so a list received earlier stays in force.
                if (!strings.isEmpty()) {
                    // 获取到绑定的MAC信息时使用
                    bindMacList = strings;
                }
            }
        });
        userId = CommonRepository.mOARepository.getLocalUser().getAccountId();
        startScan(false);
    }

    @Override
    public void onRefresh(RefreshLayout refreshLayout) {
        startScan(true);
    }

    /**
     * 开始扫描
     */
    private void startScan(boolean isRefresh) {
        // A successful start clears the old rows and starts the ripple. A failed start while
        // BleUtil still reports scanning means a scan is already running, and the user is told so.
        boolean scanSuccess = BleUtil.getInstance().scan(scanServiceUuids, DeviceBLEActivity.this::onBleDevice);
        if (scanSuccess) {
            deviceFindAdapter.clearData();
            startScanRipple();
        }
        if (!scanSuccess && BleUtil.getInstance().isScanning()) {
            toast(R.string.app_home_device_scanning);
        }
        // A pull-to-refresh whose scan failed stops the spinner at once. Every other case stops it
        // after 1000 ms, for example a successful refresh or a button press.
        if (isRefresh && !scanSuccess) {
            mSrlRefresh.finishRefresh();
        } else {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    mSrlRefresh.finishRefresh();
                }
            }, 1000);
        }
    }

    @Override
    public void onBleDevice(BleDevice bleDevice) {
        // Already-bound MACs are dropped before a row is built.
        if (bindMacList != null && !bindMacList.isEmpty() && bindMacList.contains(bleDevice.getMac())) {
            return;
        }
        // Each advertisement builds its own entity; onItemClick assigns the chosen row to
        // deviceEntity before connecting, so later callbacks act on the selected device.
        DeviceEntity entity = new DeviceEntity();
        entity.setAccountId(userId);
        entity.setLinkType("ble");
        entity.setName(bleDevice.getName());
        entity.setMac(bleDevice.getMac());
        deviceFindAdapter.addItem(entity);
    }

    @Override
    public void onItemClick(RecyclerView recyclerView, View itemView, int position) {
        // The static flag is cleared before every connect attempt.
        BleUtil.isNotify = false;
        // Only the animation stops here; the scan itself keeps running until onDestroy or until
        // BleUtil ends it.
        stopScanRipple();
        showDialog();
        // Assigned before connect so the connect and version callbacks act on this row.
        deviceEntity = deviceFindAdapter.getItem(position);
        BleUtil.getInstance().connect(deviceEntity.getMac(), this);
    }

    @Override
    public void onBleConnect(String mac, boolean connect) {
        ALog.d("====", mac + connect);
        // On success the version/model request is sent, and its answer arrives in
        // onDeviceVersionModel. On failure the dialog and toast are skipped once the activity is
        // destroyed.
        if (connect) {
            // 连接成功后发送指令，获取当前仓版本号以及型号
            BLEKit.getInstance().getDeviceVersionModel(this);
        } else if (!isDestroyed()) {
            hideDialog();
            toast(R.string.app_home_device_fail);
        }
        // The 100 ms pause blocks the calling thread before the state is published. postValue may
        // be called off the main thread; an interrupt is rethrown as RuntimeException.
        try {
            Thread.sleep(100);  //下达指令间隔为100ms
            //把连接状态发送给其他页面监听
            CommonRepository.mOARepository.isDeviceConnected.postValue(connect);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    protected void onDestroy() {
        // The pending stop is cancelled and the scan halted before super.onDestroy, so no timer or
        // scan callback reaches a destroyed screen.
        removeCallbacks(stopScanRippleRunnable);
        stopScanRipple();
        // 界面销毁时终止扫描
        BleUtil.getInstance().stopScan();
        super.onDestroy();
    }

    /**
     * 动态更新波纹起点到扫描按钮水平中心、波纹视图底部，保证视觉对齐
     */
    private void updateScanRippleOrigin() {
        // This also runs from a posted callback, so it checks that the views still exist.
        if (mViewScanRipple == null || mBtnHomeDeviceSearch == null) {
            return;
        }
        // 水平方向使用按钮中心，垂直方向使用波纹视图底部
        float originX = mBtnHomeDeviceSearch.getX() + mBtnHomeDeviceSearch.getWidth() / 2f;
        float originY = mViewScanRipple.getHeight();
        mViewScanRipple.setRippleOrigin(originX, originY);
    }

    /**
     * 开启扫描波纹动画，并设置与扫描时长一致的停止计时
     */
    private void startScanRipple() {
        updateScanRippleOrigin();
        mViewScanRipple.startRipple();
        // A rescan cancels the older pending stop, so the new scan gets a full timer and is not
        // cut short.
        removeCallbacks(stopScanRippleRunnable);
        postDelayed(stopScanRippleRunnable, BleUtil.getInstance().getScanDurationMs());
    }

    /**
     * 停止扫描波纹动画
     */
    private void stopScanRipple() {
        if (mViewScanRipple != null) {
            mViewScanRipple.stopRipple();
        }
    }

    @Override
    public void onDeviceVersionModel(String version, String model) {
        ALog.d("获取仓版本号以及型号version--->" + version + "--model--->" + model);
        // Fills in the tapped entity, inserts it locally and stores its MAC under "bind_mac".
        // Logged-in users then call addDevice with an empty code, whose answer comes to
        // onDataResult.
        deviceEntity.setModelCode(model);
        deviceEntity.setVersion(version);
        deviceEntity.setTime(DateUtil.timeStr(System.currentTimeMillis()));
        BaseDatabase.getInstance(this).deviceDao().insertDevice(deviceEntity);
        SPUtil.getInstance(getContext()).putString("bind_mac", deviceEntity.getMac());
        if (isLogin) {
            CommonRepository.mDeviceRepository.addDevice(deviceEntity, "", this);
        } else {
            hideDialog();
            MainActivity.start(this);
            finish();
        }
    }

    @Override
    public void onDataResult(int code, String message, Object data) {
        super.onDataResult(code, message, data);
        // Code 0 with a String payload is the server's device id. It is written back to the local
        // row, and a sticky true is posted (DeviceBTActivity finishes on it) before the main
        // screen opens. Any non-zero code shows the server message.
        if (code == 0) {
            if (data instanceof String deviceId) {
                deviceEntity.setId(deviceId);
                BaseDatabase.getInstance(this).deviceDao().updateDevice(deviceEntity);
                EventBus.getDefault().postSticky(true);
                hideDialog();
                MainActivity.start(this);
                finish();
            }
            return;
        }
        toast(message);
    }

}
