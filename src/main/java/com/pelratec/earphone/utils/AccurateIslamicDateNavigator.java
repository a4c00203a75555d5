/*
 * Builds Islamic-calendar dates from the current system time with ICU's IslamicCalendar, then
 * shifts or formats them. getCurrentIslamicDate makes a fresh calendar on each call, and the int
 * overloads add the given day count to it. The calendar overloads clone their argument before
 * moving it by one day, so the caller's object is left as it was. printDateDetails and
 * toSimpleDateString read the year, the 0-based month and the day, adding one to the month before
 * output.
 */
package com.pelratec.earphone.utils;

import android.icu.util.IslamicCalendar;
import android.icu.util.ULocale;

import java.util.Date;

/**
 * 精确回历日历组件
 * 基于 android.icu.util.IslamicCalendar，支持前/后一天计算
 */
public class AccurateIslamicDateNavigator {

    /**
     * 获取当前回历日期（从当前系统时间计算）
     * @return 当前回历日期的 IslamicCalendar 对象
     */
    public static IslamicCalendar getCurrentIslamicDate() {
        // 使用阿拉伯语区域作为默认区域
        ULocale arabicLocale = new ULocale("ar");
        // The calendar takes the device's default time zone, so the day it shows depends on that
        // zone.
        IslamicCalendar islamicCalendar = new IslamicCalendar(arabicLocale);
        islamicCalendar.setTime(new Date()); // 使用当前系统时间
        return islamicCalendar;
    }

    /**
     * 获取相对当前日期偏移后的日期
     * @param days 偏移天数（直接加到当前日期上）
     * @return 偏移后的日期
     */
    public static IslamicCalendar getPreviousIslamicDate(int days) {
        IslamicCalendar currentDate = getCurrentIslamicDate();
        // Both int overloads add days as given, so a negative value moves earlier and a positive
        // one later; -1 gives the day before today.
        currentDate.add(IslamicCalendar.DAY_OF_MONTH, days); // 加上指定天数
        return currentDate;
    }

    /**
     * 获取后一天
     * @param days 向后推多少天（正数）
     * @return 指定天数之后的日期
     */
    public static IslamicCalendar getNextIslamicDate(int days) {
        IslamicCalendar currentDate = getCurrentIslamicDate();
        currentDate.add(IslamicCalendar.DAY_OF_MONTH, days); // 加上指定天数
        return currentDate;
    }

    /**
     * 获取指定日期的前一天
     * @param referenceDate 参考日期
     * @return 前一天
     */
    public static IslamicCalendar getPreviousIslamicDate(IslamicCalendar referenceDate) {
        // 创建副本，避免修改原对象
        IslamicCalendar resultDate = (IslamicCalendar) referenceDate.clone();
        resultDate.add(IslamicCalendar.DAY_OF_MONTH, -1); // 前一天
        return resultDate;
    }

    /**
     * 获取指定日期的后一天
     * @param referenceDate 参考日期
     * @return 后一天
     */
    public static IslamicCalendar getNextIslamicDate(IslamicCalendar referenceDate) {
        // 创建副本，避免修改原对象
        IslamicCalendar resultDate = (IslamicCalendar) referenceDate.clone();
        resultDate.add(IslamicCalendar.DAY_OF_MONTH, 1); // 后一天
        return resultDate;
    }

    /**
     * 打印日期详细信息
     * @param islamicDate 回历日期
     * @param label 显示标签
     */
    public static void printDateDetails(IslamicCalendar islamicDate, String label) {
        int year = islamicDate.get(IslamicCalendar.YEAR);
        int month = islamicDate.get(IslamicCalendar.MONTH) + 1; // IslamicCalendar的月份从0开始
        int day = islamicDate.get(IslamicCalendar.DAY_OF_MONTH);

        // Passes the 1-based month, which is the 1 to 12 range getIslamicMonthName checks.
        System.out.printf("%s: %d年%d月%d日 (%s)%n",
                label, year, month, day, getIslamicMonthName(month));
    }

    /**
     * 获取回历月份中文名称
     * @param month 回历月份（1-12）
     * @return 中文名称
     */
    public static String getIslamicMonthName(int month) {
        String[] monthNames = {
                "穆哈兰姆月", "萨法尔月", "拉比一世月", "拉比二世月",
                "朱马达一世月", "朱马达二世月", "拉贾布月", "沙班月",
                "赖买丹月", "闪瓦鲁月", "都尔喀尔得月", "都尔黑哲月"
        };

        // Values outside 1 to 12, such as 0 or 13, get the fallback name instead of throwing.
        if (month >= 1 && month <= 12) {
            return monthNames[month - 1];
        }
        return "未知月份";
    }

    /**
     * 获取简洁的日期字符串（DD/MM/YYYY）
     * @param islamicDate 回历日期
     * @return 简洁日期字符串
     */
    public static String toSimpleDateString(IslamicCalendar islamicDate) {
        int year = islamicDate.get(IslamicCalendar.YEAR);
        int month = islamicDate.get(IslamicCalendar.MONTH) + 1;
        int day = islamicDate.get(IslamicCalendar.DAY_OF_MONTH);

        // Day and month are padded to two digits but the year is not, so day 5 of month 9 begins
        // as 05/09/.
        return String.format("%02d/%02d/%d", day, month, year);
    }
}
