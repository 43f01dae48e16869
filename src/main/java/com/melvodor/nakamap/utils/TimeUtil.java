package com.melvodor.nakamap.utils;

import android.content.Context;
import android.text.format.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Times as the screens show them. Times are milliseconds since the epoch.
 */
public class TimeUtil {

    public static long getTodayZeroOClock() {
        return getSpecifiedTimeCalendar(0, 0, 0).getTimeInMillis();
    }

    /**
     * Today at the given time.
     */
    public static Calendar getSpecifiedTimeCalendar(int hour, int minute, int second) {
        final Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    /**
     * Today as yyyyMMdd, to tell whether something was fetched today.
     */
    public static String getTodayStr() {
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
    }

    public static String getYearMonthDate(long time) {
        return new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault()).format(new Date(time));
    }

    /**
     * How long ago, such as "5 minutes ago".
     */
    public static String getTimeSpan(Context context, long time) {
        return DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString();
    }

    /**
     * The date and time, such as "March 5, 2020, 9:05".
     */
    public static String getLongTimeSpan(Context context, long time) {
        return DateUtils.formatDateTime(context, time, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME);
    }

    public static String getTimeHmm(int hour, int minute) {
        return String.format(Locale.US, "%d:%02d", hour, minute);
    }

    /**
     * A time of day such as "09:05" or "9:05:00" as H:mm; anything else comes back as it is.
     */
    public static String getTimeHmm(String time) {
        if (time == null) {
            return null;
        }
        final String[] parts = time.split(":");
        try {
            return parts.length >= 2 ? getTimeHmm(Integer.parseInt(parts[0]), Integer.parseInt(parts[1])) : time;
        } catch (NumberFormatException e) {
            return time;
        }
    }
}
