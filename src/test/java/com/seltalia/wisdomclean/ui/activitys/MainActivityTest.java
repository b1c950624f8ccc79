/*
 * Checks MainActivity's tab switching, drawer and feedback form against the shared BackendServer.
 * Tab state lives in DataHolder and tab fragments are found by their tags, tab0 and tab2; how
 * often the user info path appears in the server's log shows how often tabs reloaded. Drawer
 * slides are animations, so settle draws frames while advancing the clock before the drawer's
 * state is read.
 */
package com.seltalia.wisdomclean.ui.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.seltalia.wisdomclean.R;
import com.seltalia.wisdomclean.manager.AppManager;
import com.seltalia.wisdomclean.utils.FrequencyLimiter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;
import java.util.Map;

import server.BackendServer;
import testutil.Session;
import config.DataHolder;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void tapElsewhere() {
        // The limiter is static: a tap elsewhere first, so this test's first resume counts.
        FrequencyLimiter.isFastClick(0);
    }

    /** Draws frames while the clock runs, as a device would, so the drawer's slide completes. */
    public static void settle(MainActivity main) {
        // A 1x1 bitmap is enough, since only the drawing of frames matters, not the pixels; 40
        // steps of 20 ms cover 800 ms of clock.
        Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            main.getWindow().getDecorView().draw(canvas);
        }
    }

    /** Tab 0 is home; the bottom bar shows the profile tab (which signs the device in) and back, with onHiddenChanged. */
    @Test
    public void tabsSwitchThroughDataHolder() {
        BackendServer server = Session.server();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // AppManager must hold this very instance, compared by reference.
        assertTrue(AppManager.getInstance().getActivity(MainActivity.class) == main);
        Fragment home = main.getSupportFragmentManager().findFragmentByTag("tab0");
        assertEquals(0, DataHolder.getCurrentTab());
        assertTrue(home.isVisible());
        String fetch = "api/user/baseMsg";
        // Waiting for the user info request makes sure home's start-up calls have been made before
        // counting begins.
        Session.await(() -> server.paths().contains(fetch)); // home: device login, report, user

        main.findViewById(R.id.tv_tab_my).performClick();
        Fragment my = main.getSupportFragmentManager().findFragmentByTag("tab2");
        assertEquals(2, DataHolder.getCurrentTab());
        assertTrue(home.isHidden() && my.isVisible() && main.findViewById(R.id.tv_tab_my).isSelected());
        TextView account = main.findViewById(R.id.tv_my_account);
        Session.await(() -> account.getText().toString().startsWith("用户ID:"));
        // Two fetches so far: one from home and one from the profile tab.
        assertEquals(2, Collections.frequency(server.paths(), fetch));

        // Back to home, then profile again: each reshown tab fetches once more, home the third
        // time and profile the fourth.
        main.findViewById(R.id.tv_tab_home).performClick();
        assertTrue(my.isHidden() && home.isVisible());
        main.findViewById(R.id.tv_tab_my).performClick();
        // Each shown tab runs onHiddenChanged(false) -> onResume, which reloads the user.
        Session.await(() -> Collections.frequency(server.paths(), fetch) == 4);
    }

    @Test
    public void drawerTogglesAndFeedbackSubmits() {
        BackendServer server = Session.server();
        Session.signIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // toggleDrawer opens the closed drawer; the slide only completes once settle has drawn
        // frames.
        main.toggleDrawer();
        settle(main);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));

        ((EditText) main.findViewById(R.id.et_feedback_mobile)).setText("13800000000");
        ((EditText) main.findViewById(R.id.et_feedback_reason)).setText("清理慢");
        ((EditText) main.findViewById(R.id.et_feedback_suggest)).setText("希望更快");
        ((EditText) main.findViewById(R.id.et_feedback_nickname)).setText("小明");
        main.findViewById(R.id.btn_feedback_submit).performClick();
        // The button is disabled as soon as the request is sent and enabled again after the
        // answer, so a second tap cannot send meanwhile.
        assertFalse(main.findViewById(R.id.btn_feedback_submit).isEnabled());
        Session.await(() -> "提交成功，感谢您的反馈".equals(ShadowToast.getTextOfLatestToast()));
        Map<String, Object> sent = server.feedback().get(0);
        assertEquals("13800000000", sent.get("mobile"));
        assertEquals("清理慢", sent.get("reason"));
        // The suggestion field is sent under the key remarks.
        assertEquals("希望更快", sent.get("remarks"));
        assertEquals("小明", sent.get("name"));
        // Success clears the form and closes the drawer.
        assertEquals("", ((EditText) main.findViewById(R.id.et_feedback_reason)).getText().toString());
        settle(main);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertTrue(main.findViewById(R.id.btn_feedback_submit).isEnabled());

        main.toggleDrawer();
        settle(main);
        // Two toggles from closed open the drawer and then close it again.
        main.toggleDrawer();
        settle(main);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
    }

    /** An empty submit is refused by the backend, and its message shows. */
    @Test
    public void emptyFeedbackShowsServerMessage() {
        BackendServer server = Session.server();
        Session.signIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btn_feedback_submit).performClick();
        Session.await(() -> "请填写反馈内容".equals(ShadowToast.getTextOfLatestToast()));
        // The server stored nothing for the refused request, and the button comes back enabled
        // after the error.
        assertTrue(server.feedback().isEmpty());
        Session.await(() -> main.findViewById(R.id.btn_feedback_submit).isEnabled());
    }
}
