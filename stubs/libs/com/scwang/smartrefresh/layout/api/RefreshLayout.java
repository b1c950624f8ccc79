// A small stand-in for SmartRefreshLayout 1.x (com.scwang.smartrefresh.layout), which is not served here:
// the refresh layout's interface, with only the members the app and its tests use.
package com.scwang.smartrefresh.layout.api;

import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

public interface RefreshLayout {
    RefreshLayout setOnRefreshListener(OnRefreshListener listener);

    RefreshLayout finishRefresh(boolean success);

    boolean autoRefresh();

    boolean isRefreshing();
}
