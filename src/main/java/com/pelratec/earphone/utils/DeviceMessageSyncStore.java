/*
 * Keeps per-device on/off switches that decide which notification sources (calls, SMS, chat and
 * social apps, plus a catch-all and a do-not-disturb flag) are forwarded. Each flag is stored as
 * its own boolean in SPUtil, under a key made from the device MAC and a fixed suffix. load builds
 * a State from those keys and save writes one back, so callers can copy a State, edit it, and save
 * it. State also packs the per-app flags into two bitmasks and answers lookups by app type. The
 * static helpers check and open the system notification-listener and app-notification settings.
 */
package com.pelratec.earphone.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.text.TextUtils;

import androidx.core.app.NotificationManagerCompat;

import com.pelratec.earphone.app.AppApplication;

public final class DeviceMessageSyncStore {
    /**
     * App type codes accepted by isEnabledForAppType; 4 and 12 have no constant, and any code
     * without a case falls through to otherEnabled.
     */
    public static final int APP_TYPE_CALL = 0;
    public static final int APP_TYPE_SMS = 1;
    public static final int APP_TYPE_WECHAT = 2;
    public static final int APP_TYPE_QQ = 3;
    public static final int APP_TYPE_FACEBOOK = 5;
    public static final int APP_TYPE_TWITTER = 6;
    public static final int APP_TYPE_WHATSAPP = 7;
    public static final int APP_TYPE_LINKEDIN = 8;
    public static final int APP_TYPE_SKYPE = 9;
    public static final int APP_TYPE_LINE = 10;
    public static final int APP_TYPE_KAKAO = 11;
    public static final int APP_TYPE_INSTAGRAM = 13;
    public static final int APP_TYPE_ZALO = 14;
    public static final int APP_TYPE_MESSENGER = 15;
    /**
     * Has no case of its own in isEnabledForAppType, so it resolves to otherEnabled.
     */
    public static final int APP_TYPE_UNKNOWN = -1;

    /**
     * Full keys are this prefix, the device part, then a suffix, e.g.
     * "device_message_sync_AA_BB_call".
     */
    private static final String CACHE_PREFIX = "device_message_sync_";

    private DeviceMessageSyncStore() {}

    /**
     * A mutable set of flags; otherEnabled and disturbEnabled are in neither bitmask, so they are
     * used only through isEnabledForAppType and direct field access.
     */
    public static final class State {
        public boolean otherEnabled;
        public boolean skypeEnabled;
        public boolean lineEnabled;
        public boolean callEnabled;
        public boolean smsEnabled;
        public boolean wechatEnabled;
        public boolean qqEnabled;
        public boolean kakaoEnabled;
        public boolean facebookEnabled;
        public boolean twitterEnabled;
        public boolean whatsappEnabled;
        public boolean linkedinEnabled;
        public boolean instagramEnabled;
        public boolean zaloEnabled;
        public boolean messengerEnabled;
        public boolean disturbEnabled;

        /**
         * Copies field by field, so a new flag must be added here as well as in load and save, or
         * it will be lost on copy or persistence.
         */
        public State copy() {
            State state = new State();
            state.otherEnabled = otherEnabled;
            state.skypeEnabled = skypeEnabled;
            state.lineEnabled = lineEnabled;
            state.callEnabled = callEnabled;
            state.smsEnabled = smsEnabled;
            state.wechatEnabled = wechatEnabled;
            state.qqEnabled = qqEnabled;
            state.kakaoEnabled = kakaoEnabled;
            state.facebookEnabled = facebookEnabled;
            state.twitterEnabled = twitterEnabled;
            state.whatsappEnabled = whatsappEnabled;
            state.linkedinEnabled = linkedinEnabled;
            state.instagramEnabled = instagramEnabled;
            state.zaloEnabled = zaloEnabled;
            state.messengerEnabled = messengerEnabled;
            state.disturbEnabled = disturbEnabled;
            return state;
        }

