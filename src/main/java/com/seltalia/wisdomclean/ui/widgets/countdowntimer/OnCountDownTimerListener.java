/*
 * Called on the main thread: onTick with a positive remainder, then onFinish once at the end.
 */
package com.seltalia.wisdomclean.ui.widgets.countdowntimer;

/** Told of each tick and of the end of a CountDownTimerSupport. */
public interface OnCountDownTimerListener {
    void onTick(long millisUntilFinished);

    void onFinish();
}
