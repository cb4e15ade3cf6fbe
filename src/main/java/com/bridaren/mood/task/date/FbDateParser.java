package com.bridaren.mood.task.date;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the Graph API's created_time, e.g. "2017-03-01T10:00:00+0000"; null when it is not one.
 */
public class FbDateParser {

    public static Date parse(String date) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).parse(date);
        } catch (ParseException e) {
            return null;
        }
    }
}
