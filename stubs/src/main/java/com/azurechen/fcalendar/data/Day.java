// Stand-in for the fcalendar library's com.azurechen.fcalendar.data.Day (a calendar widget library that no
// registry here serves), written from the app's calls: a day of the calendar, its month counted from 0
// as in java.util.Calendar.
package com.azurechen.fcalendar.data;

public class Day {

    private final int year;
    private final int month;
    private final int day;

    public Day(int year, int month, int day) {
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
