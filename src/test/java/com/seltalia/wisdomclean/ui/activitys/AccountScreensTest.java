/*
 * Drives the membership, refund, SMS login and renewal-agreement screens against the shared
 * BackendServer from Session, checking both what each screen shows and what the server recorded.
 * Tests sign in first, as a plain user or a member, except the one that stops the server to reach
 * the failure path. Screens get their answers asynchronously, so each check waits with
 * Session.await instead of reading at once.
 */
package com.seltalia.wisdomclean.ui.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.seltalia.wisdomclean.R;
import com.seltalia.wisdomclean.manager.VipManager;
import com.seltalia.wisdomclean.mvp.model.OrderRecordBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import server.BackendServer;
import testutil.Session;

@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Products load; paying for one asks for pay params, checks the order, and it stays unpaid. */
    @Test
    public void vipPurchaseStaysUnpaid() {
        Session.signIn();
        VipActivity activity = Robolectric.buildActivity(VipActivity.class).setup().get();
        LinearLayout products = activity.findViewById(R.id.ll_vip_products);
        // Three product views in the list mean the product request has been answered.
        Session.await(() -> products.getChildCount() == 3);
        assertEquals("未开通会员", text(activity, R.id.tv_vip_status));
        // Picks the first product and pays; the order query leaves it unpaid, as the toast and
        // isVip show.
        products.getChildAt(0).performClick();
        activity.findViewById(R.id.tv_vip_pay).performClick();
        Session.await(() -> "支付未完成".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(Session.server().paths().contains("api/vip/queryVipOrder"));
        assertTrue(text(activity, R.id.tv_vip_order).startsWith("订单编号:T"));
        assertFalse(VipManager.getInstance().isVip());
    }

    @Test
    public void vipScreenShowsMembership() {
        Session.signInAsMember();
        VipActivity activity = Robolectric.buildActivity(VipActivity.class).setup().get();
        Session.await(() -> ((LinearLayout) activity.findViewById(R.id.ll_vip_products)).getChildCount() == 3);
        assertEquals("会员已开通", text(activity, R.id.tv_vip_status));
    }

    /** With the backend gone, the membership screen shows the failure and no loading. */
    @Test
    public void vipScreenShowsUnreachableBackend() {
        Session.server().stop();
        VipActivity activity = Robolectric.buildActivity(VipActivity.class).setup().get();
        Session.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("127.0.0.1"));
        assertEquals(View.GONE, activity.findViewById(R.id.pb_vip_loading).getVisibility());
    }

    @Test
    public void refundRequestShowsAnswer() {
        Session.signIn();
        Backcash2Activity activity = Robolectric.buildActivity(Backcash2Activity.class).setup().get();
        ((EditText) activity.findViewById(R.id.et_backcash_reason)).setText("误购");
        ((EditText) activity.findViewById(R.id.et_backcash_mobile)).setText("13800000000");
        activity.findViewById(R.id.tv_backcash_submit).performClick();
        // An empty result label means no answer has arrived yet.
        Session.await(() -> !text(activity, R.id.tv_backcash_result).isEmpty());
        assertEquals("退款申请已提交，我们将在1-3个工作日内处理", text(activity, R.id.tv_backcash_result));
        // The server keeps each refund request as a map; the reason typed above is what it
        // received.
        assertEquals("误购", Session.server().refunds().get(0).get("reason"));
    }

    @Test
    public void smsLoginRejectsWrongCodeThenLogsIn() {
        Session.signIn();
        BackendServer server = Session.server();
        MobileLoginActivity activity = Robolectric.buildActivity(MobileLoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.et_login_mobile)).setText("13800000000");
        activity.findViewById(R.id.tv_login_send).performClick();
        Session.await(() -> server.lastSmsCode("13800000000") != null);
        // The server keeps the last code it sent per number, so the test reads the real code and
        // then types one guaranteed to differ: 111111 if the real code is 000000, otherwise
        // 000000.
        String code = server.lastSmsCode("13800000000");
        ((EditText) activity.findViewById(R.id.et_login_code)).setText(code.equals("000000") ? "111111" : "000000");
        activity.findViewById(R.id.tv_login_submit).performClick();
        Session.await(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        // A rejected code leaves the screen open; the correct one then finishes it and stores the
        // phone number.
        assertFalse(activity.isFinishing());

        ((EditText) activity.findViewById(R.id.et_login_code)).setText(code);
        activity.findViewById(R.id.tv_login_submit).performClick();
        Session.await(activity::isFinishing);
        assertEquals("13800000000", VipManager.getInstance().getPhone());
    }

    @Test
    public void manageOrderShowsAgreementAndCancelsIt() {
        Session.signInAsMember();
        // The token is read before the cancel so the server can be asked about this member's
        // agreement afterwards.
        String token = VipManager.getInstance().getToken();
        Map<String, Object> signed = Map.of("title", "连续包月会员", "amount", "19.9");
        // The agreement is made by a Gson round trip from a map, so only title and amount are set
        // on the DTO.
        Intent intent = new Intent().putExtra("agreement",
                new Gson().fromJson(new Gson().toJson(signed), OrderRecordBean.AgreementDTO.class));
        ManageOrderActivity activity = Robolectric.buildActivity(ManageOrderActivity.class, intent).setup().get();
        assertEquals("连续包月会员", text(activity, R.id.tv_manage_title));
        assertEquals("续费金额:￥19.9", text(activity, R.id.tv_manage_amount));
        activity.findViewById(R.id.tv_manage_cancel).performClick();
        Session.await(activity::isFinishing);
        assertEquals("已取消自动续费", ShadowToast.getTextOfLatestToast());
        assertFalse(Session.server().hasAgreement(token));
    }
}
