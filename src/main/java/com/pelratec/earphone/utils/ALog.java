/*
 * Sends all app logging through Android's Log behind one debug switch, with an optional caller
 * prefix. Every public v/d/i/w/e call ends in printLog, which drops the message when debug is off
 * and turns the object into text with formatObject. When enabled, it prepends the calling class,
 * method, file and line, then writes the text in chunks of at most MAX_LOG_LENGTH characters. The
 * switches and default tag are static and shared by all callers, so init must run before logging
 * if the defaults are not wanted.
 */
package com.pelratec.earphone.utils;

import android.util.Log;

import java.util.Arrays;
import java.util.Map;

/**
 * 统一日志管理
 */
public class ALog {

    /**
     * Longer messages are cut at this many characters, so an 8000-character message prints as
     * pieces of 3500, 3500 and 1000.
     */
    private static final int MAX_LOG_LENGTH = 3500; // 单条日志输出最大长度
    private static boolean isDebug = true;
    private static boolean showMethodInfo = true; // 是否显示函数调用位置信息
    public static String DEFAULT_TAG = "[earphone]";

    private ALog() {
        throw new UnsupportedOperationException("cannot be instantiated");
    }

    /**
     * 初始化日志开关
     * @param appDebug 是否开启调试模式
     * @param tag 默认TAG
     * @param showMethod 是否显示函数调用位置信息
     */
    public static void init(boolean appDebug, String tag, boolean showMethod) {
        isDebug = appDebug;
        // The tag-less overloads read DEFAULT_TAG at call time, so a tag set here applies to every
        // later call.
        DEFAULT_TAG = tag;
        showMethodInfo = showMethod;
    }

    /**
     * 初始化日志开关(默认TAG)
     * @param appDebug 是否开启调试模式
     * @param showMethod 是否显示函数调用位置信息
     */
    public static void init(boolean appDebug, boolean showMethod) {
        // Leaves DEFAULT_TAG unchanged.
        isDebug = appDebug;
        showMethodInfo = showMethod;
    }

    // 使用默认TAG的便捷方法
    public static void v(Object msg) { v(DEFAULT_TAG, msg); }
    public static void d(Object msg) { d(DEFAULT_TAG, msg); }
    public static void i(Object msg) { i(DEFAULT_TAG, msg); }
    public static void w(Object msg) { w(DEFAULT_TAG, msg); }
    public static void e(Object msg) { e(DEFAULT_TAG, msg); }

    // 指定TAG的方法
    public static void v(String tag, Object msg) { printLog(Log.VERBOSE, tag, msg); }
    public static void d(String tag, Object msg) { printLog(Log.DEBUG, tag, msg); }
    public static void i(String tag, Object msg) { printLog(Log.INFO, tag, msg); }
    public static void w(String tag, Object msg) { printLog(Log.WARN, tag, msg); }
    public static void e(String tag, Object msg) { printLog(Log.ERROR, tag, msg); }


    private static void printLog(int type, String tag, Object object) {
        if (!isDebug) {
            return;
        }

        String msg = formatObject(object);

        // 获取调用栈信息
        String caller = "";
        if (showMethodInfo) {
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            // The loop scans the whole stack and keeps the index just after the last ALog frame,
            // so chained calls such as d(msg) to d(tag, msg) to printLog all count as inside ALog,
            // and the next frame is the caller's.
            int callerIndex = 0;
            // 找到最后一个ALog栈帧
            for (int i = 0; i < stackTrace.length; i++) {
                if (stackTrace[i].getClassName().equals(ALog.class.getName())) {
                    callerIndex = i + 1; // 取该栈帧之后的下一个栈帧
                }
            }
            // Guards the index in case the last ALog frame is the final element of the stack.
            if (stackTrace.length > callerIndex) {
                StackTraceElement caller_element = stackTrace[callerIndex];
                // Strips the package from the class name, so a caller in com.example.MainActivity
                // shows as MainActivity.
                caller = String.format("[%s.%s(%s:%d)] ",
                    caller_element.getClassName().substring(caller_element.getClassName().lastIndexOf(".") + 1),
                    caller_element.getMethodName(),
                    caller_element.getFileName(),
                    caller_element.getLineNumber());
            }
        }

        // The prefix is joined before splitting, so only the first chunk of a long message carries
        // it.
        msg = caller + msg;

        if (msg.length() <= MAX_LOG_LENGTH) {
            Log.println(type, tag, msg);
            return;
        }

        // 处理超长日志
        while (msg.length() > MAX_LOG_LENGTH) {
            // A message of exactly 7000 characters prints as two pieces: the loop stops when 3500
            // remain, and the println after it writes them.
            String subMsg = msg.substring(0, MAX_LOG_LENGTH);
            Log.println(type, tag, subMsg);
            msg = msg.substring(MAX_LOG_LENGTH);
        }
        Log.println(type, tag, msg); // 打印剩余部分
    }

    private static String formatObject(Object obj) {
        if (obj == null) {
            return "null";
        }
        // Maps get a prefix so they stand apart from other objects' toString output.
        if (obj instanceof Map) {
            return "Map: " + obj.toString();
        }
        // Primitive arrays cannot be cast to Object[], so each element type needs its own
        // Arrays.toString overload; object arrays go to deepToString, which also expands nested
        // arrays.
        if (obj.getClass().isArray()) {
            // 处理各种类型的数组
            if (obj instanceof byte[]) {
                return Arrays.toString((byte[]) obj);
            } else if (obj instanceof short[]) {
                return Arrays.toString((short[]) obj);
            } else if (obj instanceof int[]) {
                return Arrays.toString((int[]) obj);
            } else if (obj instanceof long[]) {
                return Arrays.toString((long[]) obj);
            } else if (obj instanceof float[]) {
                return Arrays.toString((float[]) obj);
            } else if (obj instanceof double[]) {
                return Arrays.toString((double[]) obj);
            } else if (obj instanceof boolean[]) {
                return Arrays.toString((boolean[]) obj);
            } else if (obj instanceof char[]) {
                return Arrays.toString((char[]) obj);
            } else {
                return Arrays.deepToString((Object[]) obj);
            }
        }
        return obj.toString();
    }
}
