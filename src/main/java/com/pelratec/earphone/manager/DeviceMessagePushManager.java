/*
 * Turns posted status-bar notifications into message pushes for the connected BLE earphone.
 * handleNotification drops unwanted notifications, works out an app type from the category or
 * posting package, and pulls out cleaned title and body text. It then hands off to pushMessage,
 * which can also be called directly. pushMessage loads the per-device sync settings by MAC
 * address, drops a repeat of the last push within three seconds, and sends through BLEKit. The
 * last push key and its timestamp are held in static volatile fields shared by every caller.
 */
package com.pelratec.earphone.manager;

import android.app.Notification;
import android.content.Context;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import com.pelratec.earphone.R;
import com.pelratec.earphone.device.BLEKit;
import com.pelratec.earphone.device.BleDevice;
import com.pelratec.earphone.device.BleUtil;
import com.pelratec.earphone.utils.ALog;
import com.pelratec.earphone.utils.DeviceMessageSyncStore;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public final class DeviceMessagePushManager {

    private static final String TAG = "DeviceMessagePush";
    /**
     * A repeat arriving 2.5 s after the first identical push is dropped, while one arriving 3.5 s
     * after it is sent.
     */
    private static final long DUPLICATE_INTERVAL_MS = 3_000L;
    // Calls share one duplicate-check source, whichever package posted them.
    private static final String CALL_DUPLICATE_SOURCE = "call";
    // Calls are sent to the device with this app type instead of 0.
    private static final int CALL_COMPAT_TRANSPORT_APP_TYPE = 1;

    /**
     * Matched by exact package name in resolveAppType; any other messaging package falls through
     * to the unknown type.
     */
    private static final Set<String> SMS_PACKAGES = new HashSet<>(Arrays.asList(
            "com.google.android.apps.messaging",
            "com.android.messaging",
            "com.android.mms",
            "com.samsung.android.messaging"
    ));

    /**
     * Only one key is remembered, so pushes alternating between two sources are each sent every
     * time.
     */
    private static volatile String lastPushKey;
    private static volatile long lastPushTimestamp = 0L;

    private DeviceMessagePushManager() {
    }

    public static void handleNotification(Context context, StatusBarNotification sbn) {
        if (context == null || sbn == null || !BleUtil.getInstance().isConnected()) {
            return;
        }

        Notification notification = sbn.getNotification();
        if (notification == null) {
            return;
        }
        if ((notification.flags & Notification.FLAG_GROUP_SUMMARY) != 0) {
            return;
        }
        // Ongoing and foreground-service notifications are dropped unless their category is call,
        // so a call notification still gets through with those flags set.
        if (!Notification.CATEGORY_CALL.equals(notification.category)
                && ((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0
                || (notification.flags & Notification.FLAG_FOREGROUND_SERVICE) != 0)) {
            return;
        }

        String packageName = sbn.getPackageName();
        int appType = resolveAppType(packageName, notification.category);
        CharSequence titleCs = notification.extras.getCharSequence(Notification.EXTRA_TITLE);
        CharSequence bigTextCs = notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT);
        CharSequence textCs = notification.extras.getCharSequence(Notification.EXTRA_TEXT);
        String title = safeText(titleCs);
        // The expanded big text is used in place of the short text whenever it is non-empty.
        String content = safeText(!TextUtils.isEmpty(bigTextCs) ? bigTextCs : textCs);

        // Ticker text is a fallback only when both title and body came out empty.
        if (TextUtils.isEmpty(title) && TextUtils.isEmpty(content) && notification.tickerText != null) {
            content = safeText(notification.tickerText);
        }
        // For example, title "" and body "+1 555" become the localized call title and "+1 555",
        // because the title has at most one character and the body has a digit.
        if (appType == DeviceMessageSyncStore.APP_TYPE_CALL) {
            String[] normalized = normalizeCallMessage(context, title, content);
            title = normalized[0];
            content = normalized[1];
        }
        if (TextUtils.isEmpty(title) && TextUtils.isEmpty(content)) {
            return;
        }

        pushMessage(context, appType, title, content, packageName);
    }

    public static void pushMessage(Context context, int appType, String title, String content, String sourceKey) {
        if (context == null || !BleUtil.getInstance().isConnected()) {
            return;
        }
        BleDevice device = BleUtil.getInstance().getBleDevice();
        if (device == null) {
            return;
        }
        // Settings are reloaded on every push, so a change applies to the next message;
        // do-not-disturb blocks every type, and otherwise the type itself must be enabled.
        DeviceMessageSyncStore.State state = DeviceMessageSyncStore.load(context, device.getMac());
        if (state.disturbEnabled || !state.isEnabledForAppType(appType)) {
            return;
        }
        String normalizedSource = appType == DeviceMessageSyncStore.APP_TYPE_CALL ? CALL_DUPLICATE_SOURCE : sourceKey;
        // isDuplicate appends the title and content to this key, so a different text from the same
        // source is never treated as a repeat.
        String duplicateKey = appType + "|" + normalizedSource;
        if (isDuplicate(duplicateKey, title, content)) {
            return;
        }
        int transportAppType = resolveTransportAppType(appType);
        ALog.d(TAG, "pushMessage sending, appType=" + appType
                + ", transportAppType=" + transportAppType
                + ", source=" + sourceKey
                + ", title=" + title
                + ", content=" + content
                + ", mac=" + device.getMac());
        BLEKit.getInstance().sendMessagePush(transportAppType, title, content);
    }

    /**
     * The call category is checked before the package name, and an empty or unlisted package maps
     * to the unknown type.
     */
    private static int resolveAppType(String packageName, String category) {
        if (Notification.CATEGORY_CALL.equals(category)) {
            return DeviceMessageSyncStore.APP_TYPE_CALL;
        }
        if (TextUtils.isEmpty(packageName)) {
            return DeviceMessageSyncStore.APP_TYPE_UNKNOWN;
        }
        if ("com.tencent.mm".equals(packageName)) {
            return DeviceMessageSyncStore.APP_TYPE_WECHAT;
        }
        if ("com.tencent.mobileqq".equals(packageName)) {
            return DeviceMessageSyncStore.APP_TYPE_QQ;
        }
        if ("com.facebook.orca".equals(packageName)) {
            return DeviceMessageSyncStore.APP_TYPE_MESSENGER;
        }
        if ("com.facebook.katana".equals(packageName)) {
            return DeviceMessageSyncStore.APP_TYPE_FACEBOOK;
        }
        if ("com.twitter.android".equals(packageName)) {
            return DeviceMessageSyncStore.APP_TYPE_TWITTER;
        }
        if ("com.whatsapp".equals(packageName)) {
            return DeviceMessageSyncStore.APP_TYPE_WHATSAPP;
        }
        if ("com.linkedin.android".equals(packageName)) {
            return DeviceMessageSyncStore.APP_TYPE_LINKEDIN;
        }
        if ("com.skype.raider".equals(packageName)) {
            return DeviceMessageSyncStore.APP_TYPE_SKYPE;
        }
        if ("jp.naver.line.android".equals(packageName)) {
            return DeviceMessageSyncStore.APP_TYPE_LINE;
        }
        if ("com.kakao.talk".equals(packageName)) {
            return DeviceMessageSyncStore.APP_TYPE_KAKAO;
        }
        if ("com.instagram.android".equals(packageName)) {
            return DeviceMessageSyncStore.APP_TYPE_INSTAGRAM;
        }
        if ("com.zing.zalo".equals(packageName)) {
            return DeviceMessageSyncStore.APP_TYPE_ZALO;
        }
        if (SMS_PACKAGES.contains(packageName)) {
            return DeviceMessageSyncStore.APP_TYPE_SMS;
        }
        return DeviceMessageSyncStore.APP_TYPE_UNKNOWN;
    }

    /**
     * Only an accepted push updates the timestamp. A notification repeated every second is
     * therefore sent at 0 s, dropped at 1 s and 2 s, and sent again at 3 s, since the 3000 ms gap
     * is not less than the interval.
     */
    private static boolean isDuplicate(String duplicateKey, String title, String content) {
        String key = duplicateKey + "|" + title + "|" + content;
        long now = System.currentTimeMillis();
        if (TextUtils.equals(key, lastPushKey) && now - lastPushTimestamp < DUPLICATE_INTERVAL_MS) {
            return true;
        }
        lastPushKey = key;
        lastPushTimestamp = now;
        return false;
    }

    /**
     * Newlines become spaces, and the Unicode directional embedding and override marks U+202A to
     * U+202E are removed before trimming; null gives "".
     */
    private static String safeText(CharSequence value) {
        return value == null ? "" : value.toString()
                .replace('\n', ' ')
                .replace("\u202A", "")
                .replace("\u202B", "")
                .replace("\u202C", "")
                .replace("\u202D", "")
                .replace("\u202E", "")
                .trim();
    }

    private static String[] normalizeCallMessage(Context context, String title, String body) {
        String callTitle = title;
        if (callTitle.length() <= 1 && containsPhoneLikeText(body)) {
            callTitle = context.getString(R.string.app_device_message_sync_call_title);
        }
        String callBody = TextUtils.equals(callTitle, body) ? "" : body;
        return new String[]{callTitle, callBody};
    }

    /**
     * A single digit anywhere is enough; the string does not have to be a whole number.
     */
    private static boolean containsPhoneLikeText(String value) {
        if (TextUtils.isEmpty(value)) {
            return false;
        }
        for (int i = 0; i < value.length(); i++) {
            if (Character.isDigit(value.charAt(i))) {
                return true;
            }
        }
        return false;
    }

    private static int resolveTransportAppType(int appType) {
        return appType == DeviceMessageSyncStore.APP_TYPE_CALL ? CALL_COMPAT_TRANSPORT_APP_TYPE : appType;
    }
}
