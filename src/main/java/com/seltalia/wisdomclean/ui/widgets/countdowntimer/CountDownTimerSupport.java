/*
 * Counts down on a main-thread Handler. start posts one Runnable, which subtracts interval,
 * reports the time left and reposts itself until nothing remains. stop and a new start both remove
 * the pending post, so only one chain runs at a time.
 */
package com.seltalia.wisdomclean.ui.widgets.countdowntimer;

import android.os.Handler;
import android.os.Looper;

/** A stoppable countdown on the main thread: ticks every interval, finishes after millisInFuture. */
public class CountDownTimerSupport {

    private final long millisInFuture;
    private final long interval;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private long millisUntilFinished;
    private OnCountDownTimerListener listener;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            millisUntilFinished -= interval;
            if (millisUntilFinished <= 0) {
                millisUntilFinished = 0;
                if (listener != null) listener.onFinish();
            } else {
                if (listener != null) listener.onTick(millisUntilFinished);
                // The last wait is cut to the time left. For 2500 ms at a 1000 ms interval, it
                // ticks 1500 and 500, then finishes 500 ms later.
                handler.postDelayed(this, Math.min(interval, millisUntilFinished));
            }
        }
    };

    public CountDownTimerSupport(long millisInFuture, long interval) {
        this.millisInFuture = millisInFuture;
        this.interval = interval;
    }

    public void setOnCountDownTimerListener(OnCountDownTimerListener listener) {
        this.listener = listener;
    }

    public void start() {
        handler.removeCallbacks(tick);
        // Restarting resets the full time, so a stopped countdown can't be resumed.
        millisUntilFinished = millisInFuture;
        handler.postDelayed(tick, Math.min(interval, millisUntilFinished));
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
