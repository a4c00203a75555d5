/*
 * Immutable year, month and day triple; the constructor does no range check, so a value such as
 * month 13 is kept exactly as given.
 */
package com.pelratec.earphone.model.entity;

/**
 * A date in the Gregorian calendar; month is 1-based.
 */
public class GregorianDate {
    private final int year;
    private final int month;
    private final int day;

    public GregorianDate(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }

    public int getYear() {
        return year;
    }

    public int getMonth() {
        return month;
    }

    public int getDay() {
        return day;
    }
}
