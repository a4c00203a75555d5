/*
 * Lets the user choose which message sources are forwarded to a BLE device and switch its
 * do-not-disturb mode, keeping a saved copy of the settings for each device address. initData
 * loads the saved state for the "mac" extra, shows it on the switches and then asks the device for
 * its disturb mode. Each switch change goes through permission and connection checks in
 * handleSwitchChanged before BLEKit sends it, and the device answers through the
 * OnAppSettingCallback methods, which either commit the change or roll it back. currentState holds
 * what was last confirmed or loaded, pendingState holds what was sent, and requestInFlight blocks
 * further changes until an answer arrives.
 */
package com.pelratec.earphone.ui.activity;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.hjq.permissions.XXPermissions;
import com.pelratec.earphone.R;
import com.pelratec.earphone.app.AppActivity;
import com.pelratec.earphone.device.BLEKit;
import com.pelratec.earphone.device.DeviceListener;
import com.pelratec.earphone.manager.DeviceCallStateManager;
import com.pelratec.earphone.service.DeviceNotificationListenerService;
import com.pelratec.earphone.utils.DeviceMessageSyncStore;
import com.pelratec.earphone.utils.PermissionUtil;
import com.pelratec.widget.layout.SettingBar;

/**
 * 设备消息同步
 */
public class DeviceMessageSyncActivity extends AppActivity implements DeviceListener.OnAppSettingCallback {

    /**
     * Full opacity for message switches the user can press; 0.45 dims a switch and its parent row
     * while it is disabled.
     */
    private static final float ENABLED_ALPHA = 1f;
    private static final float DISABLED_ALPHA = 0.45f;

    private SettingBar mSbNotificationAccess, mSbPhoneStatePermission, mSbSmsPermission;
    private Switch mSwitchMessageOther, mSwitchMessageSkype, mSwitchMessageLine, mSwitchMessageCall, mSwitchMessageSms,
            mSwitchMessageWechat, mSwitchMessageQq, mSwitchMessageKakao, mSwitchMessageFacebook, mSwitchMessageTwitter,
            mSwitchMessageWhatsapp, mSwitchMessageLinkedin, mSwitchMessageInstagram, mSwitchMessageZalo,
            mSwitchMessageMessenger, mSwitchMessageDisturb;

