/*
 * Shows six EQ presets as switches and sends the chosen preset to the earphone, keeping at most
 * one preset on. At start it asks the device for its current EQ and for its connection status
 * through getEKConnected. Until onKEStatus reports a connection, switching a preset on is refused
 * and the switch is turned back off after 500 ms. onDeviceEQModel marks the preset the device
 * reports by its position. onSettingStatus shows a toast and asks for the EQ again, so the list
 * follows what the device actually holds.
 */
package com.pelratec.earphone.ui.activity;

import android.view.View;
import android.widget.Switch;

import androidx.recyclerview.widget.RecyclerView;

import com.pelratec.earphone.R;
import com.pelratec.earphone.app.AppActivity;
import com.pelratec.earphone.base.BaseAdapter;
import com.pelratec.earphone.device.BLEKit;
import com.pelratec.earphone.device.CMDEqModel;
import com.pelratec.earphone.device.DeviceListener;
import com.pelratec.earphone.model.entity.DeviceEQEntity;
import com.pelratec.earphone.ui.adapter.DeviceEQAdapter;
import com.pelratec.earphone.utils.ALog;

import java.util.ArrayList;
import java.util.List;

public class DeviceEQActivity extends AppActivity implements BaseAdapter.OnItemClickListener, DeviceEQAdapter.OnOnCheckedChangeListener, DeviceListener.OnDeviceEQModelCallBack, DeviceListener.OnSettingStatusCallback, DeviceListener.OnKEStatusCallback {

    private RecyclerView mRvEqList;

    private DeviceEQAdapter eqAdapter;

    /**
     * Preset rows in fixed order. A row's index matches the position onDeviceEQModel reports and
     * the CMD_EQ_MODEL constant sent for it.
     */
    private List<DeviceEQEntity> list;

    /**
     * Stays false until onKEStatus reports a connection. onKEStatusFail sets it back to false.
     */
    private boolean isKConnected;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_device_eq;
    }

    @Override
    protected void initView() {
        mRvEqList = findViewById(R.id.rv_eq_list);
        eqAdapter = new DeviceEQAdapter(this, this);
        eqAdapter.setOnItemClickListener(this);
        mRvEqList.setAdapter(eqAdapter);
    }

    @Override
    protected void initData() {
        BLEKit.getInstance().getEQ(this);

        list = new ArrayList<>();
        list.add(new DeviceEQEntity(false, getString(R.string.app_device_eq_1), false));
        list.add(new DeviceEQEntity(false, getString(R.string.app_device_eq_2), false));
        list.add(new DeviceEQEntity(false, getString(R.string.app_device_eq_3), false));
        list.add(new DeviceEQEntity(false, getString(R.string.app_device_eq_4), false));
        list.add(new DeviceEQEntity(false, getString(R.string.app_device_eq_5), false));
        list.add(new DeviceEQEntity(false, getString(R.string.app_device_eq_6), false));
        eqAdapter.setData(list);

        BLEKit.getInstance().getEKConnected(this);
    }

    @Override
    public void onItemClick(RecyclerView recyclerView, View itemView, int position) {
        DeviceEQEntity deviceEQEntity = eqAdapter.getItem(position);
        deviceEQEntity.isClick();
    }

    /**
     * Callback for a preset switch. It is only effective while connected. Turning a switch on
     * makes that preset the only active one and sends it to the device.
     */
    @Override
    public void onCheckedChanged(Switch mSwitchEq, int position, boolean isChecked) {
        if (!isKConnected) {
            if (isChecked) {
                toast(R.string.app_e_k_connect);
            }
            // Turns the switch back off after 500 ms. This happens whether it was switched on or
            // off, and no command is sent.
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    mSwitchEq.setChecked(false);
                }
            }, 500L);
            return;
        }

        if (isChecked) {
            // The update runs as a later main-thread message, so the adapter is not changed while
            // the switch's own callback is still running.
            mRvEqList.post(() -> {
                for (int i = 0; i < eqAdapter.getData().size(); i++) {
                    DeviceEQEntity entity = eqAdapter.getData().get(i);
                    // Every other row that still shows clicked or EQ is cleared. Only rows whose
                    // flags actually change are refreshed.
                    if (position != i) {
                        if (entity.isClick() || entity.isEq()) {
                            entity.setClick(false);
                            entity.setEq(false);
                            eqAdapter.notifyItemChanged(i);
                        }
                    } else {
                        if (!entity.isClick() || !entity.isEq()) {
                            entity.setClick(true);
                            entity.setEq(true);
                            eqAdapter.notifyItemChanged(i);
                        }

                        // Position i sends CMD_EQ_MODEL_0i. For example, position 3 sends
                        // CMD_EQ_MODEL_03. The result arrives in onSettingStatus.
                        if (position == 0) {
                            BLEKit.getInstance().setEQ(CMDEqModel.CMD_EQ_MODEL_00, DeviceEQActivity.this);
                        }
                        if (position == 1) {
                            BLEKit.getInstance().setEQ(CMDEqModel.CMD_EQ_MODEL_01, DeviceEQActivity.this);
                        }
                        if (position == 2) {
                            BLEKit.getInstance().setEQ(CMDEqModel.CMD_EQ_MODEL_02, DeviceEQActivity.this);
                        }
                        if (position == 3) {
                            BLEKit.getInstance().setEQ(CMDEqModel.CMD_EQ_MODEL_03, DeviceEQActivity.this);
                        }
                        if (position == 4) {
                            BLEKit.getInstance().setEQ(CMDEqModel.CMD_EQ_MODEL_04, DeviceEQActivity.this);
                        }
                        if (position == 5) {
                            BLEKit.getInstance().setEQ(CMDEqModel.CMD_EQ_MODEL_05, DeviceEQActivity.this);
                        }
                    }
                }
            });
        } else {
            // Turning a switch off changes no flags and sends nothing. If the row is still marked
            // clicked, it is only rebound from its entity.
            mRvEqList.post(() -> {
                DeviceEQEntity entity = eqAdapter.getData().get(position);
                if (entity.isClick()) {
                    eqAdapter.notifyItemChanged(position);
                }
            });
        }
    }

    /**
     * Marks only the row whose index equals the reported position and clears the rest. A row is
     * refreshed only when its flags differ from the target.
     */
    @Override
    public void onDeviceEQModel(boolean success, CMDEqModel cmdEqModel) {
        ALog.d("onDeviceEQModel：" + cmdEqModel.msg);
        for (int i = 0; i < list.size(); i++) {
            DeviceEQEntity entity = list.get(i);
            boolean isSelected = i == cmdEqModel.position;
            if (entity.isClick() != isSelected || entity.isEq() != isSelected) {
                entity.setClick(isSelected);
                entity.setEq(isSelected);
                eqAdapter.notifyItemChanged(i);
            }
        }
    }

    @Override
    public void onKEStatusFail() {
        isKConnected = false;
    }

    @Override
    public void onKEStatus(boolean isConnected) {
        isKConnected = isConnected;
    }

    /**
     * After any setting reply, the EQ is read back from the device so the list matches the
     * device's actual state.
     */
    @Override
    public void onSettingStatus(byte func, boolean status) {
        toast(status ? R.string.app_success : R.string.app_fail);
        BLEKit.getInstance().getEQ(this);
    }
}
