/*
 * This project's small replacement for the API of com.haibin.calendarview (CalendarView 3.x),
 * written from the app's call sites: one day, with an optional mark (scheme) to show on it.
 */
package com.haibin.calendarview;

import java.util.GregorianCalendar;

public class Calendar {

    private int year;
    private int month;
    private int day;
    int schemeColor;
    String scheme;

    public Calendar() {
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    /** 1 to 12. */
    public int getMonth() {
        return month;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public int getDay() {
        return day;
    }

    public void setDay(int day) {
        this.day = day;
    }

    /** Day of the week: 0 = Sunday, 1 = Monday ... 6 = Saturday. */
    public int getWeek() {
        return new GregorianCalendar(year, month - 1, day).get(java.util.Calendar.DAY_OF_WEEK) - 1;
    }

    public void setSchemeColor(int schemeColor) {
        this.schemeColor = schemeColor;
    }

    /** The short text shown under the day number. */
    public void setScheme(String scheme) {
        this.scheme = scheme;
    }

    /** The yyyyMMdd key that CalendarView.setSchemeDate matches days on. */
    @Override
    public String toString() {
        return year + (month < 10 ? "0" : "") + month + (day < 10 ? "0" : "") + day;
    }
}
