/*
 * Supplies network request details from the app config, the application's static language field
 * and a value stored under the token key, keeping only the Application passed in.
 */
package com.pelratec.earphone.http;

import android.app.Application;

import com.pelratec.earphone.app.AppApplication;
import com.pelratec.earphone.other.AppConfig;
import com.pelratec.earphone.utils.SPUtil;

public class NetworkRequiredInfo implements INetworkRequiredInfo {
    private final Application application;

    public NetworkRequiredInfo(Application application) {
        this.application = application;
    }

    @Override
    public String getAppVersionName() {
        return AppConfig.getVersionName();
    }

    @Override
    public String getAppVersionCode() {
        // The numeric version code becomes text by string concatenation, since the interface
        // returns String.
        return AppConfig.getVersionCode() + "";
    }

    @Override
    public boolean isDebug() {
        return AppConfig.isDebug();
    }

    @Override
    public Application getApplicationContext() {
        return application;
    }

    @Override
    public String getLang() {
        return AppApplication.appLanguage;
    }

    @Override
    public String getToken() {
        // Looks the token up through SPUtil on every call rather than caching it here.
        return SPUtil.getInstance(application).getString("token");
    }
}
