/*
 * Converts between dp and px using the display density from the context's resources, and reads the
 * screen's pixel width and height from the window manager's default display.
 */
package com.pelratec.earphone.utils;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class DensyUtil {

    /**
     * 根据手机的分辨率从 dp(设备独立像素) 的单位 转成为 px(像素)
     */
    public static int dp2px(Context context, float dpValue) {
        try {
            final float scale = context.getResources().getDisplayMetrics().density;
            // Adding 0.5 before the int cast rounds to the nearest pixel for positive values: 10dp
            // at density 2.75 gives 27.5 + 0.5 = 28.0, which becomes 28.
            return (int) (dpValue * scale + 0.5f);
        } catch(Exception e) {
            // If the density cannot be read, the input is returned truncated, as if the density
            // were 1.
            return (int) dpValue;
        }
    }

    /**
     * 根据手机的分辨率从 px(像素) 转为 dp(设备独立像素)
     */
    public static int px2dp(Context context, float pxValue) {
        try {
            final float scale = context.getResources().getDisplayMetrics().density;
            return (int) (pxValue / scale + 0.5f);
        } catch(Exception e) {
            return (int) pxValue;
        }
    }

    /**
     * 获 取 手 机 屏 幕 的 宽 度
     */
    public static int getPhoneWidthPixels(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        // Without a window manager, the metrics are never filled, so the width of a freshly
        // constructed DisplayMetrics is returned.
        if (null != windowManager)
            windowManager.getDefaultDisplay().getMetrics(outMetrics);
        return outMetrics.widthPixels;
    }

    /**
     * 获 取 手 机 屏 幕 的 高 度
     */
    public static int getPhoneHeightPixels(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        if (null != windowManager)
            windowManager.getDefaultDisplay().getMetrics(outMetrics);
        return outMetrics.heightPixels;
    }


}
