/*
 * Displays and changes the earphone's audio mode through BLEKit. On start it asks for the
 * connection state and queries the mode behind a loading dialog, and onAudioMode shows the result
 * in the setting bar. Picking a mode in the bottom dialog stores it as pending and asks for the
 * connection state again; onKEStatus sends the pending mode only if connected. A successful set
 * triggers a fresh query, so the shown mode comes from the device's own report.
 */
package com.pelratec.earphone.ui.activity;

import android.view.View;

import com.pelratec.earphone.R;
import com.pelratec.earphone.app.AppActivity;
import com.pelratec.earphone.device.BLEKit;
import com.pelratec.earphone.device.CMDAudioMode;
import com.pelratec.earphone.device.DeviceListener;
import com.pelratec.earphone.ui.dialog.DialogBottomAudioMode;
import com.pelratec.earphone.utils.ALog;
import com.pelratec.widget.layout.SettingBar;

public class DeviceAudioModeActivity extends AppActivity implements DeviceListener.OnDeviceAudioModeCallback, DeviceListener.OnKEStatusCallback {

    private SettingBar mSbCurrentMode;
    /**
     * Last mode the device reported, or null after a failed query; given to the dialog as its
     * current selection.
     */
    private CMDAudioMode mCurrentAudioMode;
    /**
     * Non-null only while a connection check for a chosen mode is outstanding; onKEStatus ignores
     * status reports while it is null, such as the one from initData.
     */
    private CMDAudioMode mPendingAudioMode;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_device_audio_mode;
    }

    @Override
    protected void initView() {
        mSbCurrentMode = findViewById(R.id.sb_audio_mode_current);
        setOnClickListener(mSbCurrentMode);
        mSbCurrentMode.setRightText(R.string.app_device_audio_mode_unknown);
    }

    @Override
    protected void initData() {
        BLEKit.getInstance().getEKConnected(this);
        queryAudioMode();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v == mSbCurrentMode) {
            showAudioModeDialog();
        }
    }

    private void queryAudioMode() {
        showDialog(getString(R.string.app_device_audio_mode_querying));
        BLEKit.getInstance().getAudioMode(this);
    }

    private void setAudioMode(CMDAudioMode audioMode) {
        mPendingAudioMode = audioMode;
        BLEKit.getInstance().getEKConnected(this);
    }

    private void showAudioModeDialog() {
        new DialogBottomAudioMode.Builder(this)
                .setCurrentMode(mCurrentAudioMode)
                .setOnSelectListener(new DialogBottomAudioMode.OnSelectListener() {
                    @Override
                    public void onSelected(CMDAudioMode audioMode) {
                        if (audioMode != null) {
                            setAudioMode(audioMode);
                        }
                    }
                })
                .show();
    }

    @Override
    public void onAudioMode(boolean isSuccess, CMDAudioMode audioMode) {
        hideDialog();
        if (isSuccess && audioMode != null) {
            ALog.d("--音频模式查询结果--" + audioMode.toString());
            mCurrentAudioMode = audioMode;
            // Any reported mode other than music is shown as game.
            mSbCurrentMode.setRightText(audioMode == CMDAudioMode.CMD_AUDIO_MODE_MUSIC
                    ? R.string.app_device_audio_mode_music
                    : R.string.app_device_audio_mode_game);
        } else {
            toast(R.string.app_fail);
            mCurrentAudioMode = null;
            mSbCurrentMode.setRightText(R.string.app_device_audio_mode_unknown);
        }
    }

    @Override
    public void onAudioModeSet(boolean isSuccess) {
        hideDialog();
        // A failure toasts the connection string; only a success re-queries, which shows the
        // querying dialog again.
        toast(isSuccess ? R.string.app_success : R.string.app_e_k_connect);
        if (isSuccess) {
            queryAudioMode();
        }
    }

    @Override
    public void onKEStatusFail() {
        hideDialog();
        mPendingAudioMode = null;
        toast(R.string.app_e_k_connect);
    }

    @Override
    public void onKEStatus(boolean isConnected) {
        // Read once and cleared before sending, so a later status report cannot send the same mode
        // twice.
        CMDAudioMode pendingAudioMode = mPendingAudioMode;
        if (pendingAudioMode == null) {
            return;
        }

        if (isConnected) {
            mPendingAudioMode = null;
            showDialog(getString(R.string.app_device_audio_mode_setting));
            BLEKit.getInstance().setAudioMode(pendingAudioMode, this);
        } else {
            hideDialog();
            mPendingAudioMode = null;
            toast(R.string.app_e_k_connect);
        }
    }
}
