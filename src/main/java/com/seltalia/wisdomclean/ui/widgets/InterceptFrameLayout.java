/*
 * Blocks touches to its children while the intercept flag is set. Interception takes each gesture
 * at the frame, and onTouchEvent then consumes it, so it goes no further. With the flag off, both
 * methods fall back to normal frame behaviour.
 */
package com.seltalia.wisdomclean.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/** A frame that, while told to intercept, keeps every touch from its children (e.g. during a scan). */
public class InterceptFrameLayout extends FrameLayout {
    private boolean intercept;

    public InterceptFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setIntercept(boolean intercept) {
        this.intercept = intercept;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return intercept || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return intercept || super.onTouchEvent(event);
    }
}
