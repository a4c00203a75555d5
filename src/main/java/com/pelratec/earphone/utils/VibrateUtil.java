/*
 * Static helpers that vibrate once for a duration or by a pattern, and stop vibration.
 */
package com.pelratec.earphone.utils;

import android.content.Context;
import android.os.Vibrator;

/**
 * 振动器Util类
 */
public class VibrateUtil {
    /**
     * Holds the Vibrator from the last vibrate call, so stop does nothing if neither vibrate
     * method has run.
     */
    private static Vibrator vibrator;

    /**
     * 震动，传入震动时间
     * @param milliseconds 震动毫秒数
     */
    public static void vSimple(Context context, int milliseconds) {
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(milliseconds);
    }

    /**
     * 复杂震动，按给定模式震动
     * @param pattern 数据数组，数组长度为震动模式的长度
     * @param repeate 重复开始的下标，-1代表不重复震动
     */
    public static void vComplicated(Context context, long[] pattern, int repeate){
        vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
        // A repeat index of -1 plays the pattern once; any other index loops from that position
        // until stop is called.
        vibrator.vibrate(pattern, repeate);
    }
    /**
     * 停止震动
     */
    public static void stop() {
        if (vibrator != null){
            vibrator.cancel();
        }
    }
}
