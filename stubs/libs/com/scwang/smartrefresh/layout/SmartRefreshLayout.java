// A small stand-in for SmartRefreshLayout 1.x (com.scwang.smartrefresh.layout), which is not served here:
// a container whose content, pulled down from its top (or autoRefresh()), starts a refresh that the
// listener ends with finishRefresh.
package com.scwang.smartrefresh.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

public class SmartRefreshLayout extends FrameLayout implements RefreshLayout {

    private OnRefreshListener refreshListener;
    private boolean refreshing;
    private float downY;

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public RefreshLayout setOnRefreshListener(OnRefreshListener listener) {
        refreshListener = listener;
        return this;
    }

    @Override
    public RefreshLayout finishRefresh(boolean success) {
        refreshing = false;
        return this;
    }

    @Override
    public boolean autoRefresh() {
        if (refreshing) return false;
        refreshing = true;
        // The listener runs at once inside autoRefresh, with no header or pull animation; the
        // library shows its header and calls onRefresh only after its opening animation.
        if (refreshListener != null) refreshListener.onRefresh(this);
        return true;
    }

    @Override
    public boolean isRefreshing() {
        return refreshing;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) downY = ev.getY();
        boolean atTop = getChildCount() == 0 || !getChildAt(0).canScrollVertically(-1);
        return ev.getActionMasked() == MotionEvent.ACTION_MOVE && atTop && ev.getY() - downY > pullDistance();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_UP && ev.getY() - downY > pullDistance()) autoRefresh();
        return true;
    }

    private float pullDistance() {
        return 60 * getResources().getDisplayMetrics().density;
    }
}
