/*
 * Lets the user view and change what each earbud gesture does, using an 8-byte shortcut table read
 * from the device through BLEKit. Each byte is found by side and gesture: left gestures use bytes
 * 0-3 and right gestures use bytes 4-7. After the user confirms a choice and the connection check
 * passes, a two-byte command {operation type, function value} is sent and the intended change is
 * cached. A successful setting status applies the cached change locally and re-reads the table
 * after a short delay; a failure drops it and restores the display. The re-read table is then
 * compared with the cached value, and a mismatch is reported as unsupported.
 */
package com.pelratec.earphone.ui.activity;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.hjq.shape.layout.ShapeRecyclerView;
import com.hjq.shape.view.ShapeButton;
import com.pelratec.earphone.R;
import com.pelratec.earphone.app.AppActivity;
import com.pelratec.earphone.base.BaseAdapter;
import com.pelratec.earphone.device.BLEKit;
import com.pelratec.earphone.device.CMD;
import com.pelratec.earphone.device.CMDKeyFunction;
import com.pelratec.earphone.device.CMDKeyValue;
import com.pelratec.earphone.device.DeviceListener;
import com.pelratec.earphone.model.entity.FunctionEntity;
import com.pelratec.earphone.ui.adapter.DeviceFunctionAdapter;
import com.pelratec.earphone.ui.adapter.DeviceKeyAdapter;
import com.pelratec.earphone.ui.adapter.DeviceKeyFunctionAdapter;
import com.pelratec.earphone.ui.adapter.TabAdapter;
import com.pelratec.earphone.ui.dialog.DialogMiddleTips;
import com.pelratec.earphone.utils.ALog;
import com.pelratec.earphone.utils.HexUtil;

import java.util.ArrayList;
import java.util.List;

