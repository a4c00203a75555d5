/*
 * Converts between today's date, Hijri dates and Gregorian dates for a month grid. A caller can
 * get the current date in both calendars, the weekday column and length of a Hijri month, the
 * Gregorian date of each cell, and any festival name for a cell. Every Hijri lookup goes through
 * HijrahDate.of, which throws DateTimeException for a year, month or day outside the chronology's
 * range, so callers must keep to valid dates.
 */
package com.pelratec.earphone.utils;

import com.pelratec.earphone.model.entity.GregorianDate;
import com.pelratec.earphone.model.entity.HijriDate;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.chrono.HijrahDate;
import java.time.temporal.ChronoField;

/**
 * Hijri calendar of the worship screen, on the JDK's HijrahChronology (Umm al-Qura, AH 1300-1600).
 * Months are 1-based in both calendars.
 */
public class MuslimCalendarUtils {

    public static HijriDate getCurrentHijriDate() {
        HijrahDate today = HijrahDate.now();
        return new HijriDate(today.get(ChronoField.YEAR), today.get(ChronoField.MONTH_OF_YEAR),
                today.get(ChronoField.DAY_OF_MONTH));
    }

    public static GregorianDate getCurrentGregorianDate() {
        return toGregorian(LocalDate.now());
    }

    /** Weekday of the month's first day, Sunday = 1 … Saturday = 7 (blank cells before it). */
    public static int getFirstDayOfWeek(int year, int month) {
        // DayOfWeek numbers Monday 1 to Sunday 7, and the modulo moves Sunday to the front: Sunday
        // gives 7 % 7 + 1 = 1, Monday gives 2, and Saturday gives 6 % 7 + 1 = 7.
        return DayOfWeek.from(HijrahDate.of(year, month, 1)).getValue() % 7 + 1;
    }

    public static int getDaysInHijriMonth(int year, int month) {
        // An Umm al-Qura month has 29 or 30 days, so the grid length comes from the chronology and
        // is not fixed.
        return HijrahDate.of(year, month, 1).lengthOfMonth();
    }

    public static GregorianDate getGregorianDateFromHijri(int year, int month, int day) {
        return toGregorian(LocalDate.from(HijrahDate.of(year, month, day)));
    }

    public static boolean isSpecialDay(int month, int day) {
        return getSpecialDayName(month, day) != null;
    }

    /** Name of the festival on that Hijri month and day, or null; names match CalendarAdapter's texts. */
    public static String getSpecialDayName(int month, int day) {
        // Month and day are packed into one key, month × 100 + day, so month 9 day 1 becomes 901;
        // days never reach 100, so two dates cannot share a key.
        switch (month * 100 + day) {
            case 101: return "伊斯兰新年";
            case 110: return "阿舒拉日";
            case 312: return "圣纪节";
            case 727: return "登霄节";
            case 815: return "白拉特夜";
            case 901: return "斋月开始";
            case 927: return "盖德尔夜";
            case 1001: return "开斋节";
            case 1210: return "古尔邦节";
            default: return null;
        }
    }

    public static boolean isTodayGregorian(int year, int month, int day) {
        LocalDate today = LocalDate.now();
        return today.getYear() == year && today.getMonthValue() == month && today.getDayOfMonth() == day;
    }

    public static String getMonthName(int month) {
        return AccurateIslamicDateNavigator.getIslamicMonthName(month);
    }

    private static GregorianDate toGregorian(LocalDate date) {
        return new GregorianDate(date.getYear(), date.getMonthValue(), date.getDayOfMonth());
    }
}
