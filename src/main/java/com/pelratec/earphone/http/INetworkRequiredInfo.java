/*
 * Declares the app details a network layer reads: version, debug flag, application, language and
 * token.
 */
package com.pelratec.earphone.http;

import android.app.Application;

/***
 * 提供app网络请求的必须信息
 */
public interface INetworkRequiredInfo {
    String getAppVersionName();

    String getAppVersionCode();

    boolean isDebug();

    Application getApplicationContext();

    String getLang();

    String getToken();
}
