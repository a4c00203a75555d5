package com.pelratec.earphone.app;

import android.app.Application;

import com.pelratec.earphone.device.BleUtil;
import com.pelratec.earphone.manager.ActivityManager;
import com.pelratec.earphone.model.Constant;
import com.pelratec.earphone.model.entity.LanguageEnum;
import com.pelratec.earphone.utils.IPLocationHelper;
import com.pelratec.earphone.utils.LocaleHelper;
import com.pelratec.earphone.utils.SPUtil;

public class AppApplication extends Application {

    /**
     * Server root without a trailing '/', from the system property "earphone.base_url", else the
     * server of Constant.URL. Set here so it is ready before Constant is first loaded.
     */
    public static String BASE_URL;
    /** BASE_URL with http changed to ws (https to wss). */
    public static String BASE_URL_WSS;
    /** Language code sent with requests and put in page URLs. */
    public static String appLanguage;
    public static boolean isChina;

    private static AppApplication sInstance;

    static {
        String url = System.getProperty("earphone.base_url", Constant.URL);
        // Every trailing slash is dropped, so a root ending in "//" loses both.
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        BASE_URL = url;
        // Only the leading scheme letters change, so https becomes wss and http becomes ws.
        BASE_URL_WSS = url.replaceFirst("^http", "ws");
    }

    public static AppApplication getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so getInstance works for everything initialised below.
        sInstance = this;
        ActivityManager.getInstance().init(this);
        SPUtil sp = SPUtil.getInstance(this);
        LanguageEnum language = LanguageEnum.fromPosition(sp.getInt(Constant.LANGUAGE));
        // Set whether or not the language follows the system; only a fixed choice changes the
        // application locale.
        appLanguage = LocaleHelper.resolveLanguageCode(language.id);
        if (!language.isFollowSystem()) {
            LocaleHelper.updateLocaleForApplication(this, language.id);
        }
        // Until the user agrees, neither Bluetooth nor region detection runs, and isChina stays
        // false.
        if (sp.getBoolean(Constant.IS_AGREE)) {
            initAgree();
        }
    }

    /**
     * What may only run once the user agreement and privacy policy are accepted: the Bluetooth
     * adapter and the region (SIM, locale or cached network lookup, no request is made).
     */
    public void initAgree() {
        BleUtil.getInstance().init(this);
        isChina = IPLocationHelper.detectRegion().isInChina();
    }
}
