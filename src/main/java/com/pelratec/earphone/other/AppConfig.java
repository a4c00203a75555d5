/*
 * Static helpers that ask the running app's own package for its debug flag, version code and
 * version name, each through the application instance.
 */
package com.pelratec.earphone.other;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.core.content.pm.PackageInfoCompat;

import com.pelratec.earphone.app.AppApplication;

/**
 * Build facts of the installed app, read from its ApplicationInfo and PackageInfo.
 */
public final class AppConfig {

    private AppConfig() {
    }

    public static boolean isDebug() {
        // Only the FLAG_DEBUGGABLE bit of the flags mask is tested; other bits do not change the
        // result.
        return (AppApplication.getInstance().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static int getVersionCode() {
        PackageInfo info = getPackageInfo();
        // getLongVersionCode returns a long, and the int cast keeps only its low 32 bits; 0 is
        // returned when no package info could be read.
        return info == null ? 0 : (int) PackageInfoCompat.getLongVersionCode(info);
    }

    public static String getVersionName() {
        PackageInfo info = getPackageInfo();
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    private static PackageInfo getPackageInfo() {
        Context app = AppApplication.getInstance();
        try {
            return app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // Callers then get 0 for the version code or an empty version name.
            return null;
        }
    }
}