        /**
         * Packs eight flags into one byte, with skype in bit 0 up to facebook in bit 7, giving
         * 0..255. For example, call and SMS enabled gives 0x04 | 0x08 = 0x0C.
         */
        public int getMaskGroupOne() {
            int mask = 0;
            if (skypeEnabled) {
                mask |= 0x01;
            }
            if (lineEnabled) {
                mask |= 0x02;
            }
            if (callEnabled) {
                mask |= 0x04;
            }
            if (smsEnabled) {
                mask |= 0x08;
            }
            if (wechatEnabled) {
                mask |= 0x10;
            }
            if (qqEnabled) {
                mask |= 0x20;
            }
            if (kakaoEnabled) {
                mask |= 0x40;
            }
            if (facebookEnabled) {
                mask |= 0x80;
            }
            return mask;
        }

        /**
         * Packs the other six app flags into bits 0 to 5, giving 0..63. For example, WhatsApp and
         * Messenger enabled gives 0x02 | 0x20 = 0x22.
         */
        public int getMaskGroupTwo() {
            int mask = 0;
            if (twitterEnabled) {
                mask |= 0x01;
            }
            if (whatsappEnabled) {
                mask |= 0x02;
            }
            if (linkedinEnabled) {
                mask |= 0x04;
            }
            if (instagramEnabled) {
                mask |= 0x08;
            }
            if (zaloEnabled) {
                mask |= 0x10;
            }
            if (messengerEnabled) {
                mask |= 0x20;
            }
            return mask;
        }

        /**
         * Each listed code returns its own flag; APP_TYPE_UNKNOWN and any unlisted code return
         * otherEnabled.
         */
        public boolean isEnabledForAppType(int appType) {
            switch (appType) {
                case APP_TYPE_CALL:
                    return callEnabled;
                case APP_TYPE_SMS:
                    return smsEnabled;
                case APP_TYPE_WECHAT:
                    return wechatEnabled;
                case APP_TYPE_QQ:
                    return qqEnabled;
                case APP_TYPE_KAKAO:
                    return kakaoEnabled;
                case APP_TYPE_FACEBOOK:
                    return facebookEnabled;
                case APP_TYPE_TWITTER:
                    return twitterEnabled;
                case APP_TYPE_WHATSAPP:
                    return whatsappEnabled;
                case APP_TYPE_LINKEDIN:
                    return linkedinEnabled;
                case APP_TYPE_SKYPE:
                    return skypeEnabled;
                case APP_TYPE_LINE:
                    return lineEnabled;
                case APP_TYPE_INSTAGRAM:
                    return instagramEnabled;
                case APP_TYPE_ZALO:
                    return zaloEnabled;
                case APP_TYPE_MESSENGER:
                    return messengerEnabled;
                default:
                    return otherEnabled;
            }
        }
    }

    /**
     * Reads each flag from the device prefix plus a suffix. The suffixes must match those in save
     * exactly, or a stored value will never be read back.
     */
    public static State load(Context context, String deviceMac) {
        SPUtil sp = SPUtil.getInstance(context);
        String prefix = getDeviceCacheKey(deviceMac);
        State state = new State();
        state.otherEnabled = sp.getBoolean(prefix + "_other");
        state.skypeEnabled = sp.getBoolean(prefix + "_skype");
        state.lineEnabled = sp.getBoolean(prefix + "_line");
        state.callEnabled = sp.getBoolean(prefix + "_call");
        state.smsEnabled = sp.getBoolean(prefix + "_sms");
        state.wechatEnabled = sp.getBoolean(prefix + "_wechat");
        state.qqEnabled = sp.getBoolean(prefix + "_qq");
        state.kakaoEnabled = sp.getBoolean(prefix + "_kakao");
        state.facebookEnabled = sp.getBoolean(prefix + "_facebook");
        state.twitterEnabled = sp.getBoolean(prefix + "_twitter");
        state.whatsappEnabled = sp.getBoolean(prefix + "_whatsapp");
        state.linkedinEnabled = sp.getBoolean(prefix + "_linkedin");
        state.instagramEnabled = sp.getBoolean(prefix + "_instagram");
        state.zaloEnabled = sp.getBoolean(prefix + "_zalo");
        state.messengerEnabled = sp.getBoolean(prefix + "_messenger");
        state.disturbEnabled = sp.getBoolean(prefix + "_disturb");
        return state;
    }

