/*
 * Reads the system memory totals through ActivityManager and reports the used memory as a whole
 * percentage.
 */
package com.seltalia.wisdomclean.utils;

import android.app.ActivityManager;
import android.content.Context;

public class MemoryUtils {
    /** The share of the device's memory in use, in percent (0 when the system reports no total). */
    public static int getUsedMemoryPercent(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(info);
        if (info.totalMem <= 0) return 0;
        // Multiplies before dividing and truncates the result: 8 GB total with 2 GB available
        // gives 75.
        return (int) ((info.totalMem - info.availMem) * 100 / info.totalMem);
    }
}
