/*
 * Static helpers: one opens a URL either in the in-app FindProductDetailsActivity or through any
 * app that handles ACTION_VIEW, and the other reads an audio file's duration in milliseconds.
 */
package com.pelratec.earphone.utils;

import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import com.pelratec.earphone.ui.activity.FindProductDetailsActivity;

import java.io.IOException;

public class CommonUtil {
    /**
     * 打开网址
     * @param context   上下文
     * @param url       网页地址
     * @param useCustom 是否使用自定义浏览器
     */
    public static void openUrl(Context context, String url, boolean useCustom) {
        // The in-app path passes the URL as intent data; the other path lets the system pick a
        // viewer.
        if (useCustom) {
            Intent intent = new Intent(context, FindProductDetailsActivity.class);
            intent.setData(Uri.parse(url));
            context.startActivity(intent);
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            context.startActivity(intent);
        }
    }


    /**
     * 获取指定路径的音频文件时长
     *
     * @param filePath 指定音频文件的全路径
     * @return 文件时长, 以毫秒为单位
     */
    public static long getAudioDurationFromFile(String filePath) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // Stays 0 when the source cannot be read or the duration is missing, since parseLong then
        // throws and the exception is caught.
        long duration = 0;
        try {
            retriever.setDataSource(filePath);
            String durationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            duration = Long.parseLong(durationStr);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // release declares IOException, so it has its own catch and never hides the
                // returned duration.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return duration;
    }
}
