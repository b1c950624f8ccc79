/*
 * Robolectric tests cover the settings screen: its row labels and values, the screen each row
 * opens, the cache-clear and logout dialogs, and the account-cancellation dialog with its delayed
 * close. Each row is an included layout, so the helpers find the row by id and then its inner
 * label or right-hand text. The tap helper clicks a view and pops the next started intent.
 * FrequencyLimiter keeps static state across tests, so it is reset before each one.
 */
package com.seltalia.wisdomclean.ui.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.seltalia.wisdomclean.R;
import com.seltalia.wisdomclean.manager.VipManager;
import com.seltalia.wisdomclean.utils.FrequencyLimiter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import config.WebUrls;
import testutil.Session;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Before
    public void tapElsewhere() {
        FrequencyLimiter.isFastClick(0); // the guard is static: start from a tap elsewhere
    }

    /**
     * Row ids name the included layout; the label is looked up inside it, so the same label id
     * serves every row.
     */
    private static TextView label(SettingsActivity s, int row) {
        return s.findViewById(row).findViewById(R.id.tv_settings_label);
    }

    private static String right(SettingsActivity s, int row) {
        return ((TextView) s.findViewById(row).findViewById(R.id.tv_right)).getText().toString();
    }

    /**
     * Returns null when the click started nothing, because getNextStartedActivity returns null on
     * an empty queue; that is how a dropped tap is detected.
     */
    private static Intent tap(SettingsActivity s, int id) {
        s.findViewById(id).performClick();
        return shadowOf(s).getNextStartedActivity();
    }

    @Test
    public void rowsShowValuesAndOpenScreens() throws Exception {
        Session.signIn();
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("智慧清理专家ID", label(s, R.id.item_invitedCode).getText().toString());
        // Index 0 of getCompoundDrawables is the start-side drawable, so the ID row must carry an
        // icon there.
        assertNotNull(label(s, R.id.item_invitedCode).getCompoundDrawables()[0]);
        assertEquals(VipManager.getInstance().getInviteCode(), right(s, R.id.item_invitedCode));
        // A signed-in session with no phone bound shows the unbound text in the phone row.
        assertEquals("未绑定", right(s, R.id.item_phone));
        // This row is visible when signed in; the cancellation test, which never signs in, finds
        // it GONE.
        assertEquals(View.VISIBLE, s.findViewById(R.id.item_back).getVisibility());

        Intent web = tap(s, R.id.item_userAgree);
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("用户协议", web.getStringExtra("web_title"));
        assertEquals(WebUrls.INSTANCE.registerUrl(), web.getStringExtra("web_url"));
        assertEquals(WebUrls.INSTANCE.privacyUrl(), tap(s, R.id.item_privacyAgree).getStringExtra("web_url"));
        assertEquals(AboutusActivity.class.getName(), tap(s, R.id.item_aboutUs).getComponent().getClassName());
        // The second aboutUs tap follows the first with no time between them, so the limiter drops
        // it and no intent is started.
        assertNull(tap(s, R.id.item_aboutUs)); // a fast repeat is dropped
        // The phone and back rows are different views, so the limiter lets them through right
        // after the dropped tap.
        assertEquals(MobileLoginActivity.class.getName(), tap(s, R.id.item_phone).getComponent().getClassName());
        assertEquals(Backcash2Activity.class.getName(), tap(s, R.id.item_back).getComponent().getClassName());
    }

    @Test
    public void clearCacheThenLogout() throws Exception {
        Session.signIn();
        // A 2048-byte cache file is written before the activity is built, so the cache row
        // computes 2048 / 1024 = 2.00KB on creation.
        File junk = new File(RuntimeEnvironment.getApplication().getCacheDir(), "junk.bin");
        try (FileOutputStream out = new FileOutputStream(junk)) {
            out.write(new byte[2048]);
        }
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("2.00KB", right(s, R.id.item_cleanCache));
        tap(s, R.id.item_cleanCache);
        // The right-hand dialog button confirms the clear; the file is deleted and the row is
        // recomputed as 0KB.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_right).performClick();
        assertFalse(junk.exists());
        assertEquals("0KB", right(s, R.id.item_cleanCache));

        tap(s, R.id.btn_switch);
        // In the logout dialog the confirming button is the left one, unlike the cache dialog;
        // afterwards VipManager reports logged out and the screen finishes.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_left).performClick();
        assertFalse(VipManager.getInstance().isLogin());
        assertTrue(s.isFinishing());
    }

    @Test
    public void cancelAccountToastsAndCloses() {
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(View.GONE, s.findViewById(R.id.item_back).getVisibility()); // not signed in
        tap(s, R.id.item_cancel);
        TextView content = ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_content);
        assertEquals("注销账户请发送邮件到\nsupport@company.example", content.getText().toString());
        // Confirming shows the toast at once, but the screen finishes only after a delay: it is
        // still open right after the click and finishing after 200 ms of main-looper time.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_right).performClick();
        assertEquals("注销账户申请已发起!", ShadowToast.getTextOfLatestToast());
        assertFalse(s.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(s.isFinishing());
    }
}
