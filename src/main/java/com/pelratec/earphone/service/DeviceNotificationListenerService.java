/*
 * Called by the system for each posted notification once notification access is granted; after the
 * base handler runs, it passes the notification and this service as context to
 * DeviceMessagePushManager.handleNotification.
 */
package com.pelratec.earphone.service;

import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import com.pelratec.earphone.manager.DeviceMessagePushManager;

/**
 * 手机通知监听服务：用于读取系统通知并透传给设备（需通知访问权限）
 */
public class DeviceNotificationListenerService extends NotificationListenerService {

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        super.onNotificationPosted(sbn);
        DeviceMessagePushManager.handleNotification(this, sbn);
    }
}
