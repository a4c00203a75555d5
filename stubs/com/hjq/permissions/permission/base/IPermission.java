// Small replacement for com.hjq.permissions.permission.base.IPermission (XXPermissions library):
// one permission, how to check it and how it is asked for on the running API level.
package com.hjq.permissions.permission.base;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import androidx.annotation.Nullable;

public interface IPermission {

    String getPermissionName();

    boolean isGrantedPermission(Context context);

    /** The runtime permission to pass to requestPermissions, or null when a settings page grants it. */
    @Nullable
    String getRequestName();

    /** The settings page where the user grants this permission by hand. */
    default Intent getSettingIntent(Context context) {
        return new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
    }
}
