package com.pelratec.earphone.utils;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;

import com.hjq.permissions.XXPermissions;
import com.hjq.permissions.permission.PermissionLists;
import com.hjq.permissions.permission.base.IPermission;

/**
 * Checks and requests of the runtime permissions the screens need. Results arrive as a single
 * granted flag; callers open the system permission page themselves on a refusal.
 */
public class PermissionUtil {

    public interface OnPermissionResult {
        void onPermissionResult(boolean granted);
    }

    /**
     * Eager singleton. It holds no state, so every caller shares it.
     */
    private static final PermissionUtil INSTANCE = new PermissionUtil();

    private PermissionUtil() {
    }

    public static PermissionUtil getInstance() {
        return INSTANCE;
    }

    public boolean isPhoneStatePermission(Activity activity) {
        return XXPermissions.isGrantedPermission(activity, PermissionLists.getReadPhoneStatePermission());
    }

    public boolean isReceiveSmsPermission(Activity activity) {
        return XXPermissions.isGrantedPermission(activity, PermissionLists.getReceiveSmsPermission());
    }

    /**
     * True when the phone has BLE hardware and a Bluetooth adapter; with requireEnabled the adapter
     * must also be switched on.
     */
    public boolean isBluetoothHardware(Activity activity, boolean requireEnabled) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Devices without Bluetooth return a null adapter. With requireEnabled false, an adapter
        // that is switched off still counts.
        return activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
                && adapter != null && (!requireEnabled || adapter.isEnabled());
    }

    /** Scan and connect on Android 12+ (before that, the fine location a scan needs). */
    public boolean isBluetoothPermission(Activity activity) {
        // Both permissions must be granted for this to return true.
        return XXPermissions.isGrantedPermissions(activity, PermissionLists.getBluetoothScanPermission(),
                PermissionLists.getBluetoothConnectPermission());
    }

    public void requestPhoneStatePermission(Activity activity, OnPermissionResult result) {
        request(activity, result, PermissionLists.getReadPhoneStatePermission());
    }

    public void requestReceiveSmsPermission(Activity activity, OnPermissionResult result) {
        request(activity, result, PermissionLists.getReceiveSmsPermission());
    }

    public void requestCallPhonePermission(Activity activity, OnPermissionResult result) {
        request(activity, result, PermissionLists.getCallPhonePermission());
    }

    /** Camera plus storage, the pair the avatar screen checks before opening camera or album. */
    public void requestMediaPermission(Activity activity, OnPermissionResult result) {
        // Both permissions go into one request, so a refusal of either one reports false.
        request(activity, result, PermissionLists.getCameraPermission(),
                PermissionLists.getManageExternalStoragePermission());
    }

    private void request(Activity activity, OnPermissionResult result, IPermission... permissions) {
        // All permissions go into one request, so the user sees them together and the callback
        // fires once.
        XXPermissions builder = XXPermissions.with(activity);
        for (IPermission permission : permissions) {
            builder.permission(permission);
        }
        builder.request((grantedList, deniedList) -> {
            // A null result still shows the request, but its outcome is dropped.
            if (result != null) {
                // Granted only when nothing was denied; a partial grant reports false.
                result.onPermissionResult(deniedList.isEmpty());
            }
        });
    }
}
