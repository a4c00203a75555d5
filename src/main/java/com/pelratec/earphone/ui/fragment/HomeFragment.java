/*
 * Home screen that lists the user's earphones, shows the selected one's connection state and
 * battery, and routes taps to device and AI feature pages. The device list is loaded from the
 * repository in initData and again when a true Boolean event arrives. onDataResult picks the first
 * entry, and defaultData renders it and checks or opens its classic Bluetooth ("bt") or BLE link.
 * Click handlers act on the selected device held in mListBean and connect first when needed. A
 * one-second Timer started in onResume and stopped in onPause re-reads the link state into the
 * shared connected flag and repaints the status icon, while location and a forecast fetched on
 * resume are pushed to a connected BLE device through getConnectedDevice.
 */
package com.pelratec.earphone.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.hjq.shape.view.ShapeButton;
import com.pelratec.earphone.R;
import com.pelratec.earphone.app.AppApplication;
import com.pelratec.earphone.app.TitleBarFragment;
import com.pelratec.earphone.base.BaseAdapter;
import com.pelratec.earphone.base.BaseDialog;
import com.pelratec.earphone.base.BasePopupWindow;
import com.pelratec.earphone.device.BLEKit;
import com.pelratec.earphone.device.BleUtil;
import com.pelratec.earphone.device.CMD;
import com.pelratec.earphone.device.DeviceListener;
import com.pelratec.earphone.model.entity.HomeFunctionEntity;
import com.pelratec.earphone.model.repository.CommonRepository;
import com.pelratec.earphone.model.response.DeviceResponse;
import com.pelratec.earphone.ui.activity.AIActivity;
import com.pelratec.earphone.ui.activity.AIMeetingActivity;
import com.pelratec.earphone.ui.activity.DeviceANCModelActivity;
import com.pelratec.earphone.ui.activity.DeviceAudioModeActivity;
import com.pelratec.earphone.ui.activity.DeviceBLEActivity;
import com.pelratec.earphone.ui.activity.DeviceBTActivity;
import com.pelratec.earphone.ui.activity.DeviceContactSelectActivity;
import com.pelratec.earphone.ui.activity.DeviceEQActivity;
import com.pelratec.earphone.ui.activity.DeviceKeyActivity;
import com.pelratec.earphone.ui.activity.DeviceQrCodeActivity;
import com.pelratec.earphone.ui.activity.DeviceSettingActivity;
import com.pelratec.earphone.ui.activity.DeviceWorshipHomeActivity;
import com.pelratec.earphone.ui.activity.FindWallpaperCardsActivity;
import com.pelratec.earphone.ui.activity.MainActivity;
import com.pelratec.earphone.ui.activity.TranslationConversationActivity;
import com.pelratec.earphone.ui.activity.TranslationSIActivity;
import com.pelratec.earphone.ui.activity.TranslationTextActivity;
import com.pelratec.earphone.ui.activity.TranslationVoiceActivity;
import com.pelratec.earphone.ui.adapter.HomeFunctionAdapter;
import com.pelratec.earphone.ui.dialog.DialogBottomFindEarphone;
import com.pelratec.earphone.ui.dialog.DialogBottomModelEarphone;
import com.pelratec.earphone.ui.popup.ProductListPopup;
import com.pelratec.earphone.utils.ALog;
import com.pelratec.earphone.utils.BTUtil;
import com.pelratec.earphone.utils.LocationHelper;
import com.pelratec.earphone.utils.PermissionUtil;
import com.pelratec.earphone.utils.SPUtil;
import com.pelratec.earphone.utils.WeatherClient;
import com.pelratec.earphone.views.CircleProgressView;
import com.pelratec.widget.layout.SettingBar;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 首页
 */
