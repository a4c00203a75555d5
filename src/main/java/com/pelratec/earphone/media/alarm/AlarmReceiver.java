/*
 * Handles the broadcast AlarmScheduler registers for each alarm time point. It checks today's
 * repeat flag, posts a high-priority notification showing the time point, then plays the system
 * default alarm sound once. The notification channel is created on each delivery before the
 * notification is posted, so it exists on Android 8.0+ even for the first alarm.
 */
package com.pelratec.earphone.media.alarm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;

import com.pelratec.earphone.R;
import com.pelratec.earphone.utils.ALog;

import java.util.Calendar;

public class AlarmReceiver extends BroadcastReceiver {
    /**
     * The builder and createNotificationChannel share this channel id, so on Android 8.0+ they
     * must keep the same value.
     */
    private String CHANNEL_ID = "channel_id";
    @Override
    public void onReceive(Context context, Intent intent) {
        // The extras AlarmScheduler sets: GROUP_ID (the notification id), timePoint ("HH:mm") and
        // repeatDays (seven '0'/'1' flags starting with Sunday, as AlarmEntity stores them).
        // The alarm repeats daily, so it rings only on a day flagged '1'; none flagged, none rings.
        String repeatDays = intent.getStringExtra("repeatDays");
        // DAY_OF_WEEK runs from SUNDAY (1) to SATURDAY (7), so subtracting SUNDAY gives an index
        // 0..6 into repeatDays. On a Wednesday it is 4 - 1 = 3.
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
        if (repeatDays == null || repeatDays.charAt(today) != '1') {
            return;
        }
        // Equals the PendingIntent request code, so each time point keeps its own notification and
        // its next ring replaces the earlier one. A missing extra gives -1.
        int id = intent.getIntExtra("GROUP_ID",-1);
        ALog.d("AlarmReceiver", "闹钟响了！ID: " + id);
        // 获取数据
        String title = context.getString(R.string.app_worship_home_time_setting);
        String message = intent.getStringExtra("timePoint");
        // 创建通知渠道(Android 8.0+)
        createNotificationChannel(context);
        // 构建通知
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_alarm)
                .setContentTitle(title)
                .setContentText(message)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true);
        // 显示通知
        NotificationManager manager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(id, builder.build());

        // 播放提示音/铃声
        playAlarmSound(context);
    }
    private void createNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "闹钟提醒";
            String description = "闹钟通知渠道";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(description);
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * MediaPlayer.create prepares the player itself, so start can follow directly. Any failure,
     * including create returning null, is caught and only printed.
     */
    private void playAlarmSound(Context context){
        try {
            MediaPlayer mediaPlayer = MediaPlayer.create(context, Settings.System.DEFAULT_ALARM_ALERT_URI);
            // 只播放一次，不循环
            mediaPlayer.setLooping(false);
            mediaPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
