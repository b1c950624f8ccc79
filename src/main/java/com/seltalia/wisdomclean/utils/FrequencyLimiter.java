/*
 * One shared last-tap time and view id serve all callers, so a tap counts as fast only against the
 * tap just before it.
 */
package com.seltalia.wisdomclean.utils;

import android.os.SystemClock;

/**
 * Drops a repeated tap on the same view within a second, and tells whether a stored time lies
 * more than some days back.
 */
public class FrequencyLimiter {

    private static final long MIN_CLICK_INTERVAL = 1000;
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;
    private static long lastClickTime;
    private static Integer lastId;

    public static synchronized boolean isFastClick(Integer id) {
        long now = SystemClock.elapsedRealtime();
        // Zero means no earlier tap, and null ids match each other. A repeat on the same id 600 ms
        // later returns true without moving the stored time.
        if (lastClickTime > 0 && java.util.Objects.equals(lastId, id) && now - lastClickTime < MIN_CLICK_INTERVAL) {
            return true;
        }
        lastClickTime = now;
        lastId = id;
        return false;
    }

    public static boolean isOverDays(long time, int days) {
        return System.currentTimeMillis() - time > days * DAY_MILLIS;
    }
}
