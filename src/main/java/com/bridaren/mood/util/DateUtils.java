package com.bridaren.mood.util;

import android.support.v4.util.Pair;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * Date and time texts in the default locale. The time_format preference is "0" for the locale's
 * own style, "1" for 12-hour and "2" for 24-hour times.
 */
public class DateUtils {

    public static String formatDate(Date date) {
        return DateFormat.getDateInstance(DateFormat.FULL, Locale.getDefault()).format(date);
    }

    public static String formatTimeStyled(Date date, String timeFormatPref) {
        return timeFormat(timeFormatPref).format(date);
    }

    /**
     * The time at the journal's own UTC offset, with the whole hours it differs from the device's
     * zone; null when the offsets are the same.
     */
    public static Pair<String, Integer> formatTimeWithOffset(Date date, int offsetMs, String timeFormatPref) {
        int deviceOffset = TimeZone.getDefault().getOffset(date.getTime());
        if (offsetMs == deviceOffset) {
            return null;
        }
        DateFormat format = timeFormat(timeFormatPref);
        format.setTimeZone(new SimpleTimeZone(offsetMs, "journal"));
        return new Pair<>(format.format(date), (offsetMs - deviceOffset) / 3600000);
    }

    private static DateFormat timeFormat(String timeFormatPref) {
        switch (timeFormatPref) {
            case "1":
                return new SimpleDateFormat("h:mm a", Locale.getDefault());
            case "2":
                return new SimpleDateFormat("HH:mm", Locale.getDefault());
            default:
                return DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());
        }
    }
}