public class DeviceKeyActivity extends AppActivity
        implements TabAdapter.OnTabListener, BaseAdapter.OnItemClickListener, DeviceListener.DeviceShortcutKeyCallback, DeviceListener.OnSettingStatusCallback {
    /**
     * Gestures per earbud; a right-ear gesture index is offset by this amount.
     */
    private static final int SHORTCUT_KEY_COUNT_PER_SIDE = 4;
    /**
     * Minimum table length accepted from the device; shorter or missing replies are ignored.
     */
    private static final int SHORTCUT_KEY_TOTAL_COUNT = 8;
    /**
     * Delay before re-reading the table after a successful write, so the read follows the device's
     * own update.
     */
    private static final long SHORTCUT_KEY_REFRESH_DELAY_MS = 300L;
    private ShapeRecyclerView mRvTab;
    private TabAdapter mTabAdapter;
    private RecyclerView mRvListKey;
    private DeviceKeyAdapter mDeviceKeyAdapter;
    private RecyclerView mRvListKeyValue;
    private DeviceKeyFunctionAdapter mDeviceKeyFunctionAdapter;
    private RecyclerView mRvListValue;
    private DeviceFunctionAdapter mDeviceFunctionAdapter;
    private ShapeButton mBtnSave;
    /**
     * Local copy of the device's shortcut table, or null until the first valid reply arrives;
     * every method that indexes it checks hasValidShortcutData first.
     */
    private byte[] data;
    /**
     * Table index of the change awaiting confirmation, or -1 when none is pending.
     */
    private int pendingDataIndex = -1;
    /**
     * Value sent for the pending change; null means nothing is pending.
     */
    private Byte pendingShortcutValue;
    /**
     * Set only after the device accepts a write, so the next table read is checked against the
     * pending value.
     */
    private boolean waitingShortcutConfirm;
    private int tabIndex; // == 0 左耳    == 1 右耳
    private int keyIndex; // == 0 单击     == 1 双击     == 2 三击     == 3 长按


    @Override
    protected int getLayoutId() {
        return R.layout.activity_device_key;
    }

    @Override
    protected void initView() {
        mRvTab = findViewById(R.id.rv_tab);
        mRvListKey = findViewById(R.id.rv_list_key);
        mRvListKeyValue = findViewById(R.id.rv_list_key_value);
        mRvListValue = findViewById(R.id.rv_list_value);
        mBtnSave = findViewById(R.id.btn_save);
        //设置Tab
        mTabAdapter = new TabAdapter(this, 2, true);
        mRvTab.setAdapter(mTabAdapter);
        //左耳
        mTabAdapter.addItem(getString(R.string.app_button_home_left));
        //右耳
        mTabAdapter.addItem(getString(R.string.app_button_home_right));
        mTabAdapter.setOnTabListener(this);
        //设置左右耳设置页面
        mDeviceKeyAdapter = new DeviceKeyAdapter(this);
        mDeviceKeyAdapter.setOnItemClickListener(this);
        mRvListKey.setAdapter(mDeviceKeyAdapter);
        //单击-设置选择功能
        mDeviceKeyFunctionAdapter = new DeviceKeyFunctionAdapter(this);
        mDeviceKeyFunctionAdapter.setOnItemClickListener(this);
        mRvListKeyValue.setAdapter(mDeviceKeyFunctionAdapter);
        //功能选择列表
        mDeviceFunctionAdapter = new DeviceFunctionAdapter(this);
        mDeviceFunctionAdapter.setOnItemClickListener(this);
        mRvListValue.setAdapter(mDeviceFunctionAdapter);
        //绑定事件
        setOnClickListener(mBtnSave);
    }


    @Override
    public void onClick(View view) {
        super.onClick(view);
    }

    /**
     * Requests the table first; until the reply arrives the key list and function list are shown,
     * but the current-binding item is not filled in.
     */
    @Override
    protected void initData() {
        //获取耳机快捷设置
        BLEKit.getInstance().getShortcutKey(this);
        //默认选中左耳
        List<String> strings = new ArrayList<>();
        strings.add(getString(R.string.app_button_home_click_one));
        strings.add(getString(R.string.app_button_home_click_double));
        strings.add(getString(R.string.app_button_home_click_three));
        strings.add(getString(R.string.app_button_home_click_long));
        mDeviceKeyAdapter.setData(strings);
        mDeviceKeyAdapter.setOnTitleSelectClick(0);
        //设置默认功能列表
        List<FunctionEntity> functionEntityList = new ArrayList<>();
        functionEntityList.add(new FunctionEntity(CMDKeyValue.CMD_KEY_VALUE_NULL.type, 0, getString(R.string.app_button_home_not)));
        functionEntityList.add(new FunctionEntity(CMDKeyValue.CMD_KEY_VALUE_VOICE_ASSISTANT.type, 1, getString(R.string.app_button_home_voice_assistant)));
        functionEntityList.add(new FunctionEntity(CMDKeyValue.CMD_KEY_VALUE_PREVIOUS.type, 2, getString(R.string.app_button_home_previous)));
        functionEntityList.add(new FunctionEntity(CMDKeyValue.CMD_KEY_VALUE_NEXT.type, 3, getString(R.string.app_button_home_next)));
        functionEntityList.add(new FunctionEntity(CMDKeyValue.CMD_KEY_VALUE_VOICE_UP.type, 4, getString(R.string.app_button_home_volume_up)));
        functionEntityList.add(new FunctionEntity(CMDKeyValue.CMD_KEY_VALUE_VOICE_DOWN.type, 5, getString(R.string.app_button_home_volume_down)));
        functionEntityList.add(new FunctionEntity(CMDKeyValue.CMD_KEY_VALUE_PLAY_PAUSE.type, 6, getString(R.string.app_button_home_play_pause)));
        mDeviceFunctionAdapter.setData(functionEntityList);

    }

    /**
     * 获取
     **/
    @Override
    public void onDeviceShortcutKey(boolean success, byte[] bytes, final String message) {
        ALog.d("TAG按键设置：", message);
        if (!success || bytes == null || bytes.length < SHORTCUT_KEY_TOTAL_COUNT) {
            return;
        }
        // Cloned so that later local edits to data never alter the caller's array, which
        // verifyPendingShortcutChange reads as the device's answer.
        data = bytes.clone();
        syncCurrentSelection();
        verifyPendingShortcutChange(bytes);
    }

    /**
     * A click on the gesture list selects a gesture; a click on either function list only opens a
     * confirmation dialog, and nothing is sent until the user confirms.
     */
    @Override
    public void onItemClick(RecyclerView recyclerView, View itemView, final int position) {
        if (recyclerView == mRvListKey) {
            keyIndex = position;
            mDeviceKeyAdapter.setOnTitleSelectClick(position);
            syncCurrentSelection();
        } else if (recyclerView == mRvListKeyValue || recyclerView == mRvListValue) {
            new DialogMiddleTips.Builder(this)
                    .setTitle(getString(R.string.app_tip))
                    .setMessage(getString(R.string.app_button_home_setting))
                    .setOnSureListener(new DialogMiddleTips.OnSureListener() {
                        @Override
                        public void onSure() {
                            sendData(recyclerView, position);
                        }
                    })
                    .show();
        }
    }

    /**
     * Ignores the action until the table has been read, then checks the device connection
     * asynchronously and only proceeds when the status is true.
     */
    private void sendData(RecyclerView recyclerView, final int position) {
        if (!hasValidShortcutData()) {
            return;
        }

        BLEKit.getInstance().getEKConnected(new DeviceListener.OnKEStatusCallback() {
            @Override
            public void onKEStatusFail() {
                toast(R.string.app_e_k_connect);
            }

            @Override
            public void onKEStatus(boolean status) {
                if (status) {
                    executeKeyChange(recyclerView, position);
                } else {
                    toast(R.string.app_e_k_connect);
                }
            }
        });
    }

    /**
     * Builds the command from the current side and gesture. Example: right tab (tabIndex 1) with
     * long press (keyIndex 3) gives table index 7, and the operation type comes from
     * CMDKeyFunction at position 7.
     */
    private void executeKeyChange(RecyclerView recyclerView, int position) {
        if (!hasValidShortcutData()) {
            return;
        }

        byte keyType = getCurrentOperationType();
        int dataIndex = getCurrentShortcutDataIndex();
        // The command is sent only when the operation type is nonzero or the table index is 0; an
        // index outside CMDKeyFunction yields type 0.
        if (keyType != 0 || getCurrentShortcutDataIndex() == 0) {
            // Clicking the current-binding list clears the gesture to the NULL value, whatever
            // item was clicked.
            if (recyclerView == mRvListKeyValue) {
                cachePendingShortcutChange(dataIndex, CMDKeyValue.CMD_KEY_VALUE_NULL.type);
                byte[] send = new byte[]{keyType, CMDKeyValue.CMD_KEY_VALUE_NULL.type};
                ALog.d("操作减", HexUtil.formatHexString(send));
                BLEKit.getInstance().setShortcutKey(send, this);
            }

            // Clicking the function list sends the chosen entry's value; a null item sends nothing
            // and caches nothing.
            if (recyclerView == mRvListValue) {
                FunctionEntity functionEntity = mDeviceFunctionAdapter.getItem(position);
                if (functionEntity != null) {
                    cachePendingShortcutChange(dataIndex, functionEntity.getData());
                    byte[] send = new byte[]{keyType, functionEntity.getData()};
                    ALog.d("操作加", HexUtil.formatHexString(send));
                    BLEKit.getInstance().setShortcutKey(send, this);
                }
            }
        }

    }

    /**
     * Switching sides resets the selection to the first gesture, so the index is recomputed as 0
     * or 4 before the display refreshes.
     */
    @Override
    public boolean onTabSelected(RecyclerView recyclerView, int position) {
        tabIndex = position;
        keyIndex = 0;
        mDeviceKeyAdapter.setOnTitleSelectClick(0);
        syncCurrentSelection();
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mTabAdapter.setOnTabListener(null);
    }

    /**
     * Handles only results for the key-setting command; results for other settings are ignored.
     */
    @Override
    public void onSettingStatus(byte operation, boolean status) {
        // 快捷键设置结果
        if (operation != CMD.CMD_DEVICE_SETTING_KEY.cmd) {
            return;
        }
        toast(status ? R.string.app_success : R.string.app_fail);
        // On success the local table is updated first so the UI shows the new binding immediately;
        // the delayed re-read then confirms what the device actually stored.
        if (status) {
            applyPendingShortcutChange();
            // Posted on a view so the re-read runs on the UI thread after the delay; this activity
            // serves as the callback again.
            mRvListKey.postDelayed(() -> BLEKit.getInstance().getShortcutKey(this), SHORTCUT_KEY_REFRESH_DELAY_MS);
        } else {
            // On failure the cached change is dropped and the display is redrawn from the
            // unchanged table.
            clearPendingShortcutChange();
            syncCurrentSelection();
        }
    }

    private boolean hasValidShortcutData() {
        return data != null && data.length >= SHORTCUT_KEY_TOTAL_COUNT;
    }

    /**
     * Left ear maps gestures 0-3 directly; right ear adds 4, giving 4-7.
     */
    private int getCurrentShortcutDataIndex() {
        return tabIndex == 0 ? keyIndex : keyIndex + SHORTCUT_KEY_COUNT_PER_SIDE;
    }

    /**
     * Looks up the operation type for the current table index and falls back to 0 when the index
     * is outside CMDKeyFunction.
     */
    private byte getCurrentOperationType() {
        int index = getCurrentShortcutDataIndex();
        if (index >= 0 && index < CMDKeyFunction.values().length) {
            return CMDKeyFunction.values()[index].type;
        }
        return 0;
    }

    /**
     * Redraws the single current-binding item from the table byte for the selected side and
     * gesture; it does nothing before valid data arrives.
     */
    private void syncCurrentSelection() {
        if (!hasValidShortcutData()) {
            return;
        }
        int index = getCurrentShortcutDataIndex();
        if (index >= 0 && index < data.length) {
            mDeviceKeyFunctionAdapter.setItem(0, buildFunctionItem(data[index]));
        }
    }

    /**
     * Reuses the matching entry from the selectable list so both lists share the same object;
     * otherwise it creates an entry with position -1 and a title from getFunctionTitle.
     */
    private FunctionEntity buildFunctionItem(byte value) {
        for (int i = 0; i < mDeviceFunctionAdapter.getCount(); i++) {
            FunctionEntity functionEntity = mDeviceFunctionAdapter.getItem(i);
            if (functionEntity != null && functionEntity.getData() == value) {
                return functionEntity;
            }
        }
        return new FunctionEntity(value, -1, getFunctionTitle(value));
    }

    /**
     * Also covers values the device may report that are not offered for selection, such as call,
     * game mode and ANC; any unknown value shows the same title as NULL.
     */
    private String getFunctionTitle(byte value) {
        if (value == CMDKeyValue.CMD_KEY_VALUE_NULL.type) {
            return getString(R.string.app_button_home_not);
        }
        if (value == CMDKeyValue.CMD_KEY_VALUE_CALL.type) {
            return getString(R.string.app_button_home_call_back);
        }
        if (value == CMDKeyValue.CMD_KEY_VALUE_VOICE_ASSISTANT.type) {
            return getString(R.string.app_button_home_voice_assistant);
        }
        if (value == CMDKeyValue.CMD_KEY_VALUE_PREVIOUS.type) {
            return getString(R.string.app_button_home_previous);
        }
        if (value == CMDKeyValue.CMD_KEY_VALUE_NEXT.type) {
            return getString(R.string.app_button_home_next);
        }
        if (value == CMDKeyValue.CMD_KEY_VALUE_VOICE_UP.type) {
            return getString(R.string.app_button_home_volume_up);
        }
        if (value == CMDKeyValue.CMD_KEY_VALUE_VOICE_DOWN.type) {
            return getString(R.string.app_button_home_volume_down);
        }
        if (value == CMDKeyValue.CMD_KEY_VALUE_PLAY_PAUSE.type) {
            return getString(R.string.app_button_home_play_pause);
        }
        if (value == CMDKeyValue.CMD_KEY_VALUE_GAME_MODE.type) {
            return getString(R.string.app_button_home_game_model);
        }
        if (value == CMDKeyValue.CMD_KEY_VALUE_ANC_MODE.type) {
            return getString(R.string.app_button_home_anc);
        }
        return getString(R.string.app_button_home_not);
    }

    private void cachePendingShortcutChange(int index, byte value) {
        pendingDataIndex = index;
        pendingShortcutValue = value;
    }

    /**
     * Without a pending value or table, all pending state is reset. Otherwise the table byte is
     * overwritten and confirmation is armed even if the index is out of range, in which case the
     * later verify step clears it.
     */
    private void applyPendingShortcutChange() {
        if (pendingShortcutValue == null || !hasValidShortcutData()) {
            clearPendingShortcutChange();
            return;
        }
        if (pendingDataIndex >= 0 && pendingDataIndex < data.length) {
            data[pendingDataIndex] = pendingShortcutValue;
            syncCurrentSelection();
        }
        waitingShortcutConfirm = true;
    }

    private void clearPendingShortcutChange() {
        pendingDataIndex = -1;
        pendingShortcutValue = null;
        waitingShortcutConfirm = false;
    }

    /**
     * Called after data has already been replaced by the new reply, so the redraw on a mismatch
     * shows the device's real value instead of the optimistic local one.
     */
    private void verifyPendingShortcutChange(byte[] bytes) {
        if (!waitingShortcutConfirm || pendingShortcutValue == null) {
            return;
        }
        if (pendingDataIndex < 0 || pendingDataIndex >= bytes.length) {
            clearPendingShortcutChange();
            return;
        }

        // The Byte is unboxed for the comparison; a device that kept its old value means the
        // function was not accepted, and ANC gets its own message.
        if (bytes[pendingDataIndex] != pendingShortcutValue) {
            if (pendingShortcutValue == CMDKeyValue.CMD_KEY_VALUE_ANC_MODE.type) {
                toast(R.string.app_button_home_anc_not_supported);
            } else {
                toast(R.string.app_button_home_not_supported);
            }
            syncCurrentSelection();
        }

        // Pending state is cleared whether or not the value matched, so each write is verified
        // against at most one later read.
        clearPendingShortcutChange();
    }

}
