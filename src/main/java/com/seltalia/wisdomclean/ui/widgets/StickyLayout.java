/*
 * Folds the first child away by changing its height through its layout params as the user drags
 * vertically. onInterceptTouchEvent uses each move's direction and the header's current height to
 * decide whether to take the gesture from the children. onTouchEvent then resizes the header by
 * the drag distance. lastY is shared by both methods, and the full header height is read once and
 * kept as the upper bound.
 */
package com.seltalia.wisdomclean.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * A vertical layout whose first child is a header that folds away when the content is dragged up,
 * and opens again on a downward drag once the listener gives up the touch (its list is at the top).
 */
public class StickyLayout extends LinearLayout {

    public interface OnGiveUpTouchEventListener {
        boolean giveUpTouchEvent(MotionEvent event);
    }

    private OnGiveUpTouchEventListener giveUpListener;
    private final int touchSlop;
    private int headerHeight = -1;
    private float lastY;

    public StickyLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnGiveUpTouchEventListener(OnGiveUpTouchEventListener listener) {
        giveUpListener = listener;
    }

    private View header() {
        View header = getChildAt(0);
        // The height is read on the first touch and then cached; -1 means it hasn't been read yet.
        if (header != null && headerHeight < 0) headerHeight = header.getHeight();
        return header;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        View header = header();
        if (header == null || headerHeight <= 0) return false;
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastY = ev.getY();
                return false;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - lastY;
                if (Math.abs(dy) <= touchSlop) return false;
                // A negative params height (match or wrap, never set by this class) means the
                // header is fully open.
                int shown = header.getLayoutParams().height < 0 ? headerHeight : header.getLayoutParams().height;
                if (dy < 0 && shown > 0) return true;
                // A downward drag is taken only if the header is partly folded and the listener
                // gives up the touch. lastY still holds the down position, so onTouchEvent's first
                // move applies the whole drag.
                return dy > 0 && shown < headerHeight && giveUpListener != null && giveUpListener.giveUpTouchEvent(ev);
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        View header = header();
        if (header == null) return false;
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            ViewGroup.LayoutParams lp = header.getLayoutParams();
            int shown = lp.height < 0 ? headerHeight : lp.height;
            // The new height is clamped to 0..headerHeight: a full 300 dragged up 40 gives 260.
            lp.height = (int) Math.max(0, Math.min(headerHeight, shown + event.getY() - lastY));
            header.setLayoutParams(lp);
        }
        lastY = event.getY();
        return true;
    }
}
