/*
 * Opens the category screen for app uninstalling and checks its two tab titles, that the pager
 * keeps a two-page adapter across a recreate, and that the back icon finishes the activity.
 */
package com.seltalia.wisdomclean.appmanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.seltalia.wisdomclean.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CategoryAppsActivityTest {

    /** Runs what is due on the main thread, then measures and lays out the screen. */
    public static void layout(android.app.Activity a) {
        // Runs pending main-thread work first, so views added by posted tasks exist before they
        // are measured.
        shadowOf(Looper.getMainLooper()).idle();
        View d = a.getWindow().getDecorView();
        // EXACTLY specs force a 1080 by 1920 pixel size whatever the layout asks for; the layout
        // call then places the tree so children get real bounds.
        d.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        d.layout(0, 0, 1080, 1920);
    }

    @Test
    public void twoTabsModuleTypeRestoreAndBack() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CategoryAppsActivity.class)
                .putExtra("module_type", "AppUninstallFg");
        ActivityController<CategoryAppsActivity> c = Robolectric.buildActivity(CategoryAppsActivity.class, intent).setup();
        layout(c.get());
        TabLayout tabs = c.get().findViewById(R.id.tab_category_download);
        assertEquals(2, tabs.getTabCount());
        assertEquals("已安装", tabs.getTabAt(0).getText().toString());
        assertEquals("安装包", tabs.getTabAt(1).getText().toString());
        // With module_type AppUninstallFg the pager opens on the second tab, index 1.
        assertEquals(1, ((ViewPager) c.get().findViewById(R.id.vp_category_download)).getCurrentItem());

        // recreate() replaces the activity with a new instance, so c.get() now returns the new
        // one, which is laid out again before its pager is read.
        c.recreate();
        layout(c.get());
        assertEquals(2, ((ViewPager) c.get().findViewById(R.id.vp_category_download)).getAdapter().getCount());

        c.get().findViewById(R.id.iv_left_icon).performClick();
        assertTrue(c.get().isFinishing());
    }
}
