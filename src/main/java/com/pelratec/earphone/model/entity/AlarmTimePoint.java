/*
 * Groups a title, description, time string and enabled flag into one object whose public fields
 * callers read and change directly.
 */
package com.pelratec.earphone.model.entity;

public class AlarmTimePoint {
    public String title;
    public String desc;
    public String time;
    public boolean isEnable;

    public AlarmTimePoint(String title, String desc, String time, boolean isEnable) {
        this.title = title;
        this.desc = desc;
        this.time = time;
        this.isEnable = isEnable;
    }
}
