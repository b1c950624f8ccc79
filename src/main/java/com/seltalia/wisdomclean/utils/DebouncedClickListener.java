/*
 * Wraps another click listener with a time gate kept per instance. It measures uptime, so changes
 * to the wall clock don't shift it.
 */
package com.seltalia.wisdomclean.utils;

import android.os.SystemClock;
import android.view.View;

/**
 * Passes a click on only if the previous one it passed was at least 500 ms ago.
 */
public class DebouncedClickListener implements View.OnClickListener {

    private static final long INTERVAL = 500;
    private final View.OnClickListener listener;
    private long lastClick;

    public DebouncedClickListener(View.OnClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        long now = SystemClock.uptimeMillis();
        // lastClick of 0 means no click has passed yet. Dropped clicks don't move the window: with
        // clicks at 1000, 1300 and 1600 ms, the first and third pass.
        if (lastClick != 0 && now - lastClick < INTERVAL) return;
        lastClick = now;
        listener.onClick(v);
    }
}