    /**
     * Writes all sixteen flags with one SPUtil call each, using the same suffixes that load reads.
     */
    public static void save(Context context, String deviceMac, State state) {
        SPUtil sp = SPUtil.getInstance(context);
        String prefix = getDeviceCacheKey(deviceMac);
        sp.putBoolean(prefix + "_other", state.otherEnabled);
        sp.putBoolean(prefix + "_skype", state.skypeEnabled);
        sp.putBoolean(prefix + "_line", state.lineEnabled);
        sp.putBoolean(prefix + "_call", state.callEnabled);
        sp.putBoolean(prefix + "_sms", state.smsEnabled);
        sp.putBoolean(prefix + "_wechat", state.wechatEnabled);
        sp.putBoolean(prefix + "_qq", state.qqEnabled);
        sp.putBoolean(prefix + "_kakao", state.kakaoEnabled);
        sp.putBoolean(prefix + "_facebook", state.facebookEnabled);
        sp.putBoolean(prefix + "_twitter", state.twitterEnabled);
        sp.putBoolean(prefix + "_whatsapp", state.whatsappEnabled);
        sp.putBoolean(prefix + "_linkedin", state.linkedinEnabled);
        sp.putBoolean(prefix + "_instagram", state.instagramEnabled);
        sp.putBoolean(prefix + "_zalo", state.zaloEnabled);
        sp.putBoolean(prefix + "_messenger", state.messengerEnabled);
        sp.putBoolean(prefix + "_disturb", state.disturbEnabled);
    }

    public static boolean isNotificationAccessEnabled(Context context, Class<? extends NotificationListenerService> service) {
        // This secure setting holds the enabled listeners as flattened component names joined by
        // ':'.
        String enabledList = Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");
        // A null or empty setting means no listener is enabled.
        if (TextUtils.isEmpty(enabledList)) {
            return false;
        }
        String packageName = context.getPackageName();
        String componentName = new ComponentName(context, service).flattenToString();
        String[] enabledApps = enabledList.split(":");
        for (String enabledApp : enabledApps) {
            // Matches either the exact component of the given service or any component in this
            // app's package, so another listener from this app also counts as access granted.
            if (TextUtils.equals(enabledApp, componentName)
                    || enabledApp.startsWith(packageName + "/")) {
                return true;
            }
        }
        return false;
    }

    public static void openNotificationAccessSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The activity is started from the application instance rather than the given context,
        // which is why FLAG_ACTIVITY_NEW_TASK is added.
        AppApplication.getInstance().startActivity(intent);
    }

    public static boolean isAppNotificationEnabled(Context context) {
        // Reports whether the user has blocked notifications for this whole app, which is separate
        // from notification-listener access.
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    public static void openAppNotificationSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // If the per-app notification settings screen cannot be started, the app details screen is
        // opened instead; an exception there is not caught.
        try {
            AppApplication.getInstance().startActivity(intent);
        } catch (Exception e) {
            Intent fallback = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // Builds a "package:<name>" URI so the details screen opens for this app.
            fallback.setData(Uri.fromParts("package", context.getPackageName(), null));
            fallback.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            AppApplication.getInstance().startActivity(fallback);
        }
    }

    /**
     * A null or empty MAC maps to the shared "default" key, so all such callers read and write the
     * same flags.
     */
    private static String getDeviceCacheKey(String deviceMac) {
        if (TextUtils.isEmpty(deviceMac)) {
            return CACHE_PREFIX + "default";
        }
        // Colons are replaced so "AA:BB" becomes "device_message_sync_AA_BB".
        return CACHE_PREFIX + deviceMac.replace(":", "_");
    }
}
