/*
 * Formats a Date as 24-hour "HH:mm:ss" or as "yyyy-MM-dd" text, in the default Calendar time zone,
 * adding a leading zero to each field below 10.
 */
package com.aa.foundation.lib.base.txt;

import java.util.Calendar;
import java.util.Date;

public class DateFormat {

    public static String toTime(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);

        return (hour < 10 ? "0" : "") + hour + ":" + (minute < 10 ? "0" : "") + minute + ":" + (second < 10 ? "0" : "") + second;
    }

    public static String toDate(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int year = calendar.get(Calendar.YEAR);
        // Calendar months count from zero, so January yields 0 and becomes "01" here. The year
        // gets a zero only below 10, so year 5 prints as "05".
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        return (year < 10 ? "0" : "") + year + "-" + (month < 10 ? "0" : "") + month + "-" + (day < 10 ? "0" : "") + day;
    }
}
