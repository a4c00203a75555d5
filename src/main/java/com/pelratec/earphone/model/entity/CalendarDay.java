/*
 * Describes one cell of a month grid that pairs a Hijri day number with a Gregorian day, month and
 * year, plus flags for current-month, today and special-day status. All fields are set once in the
 * constructor and exposed only through getters, so an instance never changes.
 */
package com.pelratec.earphone.model.entity;

public class CalendarDay {
    /**
     * Only the Hijri day is kept; no Hijri month or year is stored.
     */
    private int hijriDay;
    private int gregorianDay;
    private int gregorianMonth;
    private int gregorianYear;
    private boolean isCurrentMonth;
    private boolean isTodayHijri;
    private boolean isTodayGregorian;
    private boolean isSpecialDay; // 重要日期
    private String specialDayName;
    private boolean hasEvent; // 其他事件

    public CalendarDay(int hijriDay, int gregorianDay, int gregorianMonth,
                      int gregorianYear, boolean isCurrentMonth,
                      boolean isTodayHijri, boolean isTodayGregorian,
                      boolean isSpecialDay, String specialDayName) {
        this.hijriDay = hijriDay;
        this.gregorianDay = gregorianDay;
        this.gregorianMonth = gregorianMonth;
        this.gregorianYear = gregorianYear;
        this.isCurrentMonth = isCurrentMonth;
        this.isTodayHijri = isTodayHijri;
        this.isTodayGregorian = isTodayGregorian;
        this.isSpecialDay = isSpecialDay;
        this.specialDayName = specialDayName;
        // Nothing else assigns hasEvent, so hasEvent() always equals isSpecialDay().
        this.hasEvent = isSpecialDay; // 默认情况下特殊日期也有事件
    }

    public int getHijriDay() {
        return hijriDay;
    }

    public int getGregorianDay() {
        return gregorianDay;
    }

    public int getGregorianMonth() {
        return gregorianMonth;
    }

    public int getGregorianYear() {
        return gregorianYear;
    }

    public boolean isCurrentMonth() {
        return isCurrentMonth;
    }

    public boolean isTodayHijri() {
        return isTodayHijri;
    }

    public boolean isTodayGregorian() {
        return isTodayGregorian;
    }

    public boolean isSpecialDay() {
        return isSpecialDay;
    }

    public String getSpecialDayName() {
        return specialDayName;
    }

    public boolean hasEvent() {
        return hasEvent;
    }

    public String getGregorianDateDisplay() {
        // Day number only, without padding: day 5 gives "5日".
        return gregorianDay + "日";
    }

    public String getFullGregorianDate() {
        // No zero padding, so month 3 day 5 appear as "3月5日". String.format uses the default
        // locale, whose digits are used for %d.
        return String.format("%d年%d月%d日", gregorianYear, gregorianMonth, gregorianDay);
    }
}