    /**
     * Device address from the intent; it is the key for DeviceMessageSyncStore and for the BLEKit
     * connection check.
     */
    private String mac;
    /**
     * Last state confirmed by the device or loaded from the store; every rollback re-applies it to
     * the switches.
     */
    private DeviceMessageSyncStore.State currentState = new DeviceMessageSyncStore.State();
    /**
     * Snapshot of the switches sent with the current set request; the set callbacks copy it into
     * currentState only on success and then reset it to null.
     */
    private DeviceMessageSyncStore.State pendingState;
    /**
     * Raised by applyState while it calls setChecked, so the shared listener does not treat those
     * changes as user input.
     */
    private boolean ignoreSwitchChange;
    /**
     * True from sending a set or query request until finishRequest runs in a callback; while true,
     * any switch change is reverted.
     */
    private boolean requestInFlight;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_device_message_sync;
    }

    @Override
    protected void initView() {
        mSbNotificationAccess = findViewById(R.id.sb_notification_access);
        mSbPhoneStatePermission = findViewById(R.id.sb_phone_state_permission);
        mSbSmsPermission = findViewById(R.id.sb_sms_permission);
        mSwitchMessageOther = findViewById(R.id.switch_message_other);
        mSwitchMessageSkype = findViewById(R.id.switch_message_skype);
        mSwitchMessageLine = findViewById(R.id.switch_message_line);
        mSwitchMessageCall = findViewById(R.id.switch_message_call);
        mSwitchMessageSms = findViewById(R.id.switch_message_sms);
        mSwitchMessageWechat = findViewById(R.id.switch_message_wechat);
        mSwitchMessageQq = findViewById(R.id.switch_message_qq);
        mSwitchMessageKakao = findViewById(R.id.switch_message_kakao);
        mSwitchMessageFacebook = findViewById(R.id.switch_message_facebook);
        mSwitchMessageTwitter = findViewById(R.id.switch_message_twitter);
        mSwitchMessageWhatsapp = findViewById(R.id.switch_message_whatsapp);
        mSwitchMessageLinkedin = findViewById(R.id.switch_message_linkedin);
        mSwitchMessageInstagram = findViewById(R.id.switch_message_instagram);
        mSwitchMessageZalo = findViewById(R.id.switch_message_zalo);
        mSwitchMessageMessenger = findViewById(R.id.switch_message_messenger);
        mSwitchMessageDisturb = findViewById(R.id.switch_message_disturb);

        // One listener serves all sixteen switches and tells them apart by view id.
        CompoundButton.OnCheckedChangeListener listener = (buttonView, isChecked) -> {
            if (ignoreSwitchChange) {
                return;
            }
            handleSwitchChanged(buttonView.getId());
        };
        mSwitchMessageOther.setOnCheckedChangeListener(listener);
        mSwitchMessageSkype.setOnCheckedChangeListener(listener);
        mSwitchMessageLine.setOnCheckedChangeListener(listener);
        mSwitchMessageCall.setOnCheckedChangeListener(listener);
        mSwitchMessageSms.setOnCheckedChangeListener(listener);
        mSwitchMessageWechat.setOnCheckedChangeListener(listener);
        mSwitchMessageQq.setOnCheckedChangeListener(listener);
        mSwitchMessageKakao.setOnCheckedChangeListener(listener);
        mSwitchMessageFacebook.setOnCheckedChangeListener(listener);
        mSwitchMessageTwitter.setOnCheckedChangeListener(listener);
        mSwitchMessageWhatsapp.setOnCheckedChangeListener(listener);
        mSwitchMessageLinkedin.setOnCheckedChangeListener(listener);
        mSwitchMessageInstagram.setOnCheckedChangeListener(listener);
        mSwitchMessageZalo.setOnCheckedChangeListener(listener);
        mSwitchMessageMessenger.setOnCheckedChangeListener(listener);
        mSwitchMessageDisturb.setOnCheckedChangeListener(listener);

        // Only the three permission rows take clicks; the switches are handled by the listener
        // above.
        setOnClickListener(mSbNotificationAccess, mSbPhoneStatePermission, mSbSmsPermission);
    }

    @Override
    protected void initData() {
        mac = getIntent().getStringExtra("mac");
        // The saved state is applied before the disturb query, so the device's answer later
        // overwrites only disturbEnabled.
        currentState = DeviceMessageSyncStore.load(this, mac);
        applyState(currentState);
        refreshPermissionStatus();
        queryDisturbMode();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts call-state monitoring when returning to the page, but only if call forwarding
        // is on and phone permission is granted; the permission labels are refreshed because the
        // user may have changed them in system settings.
        if (currentState.callEnabled && PermissionUtil.getInstance().isPhoneStatePermission(this)) {
            DeviceCallStateManager.getInstance().start(this);
        }
        refreshPermissionStatus();
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);

        if (view == mSbNotificationAccess) {
            // Opens the system settings page; the status label is updated by onResume when the
            // user comes back.
            DeviceMessageSyncStore.openNotificationAccessSettings(this);
            return;
        }

        if (view == mSbPhoneStatePermission) {
            requestPhoneStatePermissionFromEntry();
            return;
        }

        if (view == mSbSmsPermission) {
            requestReceiveSmsPermissionFromEntry();
        }
    }

    /**
     * 统一处理用户点击开关后的逻辑。
     */
    private void handleSwitchChanged(int switchId) {
        // A change made while a request is pending is undone by re-applying currentState.
        if (requestInFlight) {
            applyState(currentState);
            return;
        }

        // Turning on any of the thirteen app switches requires the app's own notifications to be
        // enabled; turning one off skips this check. For example, turning on WeChat while
        // notifications are off reverts the switch, shows a tip and opens the notification
        // settings.
        if (isAppMessageSwitch(switchId) && isSwitchChecked(switchId)
                && !DeviceMessageSyncStore.isAppNotificationEnabled(this)) {
            applyState(currentState);
            toast(R.string.app_device_message_sync_app_notification_tips);
            DeviceMessageSyncStore.openAppNotificationSettings(this);
            return;
        }

        // Turning on call forwarding without phone permission asks for it first. When permission
        // is granted, call monitoring starts and the handler runs again for the same id, which now
        // passes this check and goes on to the connection check. When permission is denied, the
        // switches revert.
        if (switchId == R.id.switch_message_call && mSwitchMessageCall.isChecked()
                && !PermissionUtil.getInstance().isPhoneStatePermission(this)) {
            PermissionUtil.getInstance().requestPhoneStatePermission(this, granted -> {
                if (granted) {
                    DeviceCallStateManager.getInstance().start(this);
                    handleSwitchChanged(switchId);
                } else {
                    applyState(currentState);
                    toast(R.string.app_device_message_sync_call_permission_tips);
                }
            });
            return;
        }

        // Same flow for SMS, except that nothing is started when permission is granted.
        if (switchId == R.id.switch_message_sms && mSwitchMessageSms.isChecked()
                && !PermissionUtil.getInstance().isReceiveSmsPermission(this)) {
            PermissionUtil.getInstance().requestReceiveSmsPermission(this, granted -> {
                if (granted) {
                    handleSwitchChanged(switchId);
                } else {
                    applyState(currentState);
                    toast(R.string.app_device_message_sync_sms_permission_tips);
                }
            });
            return;
        }

        // With no connection nothing is sent, and the switch goes back to its confirmed value.
        if (!isDeviceConnected()) {
            applyState(currentState);
            toast(R.string.app_home_device_disconnected);
            return;
        }

        // Reads all switches, including the one just changed, so the request carries the full
        // settings.
        pendingState = readStateFromViews();

        if (switchId == R.id.switch_message_disturb) {
            // 打扰模式开关先立即展示结果，再下发给设备。
            applyState(pendingState);
            // Disables every switch, including disturb itself, until the device answers in
            // onAppDisturbModeSet.
            setSwitchesEnabled(false);
            requestInFlight = true;
            showDialog(getString(R.string.app_device_message_sync_disturb_setting));
            BLEKit.getInstance().setAppDisturbMode(pendingState.disturbEnabled, this);
            return;
        }

        // Every other switch, including call and SMS, is sent as otherEnabled plus the two masks
        // built by State; the answer arrives in onAppMessageSyncSet.
        setSwitchesEnabled(false);
        requestInFlight = true;
        showDialog(getString(R.string.app_device_message_sync_setting));
        BLEKit.getInstance().setAppMessageSync(
                pendingState.otherEnabled,
                pendingState.getMaskGroupOne(),
                pendingState.getMaskGroupTwo(),
                this);
    }

    private boolean isDeviceConnected() {
        return BLEKit.getInstance().isConnected(mac);
    }

    /**
     * 进入页面时询问设备当前打扰模式状态。
     */
    private void queryDisturbMode() {
        // When disconnected, no query is made and the stored disturb value stays on screen.
        if (!isDeviceConnected()) {
            return;
        }
        requestInFlight = true;
        setSwitchesEnabled(false);
        showDialog(getString(R.string.app_device_message_sync_disturb_querying));
        // The answer arrives in onAppDisturbMode.
        BLEKit.getInstance().getAppDisturbMode(this);
    }

    private void finishRequest() {
        // The flag is cleared before the callbacks call applyState, so the interactive state it
        // recomputes is no longer blocked by the request.
        requestInFlight = false;
        setSwitchesEnabled(true);
        if (isShowDialog()) {
            hideDialog();
        }
    }

    /**
     * Only updates the right-hand status text of the three permission rows; it does not request
     * anything.
     */
    private void refreshPermissionStatus() {
        boolean notificationAccessEnabled =
                DeviceMessageSyncStore.isNotificationAccessEnabled(this, DeviceNotificationListenerService.class);
        mSbNotificationAccess.setRightText(getString(notificationAccessEnabled
                ? R.string.app_device_message_sync_status_enabled
                : R.string.app_device_message_sync_status_disabled));

        boolean phoneStatePermission = PermissionUtil.getInstance().isPhoneStatePermission(this);
        mSbPhoneStatePermission.setRightText(getString(phoneStatePermission
                ? R.string.app_device_message_sync_status_authorized
                : R.string.app_device_message_sync_status_unauthorized));

        boolean receiveSmsPermission = PermissionUtil.getInstance().isReceiveSmsPermission(this);
        mSbSmsPermission.setRightText(getString(receiveSmsPermission
                ? R.string.app_device_message_sync_status_authorized
                : R.string.app_device_message_sync_status_unauthorized));
    }

    /**
     * Entry from the permission row. If permission is already granted, it shows a toast and
     * restarts call monitoring when call forwarding is on. Otherwise it asks for permission, and
     * if the user denies it, it opens the app's permission settings page through XXPermissions.
     */
    private void requestPhoneStatePermissionFromEntry() {
        if (PermissionUtil.getInstance().isPhoneStatePermission(this)) {
            toast(R.string.app_device_message_sync_permission_granted);
            if (currentState.callEnabled) {
                DeviceCallStateManager.getInstance().start(this);
            }
            refreshPermissionStatus();
            return;
        }

        PermissionUtil.getInstance().requestPhoneStatePermission(this, granted -> {
            if (granted) {
                if (currentState.callEnabled) {
                    DeviceCallStateManager.getInstance().start(this);
                }
                refreshPermissionStatus();
            } else {
                XXPermissions.startPermissionActivity(this);
            }
        });
    }

    /**
     * Same as the phone-state entry, without call monitoring.
     */
    private void requestReceiveSmsPermissionFromEntry() {
        if (PermissionUtil.getInstance().isReceiveSmsPermission(this)) {
            toast(R.string.app_device_message_sync_permission_granted);
            refreshPermissionStatus();
            return;
        }

        PermissionUtil.getInstance().requestReceiveSmsPermission(this, granted -> {
            if (granted) {
                refreshPermissionStatus();
            } else {
                XXPermissions.startPermissionActivity(this);
            }
        });
    }

    /**
     * Brackets the setChecked calls with ignoreSwitchChange, then recomputes which switches the
     * user can press.
     */
    private void applyState(DeviceMessageSyncStore.State state) {
        ignoreSwitchChange = true;
        mSwitchMessageOther.setChecked(state.otherEnabled);
        mSwitchMessageSkype.setChecked(state.skypeEnabled);
        mSwitchMessageLine.setChecked(state.lineEnabled);
        mSwitchMessageCall.setChecked(state.callEnabled);
        mSwitchMessageSms.setChecked(state.smsEnabled);
        mSwitchMessageWechat.setChecked(state.wechatEnabled);
        mSwitchMessageQq.setChecked(state.qqEnabled);
        mSwitchMessageKakao.setChecked(state.kakaoEnabled);
        mSwitchMessageFacebook.setChecked(state.facebookEnabled);
        mSwitchMessageTwitter.setChecked(state.twitterEnabled);
        mSwitchMessageWhatsapp.setChecked(state.whatsappEnabled);
        mSwitchMessageLinkedin.setChecked(state.linkedinEnabled);
        mSwitchMessageInstagram.setChecked(state.instagramEnabled);
        mSwitchMessageZalo.setChecked(state.zaloEnabled);
        mSwitchMessageMessenger.setChecked(state.messengerEnabled);
        mSwitchMessageDisturb.setChecked(state.disturbEnabled);
        ignoreSwitchChange = false;
        updateSwitchInteractiveState();
    }

    /**
     * Builds a fresh State that holds only what the switches show now.
     */
    private DeviceMessageSyncStore.State readStateFromViews() {
        DeviceMessageSyncStore.State state = new DeviceMessageSyncStore.State();
        state.otherEnabled = mSwitchMessageOther.isChecked();
        state.skypeEnabled = mSwitchMessageSkype.isChecked();
        state.lineEnabled = mSwitchMessageLine.isChecked();
        state.callEnabled = mSwitchMessageCall.isChecked();
        state.smsEnabled = mSwitchMessageSms.isChecked();
        state.wechatEnabled = mSwitchMessageWechat.isChecked();
        state.qqEnabled = mSwitchMessageQq.isChecked();
        state.kakaoEnabled = mSwitchMessageKakao.isChecked();
        state.facebookEnabled = mSwitchMessageFacebook.isChecked();
        state.twitterEnabled = mSwitchMessageTwitter.isChecked();
        state.whatsappEnabled = mSwitchMessageWhatsapp.isChecked();
        state.linkedinEnabled = mSwitchMessageLinkedin.isChecked();
        state.instagramEnabled = mSwitchMessageInstagram.isChecked();
        state.zaloEnabled = mSwitchMessageZalo.isChecked();
        state.messengerEnabled = mSwitchMessageMessenger.isChecked();
        state.disturbEnabled = mSwitchMessageDisturb.isChecked();
        return state;
    }

    /**
     * The disturb switch follows the enabled flag directly; the message switches also need disturb
     * to be off.
     */
    private void setSwitchesEnabled(boolean enabled) {
        mSwitchMessageDisturb.setEnabled(enabled);
        updateSwitchInteractiveState(enabled);
    }

    /**
     * 打扰模式打开时，其它消息开关不可点击。
     */
    private void updateSwitchInteractiveState() {
        updateSwitchInteractiveState(!requestInFlight);
    }

    /**
     * For example, with baseEnabled true and disturb checked, interactive becomes false and all
     * fifteen message switches are disabled and dimmed; the disturb switch itself is not changed
     * here.
     */
    private void updateSwitchInteractiveState(boolean baseEnabled) {
        boolean interactive = baseEnabled && !mSwitchMessageDisturb.isChecked();
        applySwitchInteractiveState(mSwitchMessageOther, interactive);
        applySwitchInteractiveState(mSwitchMessageSkype, interactive);
        applySwitchInteractiveState(mSwitchMessageLine, interactive);
        applySwitchInteractiveState(mSwitchMessageCall, interactive);
        applySwitchInteractiveState(mSwitchMessageSms, interactive);
        applySwitchInteractiveState(mSwitchMessageWechat, interactive);
        applySwitchInteractiveState(mSwitchMessageQq, interactive);
        applySwitchInteractiveState(mSwitchMessageKakao, interactive);
        applySwitchInteractiveState(mSwitchMessageFacebook, interactive);
        applySwitchInteractiveState(mSwitchMessageTwitter, interactive);
        applySwitchInteractiveState(mSwitchMessageWhatsapp, interactive);
        applySwitchInteractiveState(mSwitchMessageLinkedin, interactive);
        applySwitchInteractiveState(mSwitchMessageInstagram, interactive);
        applySwitchInteractiveState(mSwitchMessageZalo, interactive);
        applySwitchInteractiveState(mSwitchMessageMessenger, interactive);
    }

    /**
     * The alpha is also set on the parent view, so the whole row looks disabled; a switch with no
     * parent only dims itself.
     */
    private void applySwitchInteractiveState(Switch targetSwitch, boolean enabled) {
        targetSwitch.setEnabled(enabled);
        float alpha = enabled ? ENABLED_ALPHA : DISABLED_ALPHA;
        targetSwitch.setAlpha(alpha);
        View parent = (View) targetSwitch.getParent();
        if (parent != null) {
            parent.setAlpha(alpha);
        }
    }

    /**
     * Thirteen app switches. Call, SMS and disturb are left out because they have their own checks
     * or request.
     */
    private boolean isAppMessageSwitch(int switchId) {
        return switchId == R.id.switch_message_other
                || switchId == R.id.switch_message_skype
                || switchId == R.id.switch_message_line
                || switchId == R.id.switch_message_wechat
                || switchId == R.id.switch_message_qq
                || switchId == R.id.switch_message_kakao
                || switchId == R.id.switch_message_facebook
                || switchId == R.id.switch_message_twitter
                || switchId == R.id.switch_message_whatsapp
                || switchId == R.id.switch_message_linkedin
                || switchId == R.id.switch_message_instagram
                || switchId == R.id.switch_message_zalo
                || switchId == R.id.switch_message_messenger;
    }

    /**
     * Returns false for any id not listed, including call, SMS and disturb; the only caller checks
     * isAppMessageSwitch first.
     */
    private boolean isSwitchChecked(int switchId) {
        if (switchId == R.id.switch_message_other) return mSwitchMessageOther.isChecked();
        if (switchId == R.id.switch_message_skype) return mSwitchMessageSkype.isChecked();
        if (switchId == R.id.switch_message_line) return mSwitchMessageLine.isChecked();
        if (switchId == R.id.switch_message_wechat) return mSwitchMessageWechat.isChecked();
        if (switchId == R.id.switch_message_qq) return mSwitchMessageQq.isChecked();
        if (switchId == R.id.switch_message_kakao) return mSwitchMessageKakao.isChecked();
        if (switchId == R.id.switch_message_facebook) return mSwitchMessageFacebook.isChecked();
        if (switchId == R.id.switch_message_twitter) return mSwitchMessageTwitter.isChecked();
        if (switchId == R.id.switch_message_whatsapp) return mSwitchMessageWhatsapp.isChecked();
        if (switchId == R.id.switch_message_linkedin) return mSwitchMessageLinkedin.isChecked();
        if (switchId == R.id.switch_message_instagram) return mSwitchMessageInstagram.isChecked();
        if (switchId == R.id.switch_message_zalo) return mSwitchMessageZalo.isChecked();
        if (switchId == R.id.switch_message_messenger) return mSwitchMessageMessenger.isChecked();
        return false;
    }

    @Override
    public void onAppMessageSyncSet(boolean isSuccess) {
        finishRequest();
        if (isSuccess && pendingState != null) {
            currentState = pendingState.copy();
            DeviceMessageSyncStore.save(this, mac, currentState);
            applyState(currentState);
            if (currentState.callEnabled) {
                DeviceCallStateManager.getInstance().start(this);
            }
            refreshPermissionStatus();
        } else {
            applyState(currentState);
        }
        pendingState = null;
        toast(isSuccess ? R.string.app_success : R.string.app_fail);
    }

    @Override
    public void onAppDisturbModeSet(boolean isSuccess) {
        finishRequest();
        if (isSuccess && pendingState != null) {
            currentState.disturbEnabled = pendingState.disturbEnabled;
            DeviceMessageSyncStore.save(this, mac, currentState);
            applyState(currentState);
            refreshPermissionStatus();
        } else {
            applyState(currentState);
        }
        pendingState = null;
        toast(isSuccess ? R.string.app_success : R.string.app_fail);
    }

    @Override
    public void onAppDisturbMode(boolean isSuccess, boolean isEnabled) {
        finishRequest();
        if (isSuccess) {
            currentState.disturbEnabled = isEnabled;
            DeviceMessageSyncStore.save(this, mac, currentState);
            applyState(currentState);
            refreshPermissionStatus();
        }
    }
}
