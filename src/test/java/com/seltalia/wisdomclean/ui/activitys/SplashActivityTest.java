/*
 * Robolectric tests drive the splash screen's first-launch privacy dialogs and its countdown to
 * MainActivity. Whether the dialogs appear depends on the loan_permission_flag preference, read
 * with a default of true. Agreeing writes it false and records privacy_agreed, and the countdown
 * then opens MainActivity once the main looper's clock is advanced. Time passes only through
 * idleFor, so checks made before it see nothing started yet.
 */
package com.seltalia.wisdomclean.ui.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import com.seltalia.wisdomclean.R;
import com.seltalia.wisdomclean.ui.widgets.CycleProgress;
import com.seltalia.wisdomclean.ui.widgets.PowerDialog2;
import com.seltalia.wisdomclean.utils.SpUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import config.CleanStats;
import config.WebUrls;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /**
     * Advances the main looper's clock, running every message due within that span.
     */
    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** First launch: the privacy dialog; agreeing stores the flag, tells the app, and the countdown opens MainActivity. */
    @Test
    public void firstLaunchAgreeLeadsToMain() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog == splash.getPermissionDialog() && dialog.isShowing());
        // While the dialog shows, back is consumed (onKeyDown returns true) and does not finish
        // the screen.
        assertTrue(splash.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(splash.isFinishing());

        dialog.findViewById(R.id.btn_dialogper_next).performClick();
        assertFalse(dialog.isShowing());
        // Agreeing turns the first-launch flag off and stores the consent.
        assertFalse(SpUtils.get().getBoolean("loan_permission_flag", true));
        assertTrue(SpUtils.get().getBoolean("privacy_agreed", false));
        // Nothing has started yet: the countdown runs on the looper clock.
        assertNull(shadowOf(splash).getNextStartedActivity());
        idleFor(1000);
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        // After 1000 ms the progress ring has reached its full value of 100.
        assertEquals(100, ((CycleProgress) splash.findViewById(R.id.progressBar)).getProgress());
        // Only the range 50 to 400, inclusive, is checked for the junk size set during the splash.
        int junkSize = CleanStats.INSTANCE.getJunkSize();
        assertTrue(junkSize >= 50 && junkSize <= 400);
    }

    /** The links open WebActivity; "back" leads to the second dialog, whose refusal leaves the app. */
    @Test
    public void linksAndRefusal() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The policy link opens WebActivity with its title and the privacy URL.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialogper_policy).performClick();
        Intent web = shadowOf(splash).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("隐私政策", web.getStringExtra("web_title"));
        assertEquals(WebUrls.INSTANCE.privacyUrl(), web.getStringExtra("web_url"));
        // The agreement link opens the same screen with the register URL.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialogper_agreement).performClick();
        assertEquals(WebUrls.INSTANCE.registerUrl(), shadowOf(splash).getNextStartedActivity().getStringExtra("web_url"));

        // Back in the first dialog hides it and shows the second.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialogper_back).performClick();
        PowerDialog2 second = splash.getPrivacyDialog();
        assertTrue(second.isShowing() && !splash.getPermissionDialog().isShowing());
        // Refusing in the second dialog finishes the screen and leaves the flag at its default of
        // true, so a later launch shows the dialogs again.
        second.findViewById(R.id.btn_dialogper_back).performClick();
        assertTrue(splash.isFinishing());
        assertTrue(SpUtils.get().getBoolean("loan_permission_flag", true));
        // Even 2000 ms later nothing starts, so refusing leaves no countdown to open MainActivity.
        idleFor(2000);
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    /** A later launch skips the dialogs and goes straight to the countdown. */
    @Test
    public void laterLaunchSkipsDialogs() {
        SpUtils.get().putBoolean("loan_permission_flag", false);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // No dialog was created, so the latest dialog is null.
        assertNull(ShadowDialog.getLatestDialog());
        idleFor(1000);
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }
}
