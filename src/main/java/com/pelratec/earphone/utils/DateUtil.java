/*
 * Turns millisecond timestamps and second counts into fixed-pattern text in the default time zone.
 * Every timestamp method funnels into format, which builds a new formatter on each call, so no
 * formatter instance is shared between calls.
 */
package com.pelratec.earphone.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date and duration text. Formats use Locale.US digits so file names and headers stay ASCII.
 */
public class DateUtil {

    private static String format(String pattern, long millis) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(millis));
    }

    /** Current local time as "yyyy-MM-dd HH:mm:ss", sent as the datetime request header. */
    public static String getDateTime() {
        return timeStr(System.currentTimeMillis());
    }

    public static String timeStr(long millis) {
        return format("yyyy-MM-dd HH:mm:ss", millis);
    }

    /** File-name stem such as "20240311_142501_123" (no separators that file systems reject). */
    public static String timeStrFile(long millis) {
        return format("yyyyMMdd_HHmmss_SSS", millis);
    }

    public static String timeStrYMD(long millis) {
        return format("yyyy-MM-dd", millis);
    }

    /**
     * The argument is a duration in whole seconds (AudioEntity.getDuration), shown as "HH:mm:ss"
     * like the track list does.
     */
    public static String convertSecondsToTimeString(int seconds) {
        // Negative input is clamped to zero. For example, 3725 gives 1, 2 and 5, printed as
        // 01:02:05, and hours past 99 simply widen the first field.
        int s = Math.max(seconds, 0);
        return String.format(Locale.US, "%02d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
    }
}
