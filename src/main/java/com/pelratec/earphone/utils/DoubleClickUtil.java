/*
 * Reports whether two calls come within an interval (1500 ms by default), using one static
 * timestamp shared by every caller across the app.
 */
package com.pelratec.earphone.utils;

import android.os.SystemClock;

public class DoubleClickUtil  {
    private static long sLastClickTime;

    public static boolean isOnDoubleClick() {
        return isOnDoubleClick(1500);
    }

    public static boolean isOnDoubleClick(int intervalTime) {
        long currentTime = SystemClock.uptimeMillis();
        if (sLastClickTime > 0
                && currentTime - sLastClickTime <= intervalTime) {
            // Clearing the timestamp after a detected pair means a third quick call starts a new
            // pair.
            sLastClickTime = 0;
            return true;
        }
        sLastClickTime = currentTime;
        return false;
    }
}
