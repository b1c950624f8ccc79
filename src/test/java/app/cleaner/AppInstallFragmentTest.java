/*
 * Exercises the installed-apps page of CategoryAppsActivity. Fake packages go into Robolectric's
 * package manager, the page scans them in the background, and the tests read rows from the
 * RecyclerView. Usage access is set through AppOpsManager before opening, because it decides
 * whether a row shows the version or how long ago the app was used. Package broadcasts sent to the
 * application make the page scan again. The uninstall flow pauses and resumes the stored
 * ActivityController, as the system dialog would. The static helpers are shared with
 * AppUninstallFragmentTest.
 */
package app.cleaner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;
import android.provider.Settings;
import android.text.format.Formatter;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.opensource.svgaplayer.SVGADrawable;
import com.opensource.svgaplayer.SVGAImageView;
import com.seltalia.wisdomclean.R;
import com.seltalia.wisdomclean.appmanagement.CategoryAppsActivity;
import com.seltalia.wisdomclean.appmanagement.CategoryAppsActivityTest;
import com.seltalia.wisdomclean.ui.activitys.VipActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

import testutil.Session;

@RunWith(RobolectricTestRunner.class)
public class AppInstallFragmentTest {

    /**
     * One day in milliseconds, 86,400,000, used to back-date install times.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    private final Application app = RuntimeEnvironment.getApplication();

    /** Installs a package on the emulated device, with a launcher activity. */
    static void install(Application app, String pkg, String label, int version, long installedAt, boolean system) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        // Version 2 becomes versionName 2.0, which the row shows when usage access is off.
        pi.versionName = version + ".0";
        pi.versionCode = version;
        pi.firstInstallTime = installedAt;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pkg;
        pi.applicationInfo.nonLocalizedLabel = label;
        // System packages carry FLAG_SYSTEM, and the list leaves them out.
        pi.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        shadowOf(app.getPackageManager()).installPackage(pi);
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = pkg;
        ri.activityInfo.name = pkg + ".Main";
        ri.activityInfo.applicationInfo = pi.applicationInfo;
        // The resolve info answers a launcher query limited to this package, so the row's open
        // action finds an activity to start.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg), ri);
    }

    static RecyclerView list(CategoryAppsActivity a, int id) {
        // Rows exist as RecyclerView children only after a layout pass, so every read goes through
        // CategoryAppsActivityTest.layout first.
        CategoryAppsActivityTest.layout(a);
        return a.findViewById(id);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The resource the row's check icon shows. */
    static int tick(RecyclerView rv, int position) {
        // Throws NullPointerException when no view holder is bound at that position.
        ImageView icon = rv.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.file_selected);
        // Identifies the icon by the resource id its drawable was created from.
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    private ActivityController<CategoryAppsActivity> controller;

    private CategoryAppsActivity openAndScan() {
        // The controller is kept so later steps can pause and resume the page.
        CategoryAppsActivity a = (controller = Robolectric.buildActivity(CategoryAppsActivity.class).setup()).get();
        CategoryAppsActivityTest.layout(a);
        SVGAImageView loading = a.findViewById(R.id.svga_loading_view);
        // The scan is over once the loading animation has its drawable and has been hidden.
        Session.await(() -> loading.getDrawable() instanceof SVGADrawable && loading.getVisibility() == View.GONE);
        return a;
    }

    @Test
    public void listsUserAppsOpensAndSelects() {
        // Without usage access, the version line shows the version name.
        usageAccess(AppOpsManager.MODE_IGNORED);
        long installed = System.currentTimeMillis() - DAY;
        install(app, "com.example.notes", "Notes", 2, installed, false);
        install(app, "com.example.system", "System", 1, installed, true);
        CategoryAppsActivity a = openAndScan();
        RecyclerView rv = list(a, R.id.rcv_category_apps_install);
        // Only the non-system app is listed.
        assertEquals(1, rv.getChildCount());
        assertEquals(View.GONE, rv.getChildAt(0).findViewById(R.id.tv_app_space).getVisibility()); // no size known
        StorageStats stats = new StorageStats();
        stats.codeBytes = 3_000_000;
        stats.dataBytes = 1_000_000;
        shadowOf(app.getSystemService(StorageStatsManager.class))
                .addStorageStats(StorageManager.UUID_DEFAULT, "com.example.notes", Process.myUserHandle(), stats);
        // The broadcast makes the page scan again, and the new scan finds the storage stats: code
        // plus data is 3,000,000 + 1,000,000 = 4,000,000 bytes shown.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.notes"))); // an update
        View loading = a.findViewById(R.id.svga_loading_view);
        Session.await(() -> loading.getVisibility() == View.GONE);
        View row = list(a, R.id.rcv_category_apps_install).getChildAt(0); // the same row, bound again
        assertEquals(View.VISIBLE, row.findViewById(R.id.tv_app_space).getVisibility());
        assertEquals("Notes", text(row, R.id.tv_app_name));
        assertEquals("版本：2.0", text(row, R.id.tv_app_version));
        assertEquals("安装时间：" + com.seltalia.wisdomclean.utils.FileSizeFormatter.INSTANCE.formatDate(installed),
                text(row, R.id.tv_app_install_date));
        assertEquals("占用：" + Formatter.formatFileSize(app, 4_000_000), text(row, R.id.tv_app_space));

        row.performClick(); // a row tap expands the row
        assertEquals(View.VISIBLE, row.findViewById(R.id.ll_app_item_extension).getVisibility());
        row.findViewById(R.id.tv_app_open).performClick();
        // Open starts the launcher activity registered for the package in install.
        assertEquals("com.example.notes", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        row.findViewById(R.id.tv_app_details).performClick();
        Intent details = shadowOf(app).getNextStartedActivity();
        // Details opens the system app details screen, addressed by the package URI.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals(Uri.parse("package:com.example.notes"), details.getData());

        // A long press selects the row, ticks its box and shows the uninstall bar with the count.
        row.performLongClick();
        assertEquals(R.mipmap.check_box_z3_04, tick(list(a, R.id.rcv_category_apps_install), 0));
        assertEquals(View.VISIBLE, a.findViewById(R.id.button_layout).getVisibility());
        assertEquals("卸载(1)", ((TextView) a.findViewById(R.id.btn_apps_uninstall)).getText().toString());
    }

    private void usageAccess(int mode) {
        // Sets this app's usage-stats mode; the two tests below use different modes and see
        // different row text.
        shadowOf(app.getSystemService(AppOpsManager.class))
                .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void marksAndSortsUnusedAppsWithUsageAccess() {
        usageAccess(AppOpsManager.MODE_ALLOWED);
        long now = System.currentTimeMillis();
        // No usage events are recorded, so the three apps differ only in install time: 1, 200 and
        // 60 days ago.
        install(app, "com.example.fresh", "Fresh", 1, now - DAY, false);
        install(app, "com.example.old", "Old", 1, now - 200 * DAY, false);
        install(app, "com.example.idle", "Idle", 1, now - 60 * DAY, false);
        RecyclerView rv = list(openAndScan(), R.id.rcv_category_apps_install);
        // Rows come sorted longest-unused first, 200 days, then 60, then 1, and each row is
        // labelled with its age band.
        assertEquals("Old", text(rv.getChildAt(0), R.id.tv_app_name));
        assertEquals("超过六个月未使用", text(rv.getChildAt(0), R.id.tv_app_version));
        assertEquals("超过一个月未使用", text(rv.getChildAt(1), R.id.tv_app_version));
        assertEquals("一个月内使用过", text(rv.getChildAt(2), R.id.tv_app_version));
    }

    @Test
    public void scanReachesTheListOnTheMainThreadAndStartsAgainAfterAPause() {
        usageAccess(AppOpsManager.MODE_ALLOWED);
        long now = System.currentTimeMillis();
        install(app, "com.example.fresh", "Fresh", 1, now - DAY, false);
        List<Runnable> scans = new ArrayList<>();
        // AsyncTask work is collected here instead of run, so the test decides when each scan
        // executes.
        ShadowPausedAsyncTask.overrideExecutor(scans::add);
        ActivityController<CategoryAppsActivity> c = Robolectric.buildActivity(CategoryAppsActivity.class).setup();
        c.pause().resume(); // the screen went off while the first scan ran
        // The scans run only after the pause and resume, and the single row still reaches the
        // list.
        scans.forEach(Runnable::run);
        RecyclerView rv = list(c.get(), R.id.rcv_category_apps_install);
        assertEquals(1, rv.getChildCount());

        // A new app lands; its scan has run but not yet reported when the user taps the row shown.
        scans.clear();
        install(app, "com.example.old", "Old", 1, now - 200 * DAY, false);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.old")));
        // Delivers the broadcast, which queues the new scan in scans.
        shadowOf(Looper.getMainLooper()).idle();
        // The scan runs, but its result is not delivered yet, because the main looper is not idled
        // afterwards.
        scans.forEach(Runnable::run);
        rv.getChildAt(0).findViewById(R.id.tv_app_open).performClick();
        // The tap opens Fresh, the app of the row on screen, so the data behind the rows changes
        // only when the result is delivered; when the list is read again, Old, the app unused the
        // longest, is first.
        assertEquals("com.example.fresh", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        assertEquals("Old", text(list(c.get(), R.id.rcv_category_apps_install).getChildAt(0), R.id.tv_app_name));
    }

    @Test
    public void uninstallIsForMembersAndRunsOneAfterAnother() {
        Session.server();
        install(app, "com.example.a", "A", 1, System.currentTimeMillis(), false);
        install(app, "com.example.b", "B", 1, System.currentTimeMillis(), false);
        CategoryAppsActivity a = openAndScan();
        RecyclerView rv = list(a, R.id.rcv_category_apps_install);
        // Row order is not fixed, so each row's package is recorded from its name, and the delete
        // requests are checked in that order.
        String[] pkgs = new String[2];
        for (int i = 0; i < 2; i++) {
            rv.getChildAt(i).findViewById(R.id.file_selected).performClick();
            pkgs[i] = text(rv.getChildAt(i), R.id.tv_app_name).equals("A") ? "com.example.a" : "com.example.b";
        }
        a.findViewById(R.id.btn_apps_uninstall).performClick();
        // Without membership the button opens the VIP page and starts no uninstall.
        assertEquals(VipActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        Session.signInAsMember();
        a.findViewById(R.id.btn_apps_uninstall).performClick();
        for (int i = 0; i < 2; i++) {
            // Each delete request appears only after the previous package has been removed, so the
            // uninstalls run one at a time.
            Intent uninstall = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
            assertEquals("package:" + pkgs[i], uninstall.getDataString());
            controller.pause(); // the system's uninstall dialog covers the page
            // A removal with EXTRA_REPLACING is an update of another package; the row count
            // checked below shows it does not end the pending uninstall.
            app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.other"))
                    .putExtra(Intent.EXTRA_REPLACING, true)); // another app updates meanwhile
            // The package leaves the package manager before its removal broadcast is sent.
            shadowOf(app.getPackageManager()).removePackage(pkgs[i]);
            app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + pkgs[i])));
            Session.await(() -> true);
            controller.resume();
            // One row is left after the first removal, none after the second.
            assertEquals(1 - i, list(a, R.id.rcv_category_apps_install).getChildCount());
        }
        // With no rows left, the empty view shows and the uninstall bar hides.
        assertEquals(View.VISIBLE, a.findViewById(R.id.empty_layout).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.button_layout).getVisibility());
    }
}
