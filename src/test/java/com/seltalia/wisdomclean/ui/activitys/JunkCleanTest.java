/*
 * Covers the junk scan screen, its selection rules and the result screen it hands on to, plus the
 * WeChat and virus entry screens. Files are written to Robolectric's external storage, the scan is
 * awaited until its progress bar turns into the clean button, and selection is inspected through
 * the expandable list's adapter rather than on-screen rows. The clean puts the selected items in
 * ItemLoader and starts the result screen, which deletes files only for a member.
 */
package com.seltalia.wisdomclean.ui.activitys;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.seltalia.wisdomclean.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import helper.ItemLoader;
import model.JunkGroup;
import testutil.Session;

@RunWith(RobolectricTestRunner.class)
public class JunkCleanTest {
    /**
     * Values JunkGroup.getState() returns for a group with all, some or none of its children
     * checked, and for one with no children.
     */
    static final int SELECTED = 7, PART = 8, UNSELECTED = 9, NO_DATA = 5;

    /**
     * Writes size zero bytes so the file's length is exact; the scan's totals below are sums of
     * these sizes.
     */
    static File write(String path, int size) throws IOException {
        File f = new File(Environment.getExternalStorageDirectory(), path);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[size]);
        }
        return f;
    }

    /** Idles the main looper, moving its clock on (animations, timers) until the condition holds. */
    static void waitFor(BooleanSupplier condition) {
        // The deadline is twenty seconds of real time; each round moves the looper clock 50 ms and
        // sleeps 10 ms so background scanning can progress. A timeout or an interrupt fails the
        // test with AssertionError.
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The next activity started (the permission screen aside). */
    static Intent nextStarted(Activity a) {
        // A one-element array lets the lambda hand back the intent it found. Each
        // getNextStartedActivity call takes the next started intent off the queue, so intents
        // without a component, such as the permission screen's, are dropped until one naming an
        // activity appears.
        Intent[] next = new Intent[1];
        waitFor(() -> {
            Intent i = shadowOf(a).getNextStartedActivity();
            return (next[0] = i) != null && i.getComponent() != null;
        });
        return next[0];
    }

    private JunkCleanActivity scan() {
        JunkCleanActivity a = Robolectric.buildActivity(JunkCleanActivity.class).setup().get();
        ProgressBar bar = a.findViewById(R.id.progress_bar);
        // Progress 100 alone is not enough; the bar must also be clickable, which is when it has
        // become the clean button.
        waitFor(() -> bar.getProgress() == 100 && bar.isClickable());
        return a;
    }

    private static ExpandableListAdapter adapter(Activity a) {
        return ((ExpandableListView) a.findViewById(R.id.expandableListView)).getExpandableListAdapter();
    }

    private static int state(Activity a, int group) {
        return ((JunkGroup) adapter(a).getGroup(group)).getState();
    }

    private static void clickChild(Activity a, int group, int child) {
        ExpandableListView list = a.findViewById(R.id.expandableListView);
        // A child view is built fresh from the adapter with no convertView and its check area
        // clicked; the listener changes the adapter's data, so the state changes though the view
        // is never shown.
        adapter(a).getChildView(group, child, false, null, list).findViewById(R.id.layout_child_check).performClick();
    }

    private static void clickGroup(Activity a, int group) {
        ExpandableListView list = a.findViewById(R.id.expandableListView);
        adapter(a).getGroupView(group, false, null, list).findViewById(R.id.layout_group_check).performClick();
    }

    /** The five groups fill from the storage; the bar becomes the clean button. */
    @Test
    public void scanFillsGroupsAndCleanHandsOn() throws IOException {
        write("DCIM/.thumbnails/t.jpg", 2048);
        write("Android/data/com.seltalia.wisdomclean/cache/c.dat", 4096);
        write("Download/old.apk", 1024);
        write("logs/a.log", 512);
        write("tmp/b.tmp", 1536);
        write("Music/song.mp3", 9999);
        JunkCleanActivity a = scan();
        // Each of the five groups gets one file; song.mp3 belongs to none, so it is left out.
        for (int g = 0; g < 5; g++) {
            assertEquals(1, adapter(a).getChildrenCount(g));
            assertEquals(SELECTED, state(a, g));
        }
        // 2048 + 4096 + 1024 + 512 + 1536 = 9216 bytes, exactly 9 KB; the 9999-byte song is not
        // counted.
        assertEquals("9", text(a, R.id.textView_junk_size));
        assertEquals("KB", text(a, R.id.textView_junk_unit));
        assertEquals("已选择 9 KB", text(a, R.id.textView_progress_path));
        assertEquals("立即清理", text(a, R.id.progress_text_view));
        a.findViewById(R.id.progress_bar).performClick();
        Intent next = nextStarted(a);
        assertEquals(NewResultActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("INCREASE_JUNK", next.getStringExtra("INCREASE_TYPE"));
        // All five selected items were put in ItemLoader when the clean began.
        assertEquals(5, ItemLoader.getInstance().getJunkItems().size());
    }

    /** Child and group checks, group states and the selected total; empty selection warns. */
    @Test
    public void selectionRules() throws IOException {
        write("tmp/a.tmp", 1024);
        write("tmp/b.tmp", 2048);
        JunkCleanActivity a = scan();
        // Only tmp files exist, so group 0 has no data and group 4, which holds the tmp files, is
        // fully selected.
        assertEquals(NO_DATA, state(a, 0));
        assertEquals(SELECTED, state(a, 4));
        // The first child is b.tmp, the larger; unchecking it leaves a.tmp's 1 KB and makes the
        // group partial.
        clickChild(a, 4, 0);
        assertEquals(PART, state(a, 4));
        assertEquals("已选择 1 KB", text(a, R.id.textView_progress_path));
        // A group click on a partial group selects all; a second click clears it.
        clickGroup(a, 4);
        assertEquals(SELECTED, state(a, 4));
        clickGroup(a, 4);
        assertEquals(UNSELECTED, state(a, 4));
        assertEquals("未选择任何垃圾", text(a, R.id.textView_progress_path));
        // Clicking a group with no children leaves it as NO_DATA.
        clickGroup(a, 0);
        assertEquals(NO_DATA, state(a, 0));
        a.findViewById(R.id.progress_bar).performClick();
        assertEquals(a.getString(R.string.select_empty_warn), ShadowToast.getTextOfLatestToast());
        assertTrue(ItemLoader.getInstance().getJunkItems().isEmpty());
    }

    /** A non-member meets the membership screen and nothing is deleted; back is ignored meanwhile,
     *  and the screen closes behind the membership screen rather than trap the user. */
    @Test
    public void resultSendsNonMemberToVip() throws IOException {
        File tmp = write("tmp/a.tmp", 1024);
        JunkCleanActivity junk = scan();
        junk.findViewById(R.id.progress_bar).performClick();
        NewResultActivity a = Robolectric.buildActivity(NewResultActivity.class, nextStarted(junk)).setup().get();
        a.onBackPressed();
        assertFalse(a.isFinishing());
        assertEquals(VipActivity.class.getName(), nextStarted(a).getComponent().getClassName());
        assertTrue(a.isFinishing());
        // The non-member path deletes nothing, so the file is still there.
        assertTrue(tmp.exists());
    }

    /** For a member the clean deletes exactly the selected files, then the card shows. */
    @Test
    public void resultCleansSelectedFilesForMember() throws IOException {
        Session.signInAsMember();
        File keep = write("tmp/keep.tmp", 4096);
        File gone = write("tmp/gone.tmp", 1024);
        File log = write("logs/x.log", 100);
        JunkCleanActivity junk = scan();
        clickChild(junk, 4, 0); // the larger one, keep.tmp, sorts first
        junk.findViewById(R.id.progress_bar).performClick();
        NewResultActivity a = Robolectric.buildActivity(NewResultActivity.class, nextStarted(junk)).setup().get();
        waitFor(() -> a.findViewById(R.id.container).getVisibility() == View.VISIBLE);
        assertEquals("文件清理完成", text(a, R.id.tv_info_1));
        assertTrue(keep.exists());
        assertFalse(gone.exists());
        // x.log was never unchecked, so it is cleaned along with gone.tmp, while the unchecked
        // keep.tmp stays.
        assertFalse(log.exists());
    }

    /** The WeChat and virus entries hand on to the result screen's two flows. */
    @Test
    public void wechatAndVirusEntries() {
        Session.signInAsMember();
        WxCleanActivity wx = Robolectric.buildActivity(WxCleanActivity.class).setup().get();
        // The WeChat entry starts the result screen straight away and finishes itself.
        Intent wechat = nextStarted(wx);
        assertEquals("INCREASE_WECHAT", wechat.getStringExtra("INCREASE_TYPE"));
        assertTrue(wx.isFinishing());
        VirusCleanActivity virus = Robolectric.buildActivity(VirusCleanActivity.class).setup().get();
        NewResultActivity safe = Robolectric.buildActivity(NewResultActivity.class, nextStarted(virus)).setup().get();
        assertEquals("未在您的手机中发现病毒", text(safe, R.id.tv_info_1));
        NewResultActivity a = Robolectric.buildActivity(NewResultActivity.class, wechat).setup().get();
        // The animation container shows first; the result card becomes visible once the clock has
        // run.
        assertEquals(View.VISIBLE, a.findViewById(R.id.containerAnim).getVisibility());
        waitFor(() -> a.findViewById(R.id.container).getVisibility() == View.VISIBLE);
        assertEquals("微信清理完成", text(a, R.id.tv_info_1));
    }
}
