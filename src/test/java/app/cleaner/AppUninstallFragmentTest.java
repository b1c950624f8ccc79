/*
 * Tests the APK-file page of CategoryAppsActivity, opened with module_type set to AppUninstallFg.
 * APK files written under the external Download folder are listed with their install state, can be
 * installed or opened, and can be deleted by members. Each file's package name and version come
 * from archive info registered on the package manager shadow, so the file bytes are never parsed.
 * Rows are found by file name, so the tests never depend on row order.
 */
package app.cleaner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.seltalia.wisdomclean.R;
import com.seltalia.wisdomclean.appmanagement.CategoryAppsActivity;
import com.seltalia.wisdomclean.appmanagement.CategoryAppsActivityTest;
import com.seltalia.wisdomclean.ui.activitys.VipActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import testutil.Session;

@RunWith(RobolectricTestRunner.class)
public class AppUninstallFragmentTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * All APK files go here; the folder is created before every test.
     */
    private final File dir = new File(Environment.getExternalStorageDirectory(), "Download");

    @Before
    public void grantStorage() {
        // Runs before each test: grants storage and makes sure the folder exists.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        dir.mkdirs();
    }

    /** An APK file on storage; the device's package parser reports pkg/version for it. */
    private File apk(String name, String pkg, int version) throws IOException {
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            // The content is 4096 zero bytes; only the file's presence and path matter, since the
            // archive info is registered below.
            out.write(new byte[4096]);
        }
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.versionName = version + ".0";
        pi.versionCode = version;
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(f.getAbsolutePath(), pi);
        return f;
    }

    private CategoryAppsActivity activity;
    private ActivityController<CategoryAppsActivity> controller;

    private RecyclerView openApkPage(int expectedRows) {
        Intent intent = new Intent(app, CategoryAppsActivity.class).putExtra("module_type", "AppUninstallFg");
        // activity and controller are kept for the later layout calls and the destroy step.
        CategoryAppsActivity a = activity = (controller = Robolectric.buildActivity(CategoryAppsActivity.class, intent).setup()).get();
        // Waits until the scan has produced exactly the given number of rows.
        Session.await(() -> AppInstallFragmentTest.list(a, R.id.rcv_category_apps_uninstall).getChildCount() == expectedRows);
        return a.findViewById(R.id.rcv_category_apps_uninstall);
    }

    private View row(RecyclerView rv, String fileName) {
        for (int i = 0; i < rv.getChildCount(); i++) {
            if (AppInstallFragmentTest.text(rv.getChildAt(i), R.id.tv_apk_name).equals(fileName)) return rv.getChildAt(i);
        }
        // Fails the test when no row shows that file name.
        throw new AssertionError("no row " + fileName);
    }

    @Test
    public void findsApkFilesAndInstallsOrOpens() throws Exception {
        // The installed Notes is version 5, so the files at versions 3 and 7 fall on either side
        // of it.
        AppInstallFragmentTest.install(app, "com.example.notes", "Notes", 5, System.currentTimeMillis(), false);
        apk("game.apk", "com.example.game", 1);
        apk("notes_old.apk", "com.example.notes", 3);
        apk("notes_new.apk", "com.example.notes", 7);
        RecyclerView rv = openApkPage(3);
        // A package not on the device, one older than the installed version and one newer each get
        // their own label.
        assertEquals("未安装", AppInstallFragmentTest.text(row(rv, "game.apk"), R.id.tv_apk_desc));
        assertEquals("已安装", AppInstallFragmentTest.text(row(rv, "notes_old.apk"), R.id.tv_apk_desc));
        assertEquals("新版本", AppInstallFragmentTest.text(row(rv, "notes_new.apk"), R.id.tv_apk_desc));
        assertEquals("版本：7.0", AppInstallFragmentTest.text(row(rv, "notes_new.apk"), R.id.tv_apk_version));
        // The older APK's button opens the installed app instead of installing it.
        assertEquals("打开", AppInstallFragmentTest.text(row(rv, "notes_old.apk"), R.id.tv_apk_open));

        row(rv, "game.apk").performClick(); // a row tap expands the row
        assertEquals(View.VISIBLE, row(rv, "game.apk").findViewById(R.id.ll_apk_item_extension).getVisibility());
        // With install permission granted, the button starts the system installer with the APK
        // mime type and a content URI, not a file path.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        row(rv, "game.apk").findViewById(R.id.tv_apk_open).performClick();
        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals("content", installer.getData().getScheme());

        row(rv, "notes_old.apk").findViewById(R.id.tv_apk_open).performClick();
        assertEquals("com.example.notes", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());

        // Without install permission, the button sends the user to the unknown-sources setting
        // first.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        row(rv, "notes_new.apk").findViewById(R.id.tv_apk_open).performClick();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).getNextStartedActivity().getAction());
        // The user leaves the page, then grants: the waiting thread ends without touching the gone page.
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        // Background threads are watched through the default handler, which is restored in finally
        // so later tests keep the previous one.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
        try {
            controller.pause().stop().destroy();
            shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
            // Gives the waiting thread 600 ms to see the grant and end; any exception it throws
            // lands in crashes.
            Thread.sleep(600);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        assertEquals(List.of(), crashes);
    }

    @Test
    public void deleteIsForMembersAndDeletesExactlyTheSelectedFiles() throws IOException {
        Session.server();
        File a = apk("a.apk", "com.example.a", 1);
        File b = apk("b.apk", "com.example.b", 1);
        File keep = apk("keep.apk", "com.example.keep", 1);
        RecyclerView rv = openApkPage(3);
        // A long press selects a.apk; on this page the tick is a drawable resource.
        row(rv, "a.apk").performLongClick();
        CategoryAppsActivityTest.layout(activity);
        assertEquals(R.drawable.check_box_z3_04, AppInstallFragmentTest.tick(rv, rv.getChildAdapterPosition(row(rv, "a.apk"))));
        row(rv, "b.apk").findViewById(R.id.file_selected).performClick();
        // The delete bar lies outside the RecyclerView, two parents up.
        View page = (View) rv.getParent().getParent();
        assertEquals("删除(2)", ((TextView) page.findViewById(R.id.btn_apps_delete)).getText().toString());
        page.findViewById(R.id.btn_apps_delete).performClick();
        // Without membership nothing is deleted and the VIP page opens.
        assertEquals(VipActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.exists() && b.exists());

        Session.signInAsMember();
        page.findViewById(R.id.btn_apps_delete).performClick();
        // Deletion runs behind a ProgressDialog and ends with a success toast, having removed
        // exactly the two selected files and their rows.
        Session.await(() -> "操作成功".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertFalse(a.exists() || b.exists());
        assertTrue(keep.exists());
        CategoryAppsActivityTest.layout(activity);
        assertEquals(1, rv.getChildCount());
        assertEquals("keep.apk", AppInstallFragmentTest.text(rv.getChildAt(0), R.id.tv_apk_name));
        // The selection is cleared, so the delete bar hides.
        assertEquals(View.GONE, page.findViewById(R.id.button_layout2).getVisibility());

        // A file reappears at a deleted path, but the list is not rescanned for it.
        apk("a.apk", "com.example.a", 1); // the same file is downloaded again
        // The toast text will repeat, so the wait counts toasts instead of comparing text.
        int toasts = ShadowToast.shownToastCount();
        row(rv, "keep.apk").performLongClick();
        page.findViewById(R.id.btn_apps_delete).performClick();
        Session.await(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals("操作成功", ShadowToast.getTextOfLatestToast());
        assertFalse(keep.exists());
        // Only keep.apk, the current selection, is deleted; the new a.apk, at a path selected
        // earlier, stays.
        assertTrue(a.exists());
    }
}
