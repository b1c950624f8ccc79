/*
 * Checks the guide pager of MainActivity: three pages that repeat endlessly, each fading in its
 * background color, pulsing its next button and opening a screen when tapped. Time moves only by
 * stepping Robolectric's main looper clock, so animations and posted work run at the times the
 * assertions expect. The storage permission is granted or denied on the application shadow before
 * the taps that depend on it.
 */
package adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;
import com.rd.PageIndicatorView;
import com.seltalia.wisdomclean.R;
import com.seltalia.wisdomclean.ui.activitys.JunkCleanActivity;
import com.seltalia.wisdomclean.ui.activitys.MainActivity;
import com.seltalia.wisdomclean.ui.activitys.VirusCleanActivity;
import com.seltalia.wisdomclean.ui.activitys.WxCleanActivity;
import config.CleanStats;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;
import testutil.Session;

@RunWith(RobolectricTestRunner.class)
public class GuidePagerAdapterTest {

    /**
     * Set by each test before the helpers run, since they all look views up in it.
     */
    private MainActivity main;

    private void idle(long ms) {
        // Advances in 50 ms steps, rounding up, so idle(10) moves one step and idle(1100) moves
        // twenty-two; small steps let each animation frame run and post the next one.
        for (long t = 0; t < ms; t += 50) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private int background(int id) {
        // The background must be a ColorDrawable, or the cast throws.
        return ((ColorDrawable) main.findViewById(id).getBackground()).getColor();
    }

    private String tap(int id) {
        main.findViewById(id).performClick();
        idle(10);
        android.content.Intent next = shadowOf(main).getNextStartedActivity();
        // Gives the started activity's class name, the action for an intent without a component
        // such as a permission request, or null when nothing was started.
        return next == null ? null : next.getComponent() == null ? next.getAction() : next.getComponent().getClassName();
    }

    @Test
    public void threePagesCycleFadePulseAndOpenTheirScreens() {
        Session.server();
        // The junk size set here appears on the first page as 168MB.
        CleanStats.INSTANCE.setJunkSize(168);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = main.findViewById(R.id.vp_guide_viewpager);
        PageIndicatorView dots = main.findViewById(R.id.pageIndicatorView);
        assertEquals(3, dots.getCount());
        assertEquals("168MB", ((android.widget.TextView) main.findViewById(R.id.tv_guide1_top)).getText().toString());
        idle(1100);
        assertEquals(ContextCompat.getColor(main, R.color.color_F61F03), background(R.id.rl_guide1));

        ShadowChoreographer.setPaused(true); // frames come as the clock is idled, so the pulse can be seen
        // Item indices map to dots modulo three: 4 gives 1, 5 gives 2, 6 gives 0 and 7 gives 1.
        pager.setCurrentItem(4, false);
        assertEquals(1, dots.getSelection());
        float pulse = 1f;
        // Eleven 100 ms steps cover 1.1 s and keep the largest scaleX seen, so the check holds
        // wherever in its cycle the pulse peaks.
        for (int i = 0; i < 11; i++) {
            idle(100);
            pulse = Math.max(pulse, main.findViewById(R.id.ll_guide2_next).getScaleX());
        }
        assertTrue(pulse > 1.05f);
        assertEquals(ContextCompat.getColor(main, R.color.main_mints), background(R.id.rl_guide2));
        pager.setCurrentItem(5, false);
        assertEquals(2, dots.getSelection());
        idle(1100);
        assertEquals(ContextCompat.getColor(main, R.color.apk_uninstalled), background(R.id.rl_guide3));
        assertEquals(WxCleanActivity.class.getName(), tap(R.id.ll_guide3_next));
        pager.setCurrentItem(6, false);
        assertEquals(0, dots.getSelection());

        // With storage granted, the first two pages open their screens at once.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertEquals(JunkCleanActivity.class.getName(), tap(R.id.ll_guide1_next));
        pager.setCurrentItem(7, false);
        assertEquals(VirusCleanActivity.class.getName(), tap(R.id.ll_guide2_next));

        shadowOf(main.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With storage denied, the tap starts the system request instead of the screen; the denial
        // is then fed to the request fragment, which shows a toast and opens nothing.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, tap(R.id.ll_guide2_next)); // the system asks
        main.getSupportFragmentManager().findFragmentByTag("permission.PermissionRequest").onRequestPermissionsResult(1,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("授权存储权限", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    /** A page the pager removes stops its endless animations. */
    @Test
    public void removedPageStopsItsAnimations() {
        Session.server();
        ShadowChoreographer.setPaused(true); // else the rotations end within setup
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(400);
        android.view.View spinner = main.findViewById(R.id.iv_guide1_bg);
        ((ViewPager) main.findViewById(R.id.vp_guide_viewpager)).setCurrentItem(2, false);
        float turned = spinner.getRotation();
        idle(300);
        assertEquals(turned, spinner.getRotation(), 0f);
    }
}
