/*
 * Turns an AlarmEntity into one daily repeating RTC_WAKEUP broadcast per time point, each aimed at
 * AlarmReceiver, and removes them again. Both methods derive the PendingIntent request code from
 * the alarm id and the time point's index, which is how cancelAlarms finds what setAlarms
 * registered. Day-of-week filtering is left to the receiver.
 */
package com.pelratec.earphone.media.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.pelratec.earphone.model.entity.AlarmEntity;

import java.util.Calendar;
import java.util.List;

public class AlarmScheduler {
    public static void setAlarms(Context context, AlarmEntity alarm) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        List<String> timePoints = alarm.getTimePoints();
        String repeatDay = alarm.getRepeatDays();
        for (int index = 0; index < timePoints.size(); index++) {
            String timePoint = timePoints.get(index);
            // Each time point must look like "H:mm" or "HH:mm". A missing colon or a non-number
            // throws and stops the loop, leaving the later points unscheduled.
            String[] parts = timePoint.split(":");
            int hour = Integer.parseInt(parts[0]);
            int minute = Integer.parseInt(parts[1]);
            // 设置触发时间
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, minute);
            calendar.set(Calendar.SECOND, 0);
            // 如果时间已过，设为明天
            if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
                calendar.add(Calendar.DAY_OF_MONTH, 1);
            }
            //每天为每个 时间点 的 闹钟 设置一个不同的 PendingIntent
            // requestCode 规则：alarmId * 10 + timePoint.index
            int groupId = alarm.getId() * 10 + index;

            Intent intent = new Intent(context.getApplicationContext(), AlarmReceiver.class);
            // The repeat interval is always one day; AlarmReceiver rings only on the days repeatDays flags.
            intent.putExtra("repeatDays", repeatDay);  // 星期参数
            intent.putExtra("timePoint", timePoints.get(index));  // 当前处理的时间点（如"10:48"）
            intent.putExtra("GROUP_ID", groupId);  // 当前时间点的唯一ID
            intent.putExtra("HOUR", hour);  // 小时
            intent.putExtra("MINUTE", minute);  // 分钟

            // PendingIntents match on request code and intent target, not on extras.
            // FLAG_UPDATE_CURRENT therefore lets a reschedule replace the extras of an existing
            // match.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(
                    context,
                    groupId,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );
            alarmManager.setRepeating(
                    AlarmManager.RTC_WAKEUP,
                    calendar.getTimeInMillis(),
                    AlarmManager.INTERVAL_DAY,
                    pendingIntent
            );
        }
    }

    public static void cancelAlarms(Context context,AlarmEntity alarm) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // 取消前5个时间点的闹钟（使用固定的循环次数）
        for (int i = 0; i < 5; i++) {
            // This Intent carries no extras yet still matches the one built in setAlarms, because
            // extras are ignored when matching. Only the request code and target must agree.
            int requestCode = alarm.getId() * 10 + i;  // 生成唯一requestCode
            // 创建与设置闹钟时完全相同的Intent
            Intent intent = new Intent(context.getApplicationContext(), AlarmReceiver.class);
            // 创建与设置闹钟时完全相同的PendingIntent
            PendingIntent pendingIntent = PendingIntent.getBroadcast(
                    context,
                    requestCode,  // 使用相同的requestCode
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );

            // 取消闹钟
            alarmManager.cancel(pendingIntent);
        }
    }
}
