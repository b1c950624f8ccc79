/*
 * Builds a new SimpleDateFormat on each call, using the default locale and time zone; an invalid
 * pattern throws IllegalArgumentException.
 */
package com.seltalia.wisdomclean.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Formats a time in milliseconds. */
public class TimeFormatUtils {

    public static String getDefaultPattern() {
        return "yyyy-MM-dd HH:mm:ss";
    }

    public static String formatTime(long time, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(time));
    }
}
