/*
 * Checks the profile tab of the main screen for a non-member and for a member. profile builds the
 * main screen and switches to the tab, tap reports which screen a click started, and Session.await
 * holds until the account details, loaded asynchronously, appear. The non-member test walks each
 * row's target, the agreement link's web extras, the feedback drawer and the coloured contact
 * text. The member test checks the expiry line and the hidden upsell, then expires the membership
 * and rebuilds the screen.
 */
package com.seltalia.wisdomclean.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.seltalia.wisdomclean.R;
import com.seltalia.wisdomclean.manager.VipManager;
import com.seltalia.wisdomclean.ui.activitys.Backcash2Activity;
import com.seltalia.wisdomclean.ui.activitys.MainActivity;
import com.seltalia.wisdomclean.ui.activitys.MainActivityTest;
import com.seltalia.wisdomclean.ui.activitys.OrderRecordActivity;
import com.seltalia.wisdomclean.ui.activitys.SettingsActivity;
import com.seltalia.wisdomclean.ui.activitys.VipActivity;
import com.seltalia.wisdomclean.ui.activitys.WebActivity;
import com.seltalia.wisdomclean.utils.FrequencyLimiter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import testutil.Session;
import config.WebUrls;

@RunWith(RobolectricTestRunner.class)
public class MyFragmentTest {

    @Before
    public void tapElsewhere() {
        FrequencyLimiter.isFastClick(0); // the limiter is static: start from a tap elsewhere
    }

    private MainActivity profile() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tv_tab_my).performClick();
        return main;
    }

    /**
     * Unlike the home-tab helper, this one expects an explicit component, so a started intent
     * without one would throw here; null means nothing was started.
     */
    private static String tap(MainActivity main, int id) {
        main.findViewById(id).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void rowsOpenTheirScreens() {
        Session.server();
        MainActivity main = profile();
        TextView status = main.findViewById(R.id.tv_my_status);
        // Waits for the account ID line, which appears only after the profile has loaded, before
        // reading the membership status.
        Session.await(() -> ((TextView) main.findViewById(R.id.tv_my_account)).getText().toString().startsWith("用户ID:"));
        assertEquals("开通会员 立享特权", status.getText().toString());
        assertEquals("立即开通", ((TextView) main.findViewById(R.id.tv_my_btn)).getText().toString());
        assertEquals(VipActivity.class.getName(), tap(main, R.id.ll_my_vip));
        assertEquals(VipActivity.class.getName(), tap(main, R.id.fl_my_vip));
        assertEquals(SettingsActivity.class.getName(), tap(main, R.id.iv_my_set));
        assertEquals(Backcash2Activity.class.getName(), tap(main, R.id.ll_backcash));
        assertEquals(OrderRecordActivity.class.getName(), tap(main, R.id.ll_record));
        main.findViewById(R.id.ll_vip_agree).performClick();
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        // The agreement link opens the web screen with the members title and address as the
        // web_title and web_url extras.
        assertEquals(main.getString(R.string.members_name), web.getStringExtra("web_title"));
        assertEquals(WebUrls.INSTANCE.membersUrl(), web.getStringExtra("web_url"));

        main.findViewById(R.id.ll_feedback).performClick();
        // Feedback opens the side drawer at the start edge; its state is checked only after the
        // screen has been settled.
        MainActivityTest.settle(main);
        assertTrue(((DrawerLayout) main.findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START));

        Spanned contact = (Spanned) ((TextView) main.findViewById(R.id.tv_contact)).getText();
        assertEquals("如有问题，请直接联系在线客服\n处理速度更快，无需联系支付宝", contact.toString());
        ForegroundColorSpan[] coloured = contact.getSpans(0, contact.length(), ForegroundColorSpan.class);
        // Two spans colour parts of the text. The first covers the online-service words together
        // with the newline that follows them.
        assertEquals(2, coloured.length);
        assertEquals("在线客服\n", contact.subSequence(contact.getSpanStart(coloured[0]), contact.getSpanEnd(coloured[0])).toString());
    }

    @Test
    public void memberSeesExpiryAndNoUpsell() {
        Session.signInAsMember();
        MainActivity main = profile();
        TextView status = main.findViewById(R.id.tv_my_status);
        Session.await(() -> status.getText().toString().startsWith("到期时间 "));
        assertEquals(View.GONE, main.findViewById(R.id.fl_my_vip).getVisibility());
        // For a member, the VIP row and the hint icon start nothing.
        assertNull(tap(main, R.id.ll_my_vip));
        assertNull(tap(main, R.id.iv_my_hint));

        // the month runs out: the next start shows the upsell again
        Session.server().user(VipManager.getInstance().getToken()).put("expireTime", System.currentTimeMillis() - 1000);
        MainActivity later = profile();
        Session.await(() -> ((TextView) later.findViewById(R.id.tv_my_status)).getText().toString().equals("开通会员 立享特权"));
        assertEquals(View.VISIBLE, later.findViewById(R.id.fl_my_vip).getVisibility());
        assertEquals(VipActivity.class.getName(), tap(later, R.id.ll_my_vip));
    }
}
