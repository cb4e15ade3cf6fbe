package com.bridaren.mood.task.date;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Reads a tweet's created_at, e.g. "Wed Aug 27 13:08:45 +0000 2008", as epoch milliseconds; -1
 * when it cannot be read.
 */
public class TwitterDateParser {

    public static long parse(String createdAt) {
        if (createdAt == null) {
            return -1;
        }
        try {
            return new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US).parse(createdAt).getTime();
        } catch (ParseException e) {
            return -1;
        }
    }
}
