/*
 * Alarm record that stores weekday repeats and per-time-point enable flags as strings of '1' and
 * '0' characters, with the times kept as a list. Static and instance helpers convert between those
 * strings and Boolean lists.
 */
package com.pelratec.earphone.model.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AlarmEntity implements Serializable {
    private int id;

    //闹钟每周重复
    private String repeatDays; //0表示不重复，1表示重复，每天

    private List<String> timePoints; //提醒时间点

    private String timePointEnable; //提醒时间点 是否启用

    public AlarmEntity() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getRepeatDays() {
        return repeatDays;
    }

    public void setRepeatDays(String repeatDays) {
        this.repeatDays = repeatDays;
    }

    public List<String> getTimePoints() {
        return timePoints;
    }

    public void setTimePoints(List<String> timePoints) {
        this.timePoints = timePoints;
    }

    public String getTimePointEnable() {
        return timePointEnable;
    }

    public void setTimePointEnable(String timePointEnable) {
        this.timePointEnable = timePointEnable;
    }

    /**
     * 将布尔值列表转换为字符串
     */
    public static String daysToString(List<Boolean> days) {
        // Each entry becomes '1' for true and '0' for false, in list order: [true,false,true]
        // gives "101". A null list or a null element throws NullPointerException.
        StringBuilder result = new StringBuilder();
        for (Boolean day : days) {
            result.append(day ? "1" : "0");
        }
        return result.toString();
    }

    /**
     * 解析 repeatDays 字符串成布尔数组（最多7个）.
     */
    public List<Boolean> getRepeatDaysArray() {
        List<Boolean> result = new ArrayList<>();
        if (repeatDays != null) {
            // Only the first seven characters are read, and any character other than '1' reads as
            // false, so "10x1" gives [true,false,false,true]. Shorter strings are not padded, and
            // null gives an empty list.
            for (int i = 0; i < repeatDays.length() && i < 7; i++) {
                result.add(repeatDays.charAt(i) == '1');
            }
        }
        return result;
    }

    /**
     * 解析 timePointEnable 字符串成布尔数组（最多7个）.
     */
    public static List<Boolean> getRepeatTimeArray(String timePointEnable) {
        // Reads its argument rather than the repeatDays field, with the same seven-character rule.
        List<Boolean> result = new ArrayList<>();
        if (timePointEnable != null) {
            for (int i = 0; i < timePointEnable.length() && i < 7; i++) {
                result.add(timePointEnable.charAt(i) == '1');
            }
        }
        return result;
    }
}
