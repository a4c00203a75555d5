/*
 * Shows three switches for the earphone's ANC modes and sends the chosen mode through BLEKit,
 * keeping at most one switch checked. initData asks BLEKit for the connection state and then the
 * current mode; onKEStatus stores the connection state, and onDeviceANC checks the switch that
 * matches the reported mode. The isUserClick flag separates programmatic switch changes from user
 * taps, and isConnected decides whether a tap sends a command or is undone with a toast.
 */
package com.pelratec.earphone.ui.activity;

import android.widget.CompoundButton;
import android.widget.Switch;

import com.pelratec.earphone.R;
import com.pelratec.earphone.app.AppActivity;
import com.pelratec.earphone.device.BLEKit;
import com.pelratec.earphone.device.CMDAncModel;
import com.pelratec.earphone.device.DeviceListener;
import com.pelratec.earphone.utils.ALog;

public class DeviceANCModelActivity extends AppActivity implements DeviceListener.OnSettingStatusCallback, DeviceListener.OnKEStatusCallback, DeviceListener.OnDeviceANCCallback {

    /**
     * Each listener unchecks the other two after sending its own mode.
     */
    private Switch mSwitchClose, mSwitchReduction, mSwitchTransparency;

    /**
     * Both start false: until onDeviceANC reports one of the three modes, the listeners ignore
     * every change, and until onKEStatus reports true, taps are undone.
     */
    private boolean isUserClick, isConnected;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_device_anc_model;
    }

    @Override
    protected void initView() {
        mSwitchClose = findViewById(R.id.switch_close);
        mSwitchReduction = findViewById(R.id.switch_reduction);
        mSwitchTransparency = findViewById(R.id.switch_transparency);

        mSwitchClose.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Programmatic updates from onDeviceANC run with isUserClick false, so they send
                // nothing.
                if (isUserClick) {
                    if (isConnected) {
                        // Only checking sends a command; unchecking sends none. The
                        // setChecked(false) calls below re-enter the other listeners with
                        // isChecked false, which also send nothing while connected.
                        if (isChecked) {
                            BLEKit.getInstance().setANC(CMDAncModel.CMD_ANC_MODEL_00, DeviceANCModelActivity.this);
                            mSwitchReduction.setChecked(false);
                            mSwitchTransparency.setChecked(false);
                        }
                    } else {
                        // Undo the tap and show app_e_k_connect.
                        mSwitchClose.setChecked(false);
                        toast(R.string.app_e_k_connect);
                    }
                }
            }
        });
        mSwitchReduction.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isUserClick) {
                    if (isConnected) {
                        if (isChecked) {
                            // Same pattern as the close switch, using mode 01.
                            BLEKit.getInstance().setANC(CMDAncModel.CMD_ANC_MODEL_01, DeviceANCModelActivity.this);
                            mSwitchClose.setChecked(false);
                            mSwitchTransparency.setChecked(false);
                        }
                    } else {
                        mSwitchReduction.setChecked(false);
                        toast(R.string.app_e_k_connect);
                    }
                }
            }
        });
        mSwitchTransparency.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isUserClick) {
                    if (isConnected) {
                        if (isChecked) {
                            // Same pattern, using mode 02.
                            BLEKit.getInstance().setANC(CMDAncModel.CMD_ANC_MODEL_02, DeviceANCModelActivity.this);
                            mSwitchClose.setChecked(false);
                            mSwitchReduction.setChecked(false);
                        }
                    } else {
                        mSwitchTransparency.setChecked(false);
                        toast(R.string.app_e_k_connect);
                    }
                }
            }
        });
    }

    @Override
    protected void initData() {
        try {
            // The connection query goes first and the mode query follows 50 ms later on the
            // calling thread; an interrupt during the pause is rethrown unchecked.
            BLEKit.getInstance().getEKConnected(this);
            Thread.sleep(50);
            BLEKit.getInstance().getANCModel(this);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onSettingStatus(byte b, boolean isSuccess) {
        // Only toasted after a mode report has set isUserClick.
        if (isUserClick) {
            toast(isSuccess ? R.string.app_success : R.string.app_fail);
        }
    }

    @Override
    public void onKEStatusFail() {
        toast(R.string.app_e_k_connect);
    }

    @Override
    public void onKEStatus(boolean isConnected) {
        this.isConnected = isConnected;
        ALog.d("A---", isConnected);
    }

    @Override
    public void onDeviceANC(boolean isSuccess, boolean isSupportANC) {

    }

    @Override
    public void onDeviceANC(boolean isSuccess, CMDAncModel cmdAncModel) {
        // isUserClick is cleared while the switches are set, so their listeners send nothing. It
        // is set back only when the mode is one of the three known values; any other value,
        // including null, leaves every switch inert.
        isUserClick = false;
        if (cmdAncModel == CMDAncModel.CMD_ANC_MODEL_00) {
            mSwitchClose.setChecked(true);
            mSwitchReduction.setChecked(false);
            mSwitchTransparency.setChecked(false);
            isUserClick = true;
        }
        if (cmdAncModel == CMDAncModel.CMD_ANC_MODEL_01) {
            mSwitchClose.setChecked(false);
            mSwitchReduction.setChecked(true);
            mSwitchTransparency.setChecked(false);
            isUserClick = true;
        }

        if (cmdAncModel == CMDAncModel.CMD_ANC_MODEL_02) {
            mSwitchClose.setChecked(false);
            mSwitchReduction.setChecked(false);
            mSwitchTransparency.setChecked(true);
            isUserClick = true;
        }
    }
}
