/*
 * Robolectric tests cover IncreasespeedActivity and OneCleanActivity. They check which panel each
 * INCREASE_TYPE shows, which type each task card starts, stopping the card pulse, the hand-off
 * after the animation, and a full scan and clean with some rows unchecked. The CleanStats
 * singleton's done flags decide between showing the result panel at once and playing the animation
 * first, so every test starts with cleared flags and times. Started intents are drained into a
 * list, so a test can wait for one activity among several started at different moments.
 */
package com.seltalia.wisdomclean.ui.activitys;

import static android.os.Looper.getMainLooper;
import static com.seltalia.wisdomclean.ui.activitys.JunkCleanTest.text;
import static com.seltalia.wisdomclean.ui.activitys.JunkCleanTest.waitFor;
import static com.seltalia.wisdomclean.ui.activitys.JunkCleanTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.seltalia.wisdomclean.R;
import com.seltalia.wisdomclean.utils.FileSizeUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import cleanlist.CleanGroup;
import config.CleanStats;
import testutil.Session;

@RunWith(RobolectricTestRunner.class)
public class SpeedUpTest {
    /**
     * Intents drained from the application's started-activity queue; they are kept across calls to
     * started, so an intent consumed while waiting for another one is not lost.
     */
    private final List<Intent> started = new ArrayList<>();

    @Before
    public void resetStats() {
        // Clearing every done flag and last-run time puts each type on the show-at-once path.
        CleanStats s = CleanStats.INSTANCE;
        s.setBoostDone(false);
        s.setCleanDone(false);
        s.setSaveDone(false);
        s.setCoolDone(false);
        s.setLastBoostTime(0);
        s.setLastCleanTime(0);
        s.setLastSaveBatteryTime(0);
    }

    private IncreasespeedActivity speed(String type) {
        // The type travels as the INCREASE_TYPE string extra, the same key checked on the hand-off
        // intents below.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), IncreasespeedActivity.class).putExtra("INCREASE_TYPE", type);
        return Robolectric.buildActivity(IncreasespeedActivity.class, intent).setup().get();
    }

