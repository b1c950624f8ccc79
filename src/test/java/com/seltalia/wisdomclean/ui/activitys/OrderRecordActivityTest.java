/*
 * Robolectric tests drive the order-record screen against the backend that Session supplies. Each
 * test signs in, or stops the server, before building the activity. It then waits through
 * Session.await for the asynchronous order load to settle before checking the list rows, the
 * pull-to-refresh re-fetch, the clipboard copy of an order number and the hand-off to renewal
 * management. The backend and the VipManager singleton are shared through Session, so each test
 * sets up its own session state first.
 */
package com.seltalia.wisdomclean.ui.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.seltalia.wisdomclean.R;
import com.seltalia.wisdomclean.manager.VipManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;


import java.util.Collections;

import server.BackendServer;
import testutil.Session;

@RunWith(RobolectricTestRunner.class)
public class OrderRecordActivityTest {

    /** No orders: the empty row, no renewal entry; pulling refreshes and shows an agreement signed since. */
    @Test
    public void emptyListAndPullToRefresh() {
        Session.signIn();
        BackendServer server = Session.server();
        OrderRecordActivity a = Robolectric.buildActivity(OrderRecordActivity.class).setup().get();
        View renew = a.findViewById(R.id.tv_right);
        // Waiting until the renewal entry is hidden lets the first asynchronous load finish before
        // the adapter is read below.
        Session.await(() -> renew.getVisibility() == View.GONE);
        RecyclerView list = a.findViewById(R.id.recy_drawcash);
        // With no orders the adapter still holds one row, of view type 0; the member test instead
        // waits for type 1 at the same position.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(0, list.getAdapter().getItemViewType(0));

        // The membership is granted only after the first load, so only a second fetch can make the
        // renewal entry visible.
        server.makeMember(VipManager.getInstance().getToken(), false);
        SmartRefreshLayout refresh = a.findViewById(R.id.srl_drawcash);
        // Both checks run at once, before the refresh's load completes, so they show that the pull
        // really started a refresh.
        assertTrue(refresh.autoRefresh());
        assertTrue(refresh.isRefreshing());
        Session.await(() -> !refresh.isRefreshing());
        // Two getOrderList requests, one from setup and one from the pull, show that the refresh
        // went back to the backend.
        assertEquals(2, Collections.frequency(server.paths(), "api/vip/getOrderList"));
        assertEquals(View.VISIBLE, renew.getVisibility());
    }

    /** Without an answer (backend down) no agreement is known: renewal management toasts. */
    @Test
    public void renewalWithoutAgreementToasts() {
        // With the server stopped the order request fails, so no agreement is ever known; no
        // sign-in happens in this test.
        Session.server().stop();
        OrderRecordActivity a = Robolectric.buildActivity(OrderRecordActivity.class).setup().get();
        SmartRefreshLayout refresh = a.findViewById(R.id.srl_drawcash);
        refresh.autoRefresh();
        Session.await(() -> !refresh.isRefreshing());
        // With no agreement, clicking the renewal entry shows the toast and starts nothing.
        a.findViewById(R.id.tv_right).performClick();
        assertEquals("暂未开通自动续费", ShadowToast.getTextOfLatestToast());
    }

    /** A member's order shows; its number copies to the clipboard; renewal management opens with the agreement. */
    @Test
    public void memberOrderCopiesAndManagesRenewal() {
        Session.signInAsMember();
        OrderRecordActivity a = Robolectric.buildActivity(OrderRecordActivity.class).setup().get();
        RecyclerView list = a.findViewById(R.id.recy_drawcash);
        Session.await(() -> list.getAdapter().getItemViewType(0) == 1);
        // Measuring and laying out the list at 480 by 800 binds its first holder, so
        // findViewHolderForAdapterPosition can return the row.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("连续包月会员", ((TextView) row.findViewById(R.id.tv_orderrecord_name)).getText().toString());
        String no = ((TextView) row.findViewById(R.id.tv_orderrecord_no)).getText().toString();
        assertTrue(no.startsWith("订单编号:T"));

        row.findViewById(R.id.tv_orderrecord_copy).performClick();
        assertEquals("订单号已复制到剪切板!", ShadowToast.getTextOfLatestToast());
        ClipboardManager clipboard = a.getSystemService(ClipboardManager.class);
        // The clip holds the order number without its label: the displayed text minus the prefix's
        // length must equal the clipboard text.
        assertEquals(no.substring("订单编号:".length()), clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        assertEquals(View.VISIBLE, a.findViewById(R.id.tv_right).getVisibility());
        a.findViewById(R.id.tv_right).performClick();
        // getNextStartedActivity pops the intent the click started; it must target
        // ManageOrderActivity and carry the agreement, and the order screen stays open.
        Intent manage = shadowOf(a).getNextStartedActivity();
        assertEquals(ManageOrderActivity.class.getName(), manage.getComponent().getClassName());
        assertNotNull(manage.getSerializableExtra("agreement"));
        assertFalse(a.isFinishing());
    }
}
