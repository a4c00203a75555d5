// Small replacement for com.hjq.permissions.permission.PermissionLists (XXPermissions library):
// factories of the permissions the app asks for, checked through Android's permission API.
package com.hjq.permissions.permission;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.hjq.permissions.permission.base.IPermission;

public final class PermissionLists {

    private PermissionLists() {}

    public static IPermission getCameraPermission() {
        return new RuntimePermission(Manifest.permission.CAMERA, 1, null);
    }

    public static IPermission getReadContactsPermission() {
        return new RuntimePermission(Manifest.permission.READ_CONTACTS, 1, null);
    }

    public static IPermission getCallPhonePermission() {
        return new RuntimePermission(Manifest.permission.CALL_PHONE, 1, null);
    }

    public static IPermission getReadPhoneStatePermission() {
        return new RuntimePermission(Manifest.permission.READ_PHONE_STATE, 1, null);
    }

    public static IPermission getReceiveSmsPermission() {
        return new RuntimePermission(Manifest.permission.RECEIVE_SMS, 1, null);
    }

    public static IPermission getRecordAudioPermission() {
        return new RuntimePermission(Manifest.permission.RECORD_AUDIO, 1, null);
    }

    /** Before Android 12 a Bluetooth scan needs the fine location permission instead. */
    public static IPermission getBluetoothScanPermission() {
        return new RuntimePermission(Manifest.permission.BLUETOOTH_SCAN, Build.VERSION_CODES.S,
                Manifest.permission.ACCESS_FINE_LOCATION);
    }

    public static IPermission getBluetoothConnectPermission() {
        return new RuntimePermission(Manifest.permission.BLUETOOTH_CONNECT, Build.VERSION_CODES.S, null);
    }

    /** Before Android 13 images are read with the storage permission. */
    public static IPermission getReadMediaImagesPermission() {
        return new RuntimePermission(Manifest.permission.READ_MEDIA_IMAGES, Build.VERSION_CODES.TIRAMISU,
                Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** Before Android 13 notifications need no permission, only the app's notification switch. */
    public static IPermission getPostNotificationsPermission() {
        return new RuntimePermission(Manifest.permission.POST_NOTIFICATIONS, Build.VERSION_CODES.TIRAMISU, null) {
            @Override
            public boolean isGrantedPermission(Context context) {
                return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                        ? super.isGrantedPermission(context)
                        : NotificationManagerCompat.from(context).areNotificationsEnabled();
            }

            @Override
            public Intent getSettingIntent(Context context) {
                return new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
            }
        };
    }

    /** All-files access is a settings switch from Android 11; before it, the storage write permission. */
    public static IPermission getManageExternalStoragePermission() {
        return new RuntimePermission(Manifest.permission.MANAGE_EXTERNAL_STORAGE, Build.VERSION_CODES.R,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) {
            @Override
            public boolean isGrantedPermission(Context context) {
                return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                        ? Environment.isExternalStorageManager() : super.isGrantedPermission(context);
            }

            @Override
            public String getRequestName() {
                return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? null : super.getRequestName();
            }

            @Override
            public Intent getSettingIntent(Context context) {
                return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                        ? new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                                Uri.fromParts("package", context.getPackageName(), null))
                        : super.getSettingIntent(context);
            }
        };
    }

    private static class RuntimePermission implements IPermission {

        private final String mName;
        private final int mFromSdk;
        private final String mLegacyName;

        /** legacyName stands in below fromSdk; null there means granted without asking. */
        RuntimePermission(String name, int fromSdk, String legacyName) {
            mName = name;
            mFromSdk = fromSdk;
            mLegacyName = legacyName;
        }

        @Override
        public String getPermissionName() {
            return mName;
        }

        @Override
        public boolean isGrantedPermission(Context context) {
            String name = getRequestName();
            return name == null || ContextCompat.checkSelfPermission(context, name) == PackageManager.PERMISSION_GRANTED;
        }

        @Override
        public String getRequestName() {
            return Build.VERSION.SDK_INT >= mFromSdk ? mName : mLegacyName;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof IPermission && mName.equals(((IPermission) o).getPermissionName());
        }

        @Override
        public int hashCode() {
            return mName.hashCode();
        }
    }
}
