/*
 * Shared string keys, endpoint addresses and flags used across the app.
 */
package com.pelratec.earphone.model;

import com.pelratec.earphone.app.AppApplication;

public class Constant {
    public static final String BIND = "bind_phone_or_email";
    public static final String TOKEN = "token";
    public static final String URL = "https://api.vendor.example/";
    public static final String URL_ = "https://www.api.vendor.example/";
    public static final String IS_LOGIN = "is_login";
    public static final String IS_AGREE = "is_agree";
    public static final String LANGUAGE = "language";
    public static final String DEVICE_TYPE = "device_type";
    public static final String MAC = "bind_mac";

    // 跳过连接检查直接进入主页面
    public static final boolean HOME_SKIP_CONNECTION_CHECK = true;
    public static final String DATA_BUNDLE = "data_bundle";

    public static final String ACCOUNT_ID = "sample_account";
    public static final String KEY = "KEY_PLACEHOLDER_KEY_PLACEHOLDER_";

    /**
     * Built from AppApplication.BASE_URL when Constant is first loaded, so it keeps the value
     * BASE_URL had at that moment. The path matches onTextStreamToVoice in ApiServer.
     */
    public static final String TEXT_VOICE = AppApplication.BASE_URL+"/api/agent/app/textToVoice/stream";
    /**
     * Follows the same pattern on the WebSocket base, for the multimodal agent endpoint.
     */
    public static final String MULTI_MODAL = AppApplication.BASE_URL_WSS +"/api/agent/app/multimodal";
}
