/*
 * Formats a time span in milliseconds as short English text at falling precision. Spans of a day
 * or more show days and hours; spans of an hour or more show hours and minutes; shorter ones show
 * minutes and seconds. The Date overload only turns two instants into an absolute difference for
 * the long version.
 */
package com.beldalio.util;

import java.util.Date;

public class TimeHelper {

    public static long SECOND = 1000L;
    public static long MINUTE = SECOND * 60L;
    public static long HOUR = MINUTE * 60L;
    public static long DAY = HOUR * 24L;

    /**
     * Subtracts the smaller time from the larger, so argument order does not matter.
     */
    public static String parseDuration(Date date1, Date date2) {
        long date1millis = date1.getTime();
        long date2millis = date2.getTime();
        return parseDuration(date1millis > date2millis ? date1millis - date2millis : date2millis - date1millis);
    }

    /**
     * Worked example: 90061000 ms is 1 day, 1 hour, 1 min, 1 s and gives "1 day, 1 hour"; 3725000
     * ms gives "1 hour, 2 mins". Zero, anything under one second, or a negative value gives "".
     */
    public static String parseDuration(long duration) {
        StringBuffer retVal = new StringBuffer();
        long elapsed = duration;
        long token;
        boolean has_days = false;
        boolean has_hours = false;
        boolean needs_comma = false;
        token = elapsed / DAY;
        if (token > 0L) {
            retVal.append(token).append(token > 1L ? " days" : " day");
            has_days = true;
            needs_comma = has_days;
            elapsed = elapsed % DAY;
        }
        token = elapsed / HOUR;
        if (token > 0L) {
            retVal.append(needs_comma ? ", " : "").append(token).append(token > 1L ? " hrs" : " hour");
            has_hours = true;
            needs_comma = has_hours;
            elapsed = elapsed % HOUR;
        }
        // Stops even when the hour count was zero, so 2 days 30 min gives just "2 days".
        if (has_days) {
            return retVal.toString();
        }
        token = elapsed / MINUTE;
        if (token > 0L) {
            retVal.append(needs_comma ? ", " : "").append(token).append(token > 1L ? " mins" : " min");
            needs_comma = true;
            elapsed = elapsed % MINUTE;
        }
        // Seconds are shown only when there were no whole hours, for example "5 mins, 3 seconds".
        if (has_hours) {
            return retVal.toString();
        }
        token = elapsed / SECOND;
        if (token > 0L) {
            retVal.append(needs_comma ? ", " : "").append(token).append(token > 1L ? " seconds" : " second");
        }
        return retVal.toString();
    }
}
