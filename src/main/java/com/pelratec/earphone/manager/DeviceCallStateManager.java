/*
 * Listens for phone call state changes through TelephonyManager and forwards each new incoming
 * ring, with its trimmed number, as a call-type message through DeviceMessagePushManager. The
 * single process-wide instance is started with a context whose app holds READ_PHONE_STATE. start
 * does nothing if the listener is already registered or the permission is missing, and stop
 * unregisters the listener and resets the remembered state, so the next start begins from idle.
 */
package com.pelratec.earphone.manager;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

import com.pelratec.earphone.R;
import com.pelratec.earphone.utils.DeviceMessageSyncStore;

/**
 * 本地来电状态监听。
 */
public final class DeviceCallStateManager {

    /**
     * volatile, as double-checked locking needs, so other threads see a fully constructed
     * instance.
     */
    private static volatile DeviceCallStateManager instance;

    private TelephonyManager telephonyManager;
    private boolean registered;
    /**
     * The last state seen, used to drop repeated callbacks that report the same state.
     */
    private int lastCallState = TelephonyManager.CALL_STATE_IDLE;

    private final PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String phoneNumber) {
            handleCallStateChanged(state, phoneNumber);
        }
    };

    private DeviceCallStateManager() {
    }

    public static DeviceCallStateManager getInstance() {
        if (instance == null) {
            synchronized (DeviceCallStateManager.class) {
                if (instance == null) {
                    instance = new DeviceCallStateManager();
                }
            }
        }
        return instance;
    }

    public void start(Context context) {
        if (context == null || registered || !hasPhoneStatePermission(context)) {
            return;
        }
        // Uses the application context, so the stored service does not hold on to an activity.
        TelephonyManager service = (TelephonyManager) context.getApplicationContext()
            .getSystemService(Context.TELEPHONY_SERVICE);
        if (service == null) {
            return;
        }
        telephonyManager = service;
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        registered = true;
    }

    public void stop() {
        if (!registered || telephonyManager == null) {
            return;
        }
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        registered = false;
        lastCallState = TelephonyManager.CALL_STATE_IDLE;
    }

    public boolean hasPhoneStatePermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
            == PackageManager.PERMISSION_GRANTED;
    }

    private void handleCallStateChanged(int state, String phoneNumber) {
        // Only transitions matter. For example, IDLE to RINGING pushes once, a repeated RINGING is
        // ignored, and RINGING to OFFHOOK or IDLE pushes nothing.
        if (state == lastCallState) {
            return;
        }
        lastCallState = state;
        // A ring without a usable number is skipped, and the number is trimmed, so " 123 " is sent
        // as "123".
        if (state != TelephonyManager.CALL_STATE_RINGING || phoneNumber == null || phoneNumber.trim().isEmpty()) {
            return;
        }
        Context context = ActivityManager.getInstance().getApplication();
        DeviceMessagePushManager.pushMessage(
            context,
            DeviceMessageSyncStore.APP_TYPE_CALL,
            context.getString(R.string.app_device_message_sync_call_title),
            phoneNumber.trim(),
            "call_state"
        );
    }
}