    /** Waits until an activity matching p has been started. */
    private Intent started(Predicate<Intent> p) {
        // Each poll drains every newly started intent into the list before testing, since
        // getNextStartedActivity removes what it returns.
        waitFor(() -> {
            for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) started.add(i);
            return started.stream().anyMatch(p);
        });
        // Once waitFor has returned, a match is in the list, so findFirst has a value.
        return started.stream().filter(p).findFirst().get();
    }

    private static Predicate<Intent> to(Class<?> cls) {
        // Intents without a component never match.
        return i -> i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName());
    }

    /** With the done flag unset each type shows its panel at once; a card opens its type. */
    @Test
    public void panelsShowAtOnceAndCardsOpenTheirType() {
        // Each pair is a type and the prefix its title must start with on the show-at-once panel.
        String[][] types = {{"CLEAN", "已经清理后台软件"}, {"SAVE_ELECTRICITY", "延长待机时间"}, {"COOL", "电池成功降温"},
                {"SPEED_TEST", "您的网速达到了"}, {"BOOST", "运行速度已提升"}};
        for (String[] t : types) {
            // Resetting for each type matters because a card click in the previous iteration set a
            // done flag, which would make the next screen animate.
            resetStats();
            IncreasespeedActivity a = speed(t[0]);
            assertEquals(View.VISIBLE, a.findViewById(R.id.container).getVisibility());
            assertTrue(text(a, R.id.tv_title_1).startsWith(t[1]));
            if (t[0].equals("BOOST") || t[0].equals("COOL")) {
                // BOOST keeps one card, COOL two (a random one of three is dropped): the last one
                // opens the type its button names.
                RecyclerView cards = a.findViewById(R.id.recy_clean);
                int last = cards.getAdapter().getItemCount() - 1;
                // The last index is 0 for BOOST's single card and 1 for COOL's two cards.
                assertEquals(t[0].equals("BOOST") ? 0 : 1, last);
                RecyclerView.ViewHolder card = cards.findViewHolderForAdapterPosition(last);
                // The card's button text names its target; mapping it back gives the INCREASE_TYPE
                // that the click must start.
                String type = Map.of("立即加速", "BOOST", "立即清理", "CLEAN", "立即省电", "SAVE_ELECTRICITY")
                        .get(((TextView) card.itemView.findViewById(R.id.item_task_click)).getText().toString());
                // Clearing the list drops intents from earlier iterations, so the match comes from
                // this click.
                started.clear();
                card.itemView.performClick();
                assertEquals(type, started(to(IncreasespeedActivity.class)).getStringExtra("INCREASE_TYPE"));
                CleanStats s = CleanStats.INSTANCE;
                // The click also sets the done flag of the target type, chosen by the same type
                // the button text mapped to.
                assertTrue(type.equals("BOOST") ? s.getBoostDone() : type.equals("CLEAN") ? s.getCleanDone() : s.getSaveDone());
            }
        }
    }

    /** The first card's pulse is scheduled twice; stopPulse leaves none running. */
    @Test
    public void stopPulseStopsBothPulses() {
        IncreasespeedActivity a = speed("BOOST");
        ShadowChoreographer.setPaused(true);
        RecyclerView cards = a.findViewById(R.id.recy_clean);
        View first = cards.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.item_task_click);
        // 300 ms of looper time lets both scheduled pulses start, so stopPulse has running
        // animations to end.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
        a.stopPulse();
        // The scale read right after stopping must not change over another 200 ms; a pulse left
        // running would change it.
        float scale = first.getScaleX();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(scale, first.getScaleX(), 0f);
    }

    /** With the flag set the animation plays, then BOOST/CLEAN hand on, SAVE shows, COOL meets the gate;
     *  a screen that hands on closes, as its animation layer ignores back. */
    @Test
    public void animationsHandOn() {
        CleanStats s = CleanStats.INSTANCE;
        // With every done flag set, each type takes the animation path instead of the immediate
        // panel.
        s.setBoostDone(true);
        s.setCleanDone(true);
        s.setSaveDone(true);
        s.setCoolDone(true);
        IncreasespeedActivity boost = speed("BOOST");
        IncreasespeedActivity clean = speed("CLEAN");
        IncreasespeedActivity save = speed("SAVE_ELECTRICITY");
        IncreasespeedActivity cool = speed("COOL");
        // SAVE shows its animation layer first; its result panel is awaited further down.
        assertEquals(View.VISIBLE, save.findViewById(R.id.containerAnim).getVisibility());
        // BOOST and CLEAN each start OneCleanActivity, one with SCAN_TYPE 1 and one with SCAN_TYPE
        // 4; the predicate includes the value, so each wait finds its own intent.
        assertEquals(1, started(i -> to(OneCleanActivity.class).test(i) && i.getIntExtra("SCAN_TYPE", 0) == 1).getIntExtra("SCAN_TYPE", 0));
        assertEquals(4, started(i -> to(OneCleanActivity.class).test(i) && i.getIntExtra("SCAN_TYPE", 0) == 4).getIntExtra("SCAN_TYPE", 0));
        assertTrue(boost.isFinishing() && clean.isFinishing());
        waitFor(() -> save.findViewById(R.id.container).getVisibility() == View.VISIBLE);
        // COOL's gate is a VipActivity start, after which COOL has finished while SAVE stays open
        // on its panel.
        started(to(VipActivity.class));
        assertTrue(cool.isFinishing());
        assertFalse(save.isFinishing());
    }

    /** Scan, the button's checks, a member's clean of the checked rows, and the loop's end. */
    @Test
    public void oneCleanScansCleansAndReturns() throws IOException {
        ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        // Two fake running processes fill the process group; the clean later kills only the one
        // that stays checked.
        shadowOf(am).setProcesses(Arrays.asList(process("com.other.app", 101), process("com.second.app", 102)));
        // Files for the cache, temp and ad groups: the temp group's size row sums 100 + 200 = 300
        // bytes, and the ad file alone is 300.
        File cache = write("Android/data/com.seltalia.wisdomclean/cache/c.dat", 2048);
        File tmpA = write("tmp/a.tmp", 100);
        File tmpB = write("tmp/b.tmp", 200);
        File ad = write("ads/banner.jpg", 300);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OneCleanActivity.class).putExtra("SCAN_TYPE", 4);
        OneCleanActivity a = Robolectric.buildActivity(OneCleanActivity.class, intent).setup().get();
        TextView button = a.findViewById(R.id.btnClean);
        // The first click starts a scan, announced by a toast; the button shows the clean label
        // when the scan ends.
        button.performClick();
        assertEquals("正在扫描中...", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        waitFor(() -> "开始清理".contentEquals(button.getText()));
        ExpandableListView list = a.findViewById(R.id.elv_clean);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // The groups are processes (2), cache (1), temp files (2) and ads (1); the size row of
        // group 2 reads the 300-byte temp sum.
        assertEquals(2, adapter.getChildrenCount(0));
        assertEquals(1, adapter.getChildrenCount(1));
        assertEquals(2, adapter.getChildrenCount(2));
        assertEquals(1, adapter.getChildrenCount(3));
        assertEquals(FileSizeUtils.formatFileSize(300),
                ((TextView) adapter.getGroupView(2, true, null, list).findViewById(R.id.tv_group_size)).getText().toString());
        // Without membership the clean button opens VipActivity instead of cleaning.
        button.performClick();
        started(to(VipActivity.class));

        // Signing in as a member after the scan makes the same button clean in place.
        Session.signInAsMember();
        uncheck(list, 0, "com.second.app");
        uncheck(list, 2, "b.tmp");
        button.performClick();
        Intent back = started(to(IncreasespeedActivity.class));
        assertEquals("CLEAN", back.getStringExtra("INCREASE_TYPE"));
        // The clean hands back to CLEAN without setting its done flag, so the result screen built
        // below shows its panel without animating.
        assertFalse(CleanStats.INSTANCE.getCleanDone());
        // The shadow reports the last package passed to killBackgroundProcesses, which must be the
        // checked process and not the unchecked one.
        assertEquals("com.other.app", shadowOf(am).getBackgroundPackage());
        // Files in checked rows are deleted, while the unchecked b.tmp survives.
        assertFalse(cache.exists());
        assertFalse(tmpA.exists());
        assertFalse(ad.exists());
        assertTrue(tmpB.exists());
        // Building the result screen from the returned intent ends the loop on the panel, with no
        // animation layer.
        IncreasespeedActivity result = Robolectric.buildActivity(IncreasespeedActivity.class, back).setup().get();
        assertEquals(View.VISIBLE, result.findViewById(R.id.container).getVisibility());
        assertEquals(View.GONE, result.findViewById(R.id.containerAnim).getVisibility());
    }

    private static ActivityManager.RunningAppProcessInfo process(String pkg, int pid) {
        // The package serves as both the process name and the only entry of its package list.
        return new ActivityManager.RunningAppProcessInfo(pkg, pid, new String[]{pkg});
    }

    /**
     * Finds the child whose name or package matches and clicks the checkbox on a newly inflated
     * child view. The item's checked flag must then be cleared, so the click reaches the object
     * the adapter holds. Throws if no row matches.
     */
    private static void uncheck(ExpandableListView list, int group, String name) {
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int c = 0; c < adapter.getChildrenCount(group); c++) {
            CleanGroup.CleanItem item = (CleanGroup.CleanItem) adapter.getChild(group, c);
            if (name.equals(item.name) || name.equals(item.packageName)) {
                adapter.getChildView(group, c, false, null, list).findViewById(R.id.cb_child).performClick();
                assertFalse(item.checked);
                return;
            }
        }
        throw new AssertionError("no row " + name);
    }
}