public class HomeFragment extends TitleBarFragment<MainActivity> implements BaseAdapter.OnItemClickListener,
        DeviceListener.OnDeviceInfoCallback, WeatherClient.WeatherCallback, DeviceListener.OnSettingStatusCallback {

    private LinearLayout mLlHomeProduct;
    private LinearLayout mLlTitle;
    private ConstraintLayout mLlTitleClickArea;
    private TextView mTvTitle;
    private AppCompatImageView mIvAdd;
    private AppCompatImageView mIvSetting;
    private LinearLayout mLlBluetoothStatus;
    private AppCompatImageView mIvBluetooth;
    private TextView mTvBluetooth;

    private AppCompatImageView mIvProductHome;
    private LinearLayout mLlBattery;
    private CircleProgressView mBatteryL;
    private CircleProgressView mBatteryR;
    private CircleProgressView mBatteryW;

    private RecyclerView mRvCommonFunction;
    private HomeFunctionAdapter mHomeFunctionAdapter;

    private LinearLayout mLlBleFunction;
    private SettingBar mSbDeviceWorship;
    private SettingBar mSbDeviceFind;
    private SettingBar mSbDeviceButton;
    private SettingBar mSbDeviceEq;
    private SettingBar mSbContactSync;
    private SettingBar mSbAudioMode;
    private SettingBar mSbQrPay;
    private SettingBar mSbQrCard;
    private SettingBar mSbFindWallpaper;
    private SettingBar mSbFindANC;
    private RelativeLayout mRlHomeEmpty;
    private ShapeButton mBtnHomeDeviceAdd;

    /**
     * Devices returned by the last successful list request, in server order; the title popup shows
     * this list, and onDataResult replaces it wholesale on each reload.
     */
    private List<DeviceResponse.DataBean.ListBean> list;
    /**
     * Currently selected device that every device action, setting page and connection check works
     * on; it is null until a non-empty list arrives, and the click paths that need it either
     * return early or toast when it is still null.
     */
    private DeviceResponse.DataBean.ListBean mListBean;

    /**
     * Last known link state of the selected device. defaultData, the timer thread, the Bluetooth
     * and BLE callbacks and onItemClick all write it, and onItemClick, onWeatherSuccess and the
     * status refresh read it.
     */
    private boolean connected;
    private Timer timer;
    private TimerTask timerTask;
    private boolean isLogin;

    private LocationHelper locationHelper;
    /**
     * Placeholder text sent to the device as its location until fetchLocation succeeds and
     * overwrites it with the resolved address; a failed lookup leaves the previous value in place.
     */
    private String location = "未获取到位置信息";
    private WeatherClient weatherClient;
    /**
     * Latest forecast from WeatherClient; it stays null until onWeatherSuccess runs, and
     * getConnectedDevice skips the weather push while it is null.
     */
    private WeatherClient.DayWeather dayWeather;

    public static HomeFragment newInstance() {
        return new HomeFragment();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_home;
    }

    @Override
    protected void initView() {
        // 注册 EventBus 事件总线
        EventBus.getDefault().register(this);

        mLlHomeProduct = findViewById(R.id.ll_home_product);
        mLlTitle = findViewById(R.id.ll_title);
        mLlTitleClickArea = findViewById(R.id.ll_title_click_area);
        mTvTitle = findViewById(R.id.tv_title);
        mIvAdd = findViewById(R.id.iv_add);
        mIvSetting = findViewById(R.id.iv_setting);
        mLlBluetoothStatus = findViewById(R.id.ll_bluetooth_status);
        mIvBluetooth = findViewById(R.id.iv_bluetooth);
        mTvBluetooth = findViewById(R.id.tv_bluetooth);

        mIvProductHome = findViewById(R.id.iv_product_home);
        mLlBattery = findViewById(R.id.ll_battery);
        mBatteryL = findViewById(R.id.battery_l);
        mBatteryR = findViewById(R.id.battery_r);
        mBatteryW = findViewById(R.id.battery_w);

        mRvCommonFunction = findViewById(R.id.rv_common_function);

        mLlBleFunction = findViewById(R.id.ll_ble_function);
        mSbDeviceWorship = findViewById(R.id.sb_device_worship);
        mSbDeviceFind = findViewById(R.id.sb_device_find);
        mSbDeviceButton = findViewById(R.id.sb_device_button);
        mSbDeviceEq = findViewById(R.id.sb_device_eq);
        mSbContactSync = findViewById(R.id.sb_contact_sync);
        mSbAudioMode = findViewById(R.id.sb_audio_mode);
        mSbQrPay = findViewById(R.id.sb_qr_pay);
        mSbQrCard = findViewById(R.id.sb_qr_card);
        mSbFindWallpaper = findViewById(R.id.sb_find_wallpaper);
        mSbFindANC = findViewById(R.id.sb_find_anc);

        mRlHomeEmpty = findViewById(R.id.rl_home_empty);
        mBtnHomeDeviceAdd = findViewById(R.id.btn_home_device_add);

        // Every listed view goes through onClick, which applies the login and permission gates
        // before handleClick compares the view against each field.
        setOnClickListener(mBtnHomeDeviceAdd, mLlTitleClickArea, mIvSetting, mIvAdd,
                mSbDeviceWorship, mSbDeviceFind, mSbDeviceButton, mSbDeviceEq, mSbContactSync, mSbAudioMode,
                mSbQrPay, mSbQrCard, mSbFindWallpaper, mSbFindANC
        );

        // 初始化常用功能适配器
        mHomeFunctionAdapter = new HomeFunctionAdapter(getAttachActivity());
        // 设置条目点击监听器
        mHomeFunctionAdapter.setOnItemClickListener(this);
        mRvCommonFunction.setAdapter(mHomeFunctionAdapter);
    }

    @Override
    protected void initData() {
        // Read once per initData; a later change to the stored login flag is not seen by onClick
        // until initData runs again.
        isLogin = SPUtil.getInstance(getAttachActivity()).getBoolean("is_login");
        // This local list holds the function tiles, not the device list field; its order fixes the
        // positions that openFunctionPage maps, so reordering here requires the same change there.
        List<HomeFunctionEntity> list = new ArrayList<>();
        list.add(new HomeFunctionEntity(R.mipmap.ic_function_t_text, R.string.app_ai_home_translation_text));
        list.add(new HomeFunctionEntity(R.mipmap.ic_function_t_voice, R.string.app_ai_home_translation_voice));
        list.add(new HomeFunctionEntity(R.mipmap.ic_function_t_conversation, R.string.app_ai_home_translation_conversation));
        list.add(new HomeFunctionEntity(R.mipmap.ic_function_t_si, R.string.app_ai_home_translation_si));
        list.add(new HomeFunctionEntity(R.mipmap.ic_function_ai_conversation, R.string.app_ai_home_translation_ai));
        list.add(new HomeFunctionEntity(R.mipmap.ic_function_ai_deepseek, R.string.app_ai_home_translation_ds));
        list.add(new HomeFunctionEntity(R.mipmap.ic_function_ai_image, R.string.app_ai_home_translation_ti));
        list.add(new HomeFunctionEntity(R.mipmap.ic_function_ai_meeting, R.string.app_ai_home_translation_meeting));
        mHomeFunctionAdapter.setData(list);
        // The response comes back through onDataResult with this fragment as the callback.
        CommonRepository.mDeviceRepository.getDeviceList(30, 1, this);
        // Registers this fragment so battery readings requested by getConnectedDevice arrive in
        // onDeviceBattery.
        BLEKit.getInstance().setOnDeviceInfoCallback(this);

    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        // In visitor mode every registered click is answered with a toast and nothing else runs,
        // including the add-device button.
        if(!isLogin){
            toast(getString(R.string.app_device_visitor_mode));
            return;
        }
        // When the attached activity reports no Bluetooth permission, the click is dropped here
        // and handleClick never runs.
        if (getAttachActivity().hasBleOrBtPermission()) {
            handleClick(view);
        }
    }

    /**
     * 前置检查：蓝牙已连接或已成功连接设备后执行任务
     */
    private void executeWithBleCheck(Runnable action) {
        // Expects mListBean to be set. The current BLE state is read fresh here instead of
        // trusting the timer's last value, so an action runs at once when the link is already up.
        connected = BLEKit.getInstance().isConnected(mListBean.getMac());
        if (connected) {
            action.run();
        } else {
            showDialog(getString(R.string.app_home_device_connecting));
            // The callback's own connected parameter decides the branch. The field keeps the value
            // read above until the timer or another path refreshes it.
            BleUtil.getInstance().connect(mListBean.getMac(), (mac, connected) -> {
                hideDialog();
                if (connected) {
                    // Battery, location and weather are pushed before the requested page or dialog
                    // opens, so they are sent on every reconnection made from this path.
                    getConnectedDevice();
                    action.run();
                } else {
                    toast(R.string.app_home_device_fail);
                }
            });
        }
    }

    private boolean shouldSkipConnectionCheck() {
        return true;
    }

    private void handleClick(View view) {

        // The empty-state button and the title bar's add icon share one flow: choose an earphone
        // type, then open the matching pairing screen.
        if (view == mBtnHomeDeviceAdd || view == mIvAdd) {
            new DialogBottomModelEarphone.Builder(getAttachActivity())
                    .setSelectListener(new DialogBottomModelEarphone.OnSelectListener() {
                        @Override
                        public void onSelected(int position) {
                            // Choices 0 and 1 both open the BLE pairing screen and pass the choice
                            // as "position"; choice 2 opens the classic Bluetooth screen. Any
                            // other position does nothing.
                            if (position == 0 || position == 1) {
                                Bundle bundle = new Bundle();
                                bundle.putInt("position", (position));
                                toClass(DeviceBLEActivity.class, bundle);
                            }
                            if (position == 2) {
                                toClass(DeviceBTActivity.class);
                            }

                        }
                    })
                    .show();
        }

        if (view == mLlTitleClickArea) {
            // Defaults to the first row. If the list holds three devices and the selected MAC
            // matches the third, the loop stops with selectIndex 2 and the popup highlights that
            // row.
            int selectIndex = 0;
            if (list != null && mListBean != null) {
                for (int i = 0; i < list.size(); i++) {
                    if (list.get(i).getMac().equals(mListBean.getMac())){
                    selectIndex = i;
                break;
                    }
                        }
                    }
                  new ProductListPopup.Builder(getAttachActivity())
                          .setList(list)
                          .setSelectIndex(selectIndex)
                          .setListener(new ProductListPopup.OnListener<DeviceResponse.DataBean.ListBean>() {
                              @Override
                              public void onSelected(BasePopupWindow popupWindow, int position, DeviceResponse.DataBean.ListBean data) {
                                  // Switching devices re-runs defaultData with isTip true, so
                                  // unlike the silent first load, a failed connection to the newly
                                  // chosen device is toasted.
                                  mListBean = data;
                                  defaultData(true);
                              }
                          })
                          .showAsDropDown(mLlTitle);
        }

        if (view == mIvSetting) {
            // Without a selected device there is nothing to configure, so the settings icon does
            // nothing.
            if (mListBean == null) {
                return;
            }
            Intent intent = new Intent(getAttachActivity(), DeviceSettingActivity.class);
            intent.putExtra("deviceId", mListBean.getId());
            intent.putExtra("linkType", mListBean.getLinkType());
            intent.putExtra("mac", mListBean.getMac());
            intent.putExtra("name", mListBean.getName());
            intent.putExtra("macName", mListBean.getBluetoothName());
            startActivity(intent);
        }
        // 礼拜主页
        if (view == mSbDeviceWorship) {
            executeWithBleCheck(() -> toClass(DeviceWorshipHomeActivity.class));
        }

        // 设备查找
        if (view == mSbDeviceFind) {
            executeWithBleCheck(() -> {
                // The find dialog is built for the selected device's model code and opens only
                // after the BLE link is confirmed.
                DialogBottomFindEarphone.Builder builder = new DialogBottomFindEarphone.Builder(getAttachActivity(), mListBean.getModelCode());
                builder.addOnDismissListener(new BaseDialog.OnDismissListener() {
                    @Override
                    public void onDismiss(BaseDialog dialog) {
                        // Calls dismissCMD on the same builder whenever the dialog closes, however
                        // it is closed.
                        builder.dismissCMD();
                    }
                }).show();
            });
        }
        // 设备按键
        if (view == mSbDeviceButton) {
            executeWithBleCheck(() -> toClass(DeviceKeyActivity.class));

        }
        // 设备EQ
        if (view == mSbDeviceEq) {
            executeWithBleCheck(() -> toClass(DeviceEQActivity.class));
        }

        // 联系人同步
        if (view == mSbContactSync) {
            executeWithBleCheck(() -> toClass(DeviceContactSelectActivity.class));
        }
        // 设备模式
        if (view == mSbAudioMode) {
            executeWithBleCheck(() -> toClass(DeviceAudioModeActivity.class));
        }
        if (view == mSbQrPay) {
            executeWithBleCheck(() -> openQrCodePage(DeviceQrCodeActivity.getPayMajorType()));
        }
        if (view == mSbQrCard) {
            executeWithBleCheck(() -> openQrCodePage(DeviceQrCodeActivity.getCardMajorType()));
        }
        // 查找卡包
        if (view == mSbFindWallpaper) {
            executeWithBleCheck(() -> {
                Intent wallpaperIntent = new Intent(getAttachActivity(), FindWallpaperCardsActivity.class);
                wallpaperIntent.putExtra("type", 0);
                startActivity(wallpaperIntent);
            });
        }
        // ANC 模式
        if (view == mSbFindANC) {
            executeWithBleCheck(() -> toClass(DeviceANCModelActivity.class));
        }
    }

    /**
     * Opens the QR code page for one major type and sets the lock flag to true, the pattern both
     * the pay and card entries use.
     */
    private void openQrCodePage(int majorType) {
        Intent intent = new Intent(getAttachActivity(), DeviceQrCodeActivity.class);
        intent.putExtra("extra_qr_major_type", majorType);
        intent.putExtra("extra_qr_lock_major_type", true);
        startActivity(intent);
    }

    // 获取设备电量，并同步位置与天气到设备
    private void getConnectedDevice() {
        try {
            // Sends three commands in order, pausing 100 ms between them: battery request, then
            // the location text, then the forecast. The pauses block whichever thread calls this.
            BLEKit.getInstance().getDeviceInfo(CMD.CMD_DEVICE_BATTER);
            Thread.sleep(100);
            BLEKit.getInstance().setGPS(CMD.CMD_DEVICE_GPS, location);
            Thread.sleep(100);
            // With no forecast yet, only battery and location go out; onWeatherSuccess sends the
            // forecast later if the device is connected by then.
            if (dayWeather == null) return;
            BLEKit.getInstance().setWeatherList(CMD.CMD_DEVICE_WEATHER, dayWeather);
        } catch (InterruptedException e) {
            // An interrupt during a pause is rethrown unchecked, so the remaining commands are not
            // sent.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onItemClick(RecyclerView recyclerView, View itemView, int position) {
        // Tiles need Bluetooth permission and a selected device; without a device, the user is
        // told the list is empty.
        if (getAttachActivity().hasBleOrBtPermission()) {
            if (mListBean == null) {
                toast(R.string.app_device_home_empty);
                return;
            }
            // The tapped tile is marked as selected before any connection attempt, so the
            // highlight moves even when connecting later fails.
            mHomeFunctionAdapter.setClickSelect(position);
            // For classic Bluetooth the app only asks whether the device is already connected,
            // presumably through the system; on failure it shows a hint toast.
            if ("bt".equals(mListBean.getLinkType())) {
                if (connected) {
                    openFunctionPage(position);
                } else {
                    showDialog(getString(R.string.app_home_device_connecting));
                    BTUtil.getInstance().isBtConnected(getAttachActivity(), mListBean.getMac(), new BTUtil.BtConnectCallback() {
                        @Override
                        public void onResult(boolean conn) {
                            hideDialog();
                            // The result is stored in the shared flag, so a later tap skips the
                            // check while the timer has not reported otherwise.
                            connected = conn;
                            if (connected) {
                                openFunctionPage(position);
                            } else {
                                toast(R.string.app_home_device_bt_desc);
                            }
                        }
                    });
                }
            }

            // For BLE the app opens the link itself, and on success pushes battery, location and
            // weather before opening the page. Other link types only get the highlight.
            if ("ble".equals(mListBean.getLinkType())) {
                if (connected) {
                    openFunctionPage(position);
                } else {
                    showDialog(getString(R.string.app_home_device_connecting));
                    BleUtil.getInstance().connect(mListBean.getMac(), new DeviceListener.OnBleConnectListener() {
                        @Override
                        public void onBleConnect(String mac, boolean conn) {
                            hideDialog();
                            connected = conn;
                            if (conn) {
                                getConnectedDevice();
                                openFunctionPage(position);
                            } else {
                                // The selected device is checked again because the connection
                                // result arrives later, after the selection may have been cleared.
                                if (mListBean != null) {
                                    toast(R.string.app_home_device_fail);
                                }
                            }

                        }
                    });
                }
            }

        }

    }

    private void openFunctionPage(int position) {
        // Maps tile positions in the order built by initData. For example, position 2 opens the
        // conversation translator, and positions outside 0 to 7 open nothing.
        if (position == 0) {
            toClass(TranslationTextActivity.class);
        }
        if (position == 1) {
            toClass(TranslationVoiceActivity.class);
        }
        if (position == 2) {
            toClass(TranslationConversationActivity.class);
        }
        if (position == 3) {
            toClass(TranslationSIActivity.class);
        }
        // Positions 4, 5 and 6 share AIActivity and differ only by aiType 1, 2 and 3. Position 5,
        // for example, starts it with aiType 2.
        if (position == 4 || position == 5 || position == 6) {
            Bundle bundle = new Bundle();
            if (position == 4) {
                bundle.putInt("aiType", 1);
            }
            if (position == 5) {
                bundle.putInt("aiType", 2);
            }
            if (position == 6) {
                bundle.putInt("aiType", 3);
            }
            toClass(AIActivity.class, bundle);
        }
        if (position == 7) {
            toClass(AIMeetingActivity.class);
        }
    }

    /**
     * 设备添加后刷新设备列表
     *
     * @param add
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Boolean add) {
        // A false event is ignored; true reloads the device list, and onDataResult then reselects
        // the first device.
        if (add) {
            // 接收到事件后处理逻辑
            CommonRepository.mDeviceRepository.getDeviceList(30, 1, this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Without Bluetooth hardware or permission, neither location nor the status timer starts.
        // The status icon then keeps whatever defaultData last showed.
        if (! PermissionUtil.getInstance().isBluetoothHardware(getAttachActivity(), false)
                || ! PermissionUtil.getInstance().isBluetoothPermission(getAttachActivity())) {
            return;
        }
        // 初始化获取位置信息
        fetchLocation();
        // 初始化定时任务
        startTimer();
    }

    @Override
    public void onPause() {
        super.onPause();
        stopTimer();
    }

    /**
     * 启动定时器（如1秒执行一次）
     */
    public void startTimer() {
        // Each resume creates a new Timer, and onPause cancels it. Its task runs on the Timer's
        // own background thread, not the main thread.
        timer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                refreshConnectionStatus();
            }
        };
        // Delay and period are both 1000 ms, so the first check comes one second after resume and
        // then every second.
        timer.schedule(timerTask, 1000, 1000); // 1秒后开始，每隔1秒执行
    }

    /**
     * 停止定时器
     */
    public void stopTimer() {
        // Null checks and resetting the fields let onPause and onDestroy both call this without
        // harm, even when the timer never started.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
    }

    private void refreshConnectionStatus() {
        // Skipped until a device is selected. BLE state is read directly, while the bt state is
        // delivered through a callback that assigns the flag.
        if (mListBean == null) {
            return;
        }
        String linkType = mListBean.getLinkType();
        String mac = mListBean.getMac();
        if ("ble".equals(linkType)) {
            connected = BLEKit.getInstance().isConnected(mac);
        }
        if ("bt".equals(linkType)) {
            BTUtil.getInstance().isBtConnected(getAttachActivity(), mac, conn -> {
                connected = conn;
            });
        }
        // 更新UI时需切换到主线程
        post(() -> {
            // Runs on the main thread through post, and shows the value connected holds when the
            // posted block executes.
            mIvBluetooth.setImageResource(connected ? R.mipmap.ic_bluetooth_connected : R.mipmap.ic_bluetooth_disconnected);
            mTvBluetooth.setText(connected ? R.string.app_device_home_connected : R.string.app_device_home_disconnected);
        });
    }

    @Override
    public void onDataResult(int code, String msg, Object data) {
        super.onDataResult(code, msg, data);
        // Only code 0 is handled as data; a DataBean payload drives the screen, and other payload
        // types are ignored.
        if (code == 0) {
            if (data instanceof DeviceResponse.DataBean) {
                list = ((DeviceResponse.DataBean) data).getList();
                if (list != null && !list.isEmpty()) {
                    // The first device becomes the selection on every reload, and isTip false
                    // keeps this automatic connection attempt silent.
                    mListBean = list.get(0);
                    defaultData(false);
                    mRlHomeEmpty.setVisibility(View.GONE);
                    mBtnHomeDeviceAdd.setVisibility(View.GONE);
                    mLlHomeProduct.setVisibility(View.VISIBLE);
                } else {
                    // An empty or missing list shows the empty state and the add button and hides
                    // the product area, but keeps the previous selection.
                    mRlHomeEmpty.setVisibility(View.VISIBLE);
                    mBtnHomeDeviceAdd.setVisibility(View.VISIBLE);
                    mLlHomeProduct.setVisibility(View.GONE);
                }
            }
        } else {
            // Any non-zero code shows the server's message to the user as is.
            toast(msg);
        }
    }

    /**
     * 展示当前选中设备的信息，并检查或建立连接
     */
    private void defaultData(boolean isTip) {
        // Renders the selected device and starts its connection check; isTip chooses whether a
        // failure is reported to the user.
        if (mListBean != null) {
            mTvTitle.setText(mListBean.getName());
            String linkType = mListBean.getLinkType();
            String mac = mListBean.getMac();
            // An empty MAC leaves everything but the title untouched: no reset, no saved MAC and
            // no connection attempt.
            if (!TextUtils.isEmpty(mac)) {
                mBatteryL.setProgress(0);
                mBatteryR.setProgress(0);
                mBatteryW.setProgress(0);
                // Battery rings and status are cleared first, so values from the previous device
                // never show while the new one connects.
                connected = false;
                // 重置为未连接状态
                mIvBluetooth.setImageResource(R.mipmap.ic_bluetooth_disconnected);
                mTvBluetooth.setText(R.string.app_device_home_disconnected);
                // 保存当前绑定设备的 mac
                SPUtil.getInstance(getAttachActivity()).putString("bind_mac", mac);
                // 经典蓝牙设备
                if ("bt".equals(linkType)) {
                    // Classic devices get a generic image. The battery row is made INVISIBLE to
                    // keep its space, and the BLE-only rows are removed with GONE.
                    mIvProductHome.setImageResource(R.mipmap.ic_product_home_common);
                    mLlBattery.setVisibility(View.INVISIBLE);
                    mLlBleFunction.setVisibility(View.GONE);
                    // The images and visibility above are still applied when permission is
                    // missing; only the connection check is skipped.
                    if (!getAttachActivity().hasBleOrBtPermission()) {
                        return;
                    }
                    BTUtil.getInstance().isBtConnected(getAttachActivity(), mListBean.getMac(), conn -> {
                        connected = conn;
                        if (!connected) {
                            // The toast is posted with runOnUiThread because the callback thread
                            // is not guaranteed to be the main thread.
                            getAttachActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (isTip) {
                                        toast(R.string.app_home_device_bt_desc);
                                    }
                                }
                            });
                        }
                    });
                }
                // BLE 设备
                if ("ble".equals(linkType)) {
                    String modelCode = mListBean.getModelCode();
                    ALog.d("modelCode:" + modelCode);
                    // Model code "E12" and "G722" each get their own product image; any other
                    // code, including null, gets the default image.
                    if ("E12".equals(modelCode)) {
                        mIvProductHome.setImageResource(R.mipmap.ic_product_home_t13);
                    } else if ("G722".equals(modelCode)) {
                        mIvProductHome.setImageResource(R.mipmap.ic_product_home_airmax);
                    } else {
                        mIvProductHome.setImageResource(R.mipmap.ic_product_home_o);
                    }
                    mLlBattery.setVisibility(View.VISIBLE);
                    mLlBleFunction.setVisibility(View.VISIBLE);
                    if (!getAttachActivity().hasBleOrBtPermission()) {
                        return;
                    }
                    // An existing BLE link is reused and only refreshed; otherwise a connection is
                    // opened, and success again leads to getConnectedDevice.
                    connected = BLEKit.getInstance().isConnected(mac);
                    ALog.d("默认connected--->" + connected + "--mac--->" + mac);
                    if (connected) {
                        getConnectedDevice();
                    } else {
                        BleUtil.getInstance().connect(mac, (address, connect) -> {
                            connected = connect;
                            if (connected) {
                                getConnectedDevice();
                            } else {
                                if (isTip) {
                                    // The fragment may already be detached when the connection
                                    // result arrives, so the null check avoids posting to a
                                    // missing activity.
                                    if (getAttachActivity() != null)
                                        getAttachActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                toast(R.string.app_home_device_fail);
                                            }
                                        });
                                }
                            }
                        });
                    }
                }
            }
        }
    }

    @Override
    public void onDeviceBattery(boolean status, int l, int r, int w) {
        // The left, right and third rings take the device's values as given; the status argument
        // is not used.
        mBatteryL.setProgress(l);
        mBatteryR.setProgress(r);
        mBatteryW.setProgress(w);
    }

    @Override
    public void onDeviceFail(byte cmd, boolean result) {
    }

    @Override
    public void onDeviceVolume(boolean status, int volume) {
    }

    private void fetchLocation() {
        // A new helper is made on each resume. A successful fix stores the address, stops updates
        // and starts the forecast request.
        locationHelper = new LocationHelper(getAttachActivity());
        locationHelper.startLocation(new LocationHelper.LocationCallback() {
            @Override
            public void onSuccess(final LocationHelper.LocationInfo info) {
                location = info.address;
                ALog.d(location);
                // Stopped after the first success, so one location fix per resume is sent to the
                // device.
                locationHelper.stop();
                weatherClient = new WeatherClient();
                // Forecast for the fix's coordinates in the app language; the result arrives in
                // onWeatherSuccess or onWeatherError on this fragment.
                weatherClient.get4DayForecast(info.latitude, info.longitude, AppApplication.appLanguage, HomeFragment.this);
            }

            @Override
            public void onFailure(String message) {
                // On failure the helper is stopped and the earlier location text stays in use.
                locationHelper.stop();
            }
        });
    }

    @Override
    public void onDestroy() {
        // The timer is stopped first, and then the EventBus registration made in initView is
        // removed, so no reload events arrive after destruction.
        stopTimer();
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        if (locationHelper != null) {
            locationHelper.stop();
            locationHelper = null;
        }
        if (weatherClient != null) {
            weatherClient = null;
        }
    }

    @Override
    public void onWeatherSuccess(WeatherClient.DayWeather weather) {
        ALog.d("Weather", new Gson().toJson(weather));
        // The latest forecast replaces any earlier one and is used by every later
        // getConnectedDevice call.
        dayWeather = weather;
        // Sent at once only if the device is connected; otherwise it goes out on the next
        // successful connection.
        if (connected) {
            BLEKit.getInstance().setWeatherList(CMD.CMD_DEVICE_WEATHER, dayWeather);

        }

    }

    @Override
    public void onWeatherError(String message) {
    }

    @Override
    public void onSettingStatus(byte cmdKey, boolean status) {
        // Masking with 0xFF logs the command byte as 0 to 255 instead of a negative number.
        ALog.d("onSettingStatus:" + (cmdKey & 0xFF) + "--" + status);
    }
}
