/*
 * Formats a byte count as "number unit" with at most two decimals and a dot as the decimal mark in
 * every locale.
 */
package com.seltalia.wisdomclean.utils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class FileSizeUtils {
    private static final String[] UNITS = {"KB", "MB", "GB", "TB"};

    /** "number unit", e.g. "512 B", "1.5 KB", "12.25 MB". */
    public static String formatFileSize(long size) {
        if (size < 1024) return size + " B";
        double value = size;
        int unit = -1;
        // The unit starts at -1 so the first division lands on KB: 1536 gives 1.5 KB. The loop
        // stops at TB.
        while (value >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        return new DecimalFormat("0.##", DecimalFormatSymbols.getInstance(Locale.US)).format(value) + " " + UNITS[unit];
    }
}
