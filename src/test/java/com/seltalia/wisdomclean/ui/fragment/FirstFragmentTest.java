/*
 * Drives the home tab of the main screen by tapping tiles and reading the next started intent to
 * see which screen opened or which system page was requested. The click limiter is reset before
 * each test. Storage access is switched between granted and refused, through the runtime
 * permission or the all-files app-op. The tests check that a refusal leads to the system request
 * or a denial dialog, and never to the screen itself.
 */
package com.seltalia.wisdomclean.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.seltalia.wisdomclean.R;
import com.seltalia.wisdomclean.appmanagement.CategoryAppsActivity;
import com.seltalia.wisdomclean.bigfile.ActivityBigFile;
import com.seltalia.wisdomclean.ui.activitys.MainActivity;
import com.seltalia.wisdomclean.ui.activitys.VirusCleanActivity;
import com.seltalia.wisdomclean.ui.activitys.WxCleanActivity;
import com.seltalia.wisdomclean.ui.activitys.clean.AlbumCleanActivity;
import com.seltalia.wisdomclean.utils.FrequencyLimiter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import testutil.Session;

@RunWith(RobolectricTestRunner.class)
public class FirstFragmentTest {

    private MainActivity main;

    @Before
    public void launch() {
        FrequencyLimiter.isFastClick(0); // the limiter is static: start from a tap elsewhere
        Session.server();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Reads and consumes the next started intent. It returns the target class name, or the action
     * when no component is named, as for the settings page and permission requests; it returns
     * null when the tap started nothing.
     */
    private String tap(int id) {
        main.findViewById(id).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        return next == null ? null : next.getComponent() == null ? next.getAction() : next.getComponent().getClassName();
    }

    /** The user's choice on the system's all-files access page. */
    private void allFilesAccess(int mode) {
        // Sets the all-files storage app-op for this app's uid and package, which decides where
        // the album tile leads in the test below.
        main.getSystemService(AppOpsManager.class).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                Process.myUid(), main.getPackageName(), mode);
    }

    @Test
    public void tilesOpenTheirScreens() {
        assertEquals(WxCleanActivity.class.getName(), tap(R.id.ll_main_weixin));
        assertNull(tap(R.id.ll_main_weixin)); // a fast second tap is dropped
        assertEquals(WxCleanActivity.class.getName(), tap(R.id.ll_main_weixin2));
        tap(R.id.ll_main_repeatfile);
        assertEquals("无需清理", ShadowToast.getTextOfLatestToast());
        tap(R.id.ll_main_vediocompress2);
        assertEquals("敬请期待", ShadowToast.getTextOfLatestToast());
        // API 35: without all-files access the album tile opens that setting, with it the album.
        ShadowEnvironment.addExternalDir("emulated/0"); // the device's shared storage volume
        allFilesAccess(AppOpsManager.MODE_ERRORED);
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, tap(R.id.ll_main_img));
        // The large-file tile still opens its screen while all-files access is refused.
        assertEquals(ActivityBigFile.class.getName(), tap(R.id.ll_main_bigfile));
        allFilesAccess(AppOpsManager.MODE_ALLOWED);
        assertEquals(AlbumCleanActivity.class.getName(), tap(R.id.ll_main_img));
    }

    @Test
    public void storageTilesAskThePermission() {
        // With write permission granted, both storage tiles open their screens directly.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertEquals(VirusCleanActivity.class.getName(), tap(R.id.ll_main_virus));
        assertEquals(CategoryAppsActivity.class.getName(), tap(R.id.ll_main_unused));

        shadowOf(main.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Once the permission is denied, the tap requests it instead of opening the screen.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, tap(R.id.ll_main_virus));
        Fragment home = main.getSupportFragmentManager().findFragmentByTag("tab0");
        // The request is handled by a child fragment of the home tab, found by tag, so the test
        // can answer it directly.
        Fragment asking = home.getChildFragmentManager().findFragmentByTag("permission.PermissionRequest");
        // Answers request code 1 with a denial. The looper is idled afterwards so that any posted
        // work, such as showing the dialog, runs before the dialog is read.
        asking.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        Dialog denied = ShadowDialog.getLatestDialog();
        assertTrue(denied.isShowing());
        assertEquals("缺少存储权限，请在设置中开启后重试",
                ((TextView) denied.findViewById(android.R.id.message)).getText().toString());
        // tap already consumed the permission request, so null here means the denial started
        // nothing further.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void aDismissedAskIsNoGrant() {
        shadowOf(main.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, tap(R.id.ll_main_unused));
        Fragment home = main.getSupportFragmentManager().findFragmentByTag("tab0");
        // the system answers a cancelled dialog with empty arrays
        home.getChildFragmentManager().findFragmentByTag("permission.PermissionRequest")
                .onRequestPermissionsResult(1, new String[0], new int[0]);
        // Empty arrays count as a refusal: the same denial dialog shows and no screen opens.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
