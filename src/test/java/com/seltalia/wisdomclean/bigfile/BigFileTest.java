/*
 * Exercises the big-file scan screen and its per-type list screen against files created on
 * Robolectric's external storage. The scan fills the shared FileCache lists that the list screen
 * reads, so list tests clear FileCache and fill it by hand instead of scanning. setUp installs a
 * MediaStore stub and fixes the reported storage size so header numbers are predictable. File type
 * numbers in intents are 0 for video, 1 for audio and 2 for documents, matching the cache lists
 * the tests pair them with.
 */
package com.seltalia.wisdomclean.bigfile;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import com.seltalia.wisdomclean.R;
import com.seltalia.wisdomclean.ui.activitys.VipActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import files.FileCache;
import files.FileItem;
import media.MediaStoreStub;
import permission.PermissionRequest;
import testutil.Session;

@RunWith(RobolectricTestRunner.class)
public class BigFileTest {
    private static final long MB = 1024 * 1024;
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * setLength gives the file exactly size bytes without writing them, so length() reads back
     * size; parent folders are created first because names include directories.
     */
    static File make(String name, long size) throws Exception {
        File f = new File(Environment.getExternalStorageDirectory(), name);
        f.getParentFile().mkdirs();
        try (RandomAccessFile r = new RandomAccessFile(f, "rw")) {
            r.setLength(size);
        }
        return f;
    }

    /**
     * Tries at most 300 rounds, each advancing the looper clock 50 ms (15 s of looper time in all)
     * and sleeping 5 ms of real time; the final assertTrue fails the test if the condition never
     * held.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
        assertTrue(condition.getAsBoolean());
    }

    static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Before
    public void setUp() {
        MediaStoreStub.install();
        // 4 KB blocks: 64 MB total, 20 MB free
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 16384, 5120, 5120);
    }

    @Test
    public void scanFillsTypeRowsHeaderAndRowOpensList() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        make("Movies/big.mp4", 6 * MB);
        make("Movies/small.mp4", 4 * MB);
        make("Music/song.mp3", 4 * MB);
        make("Documents/report.pdf", 7 * MB);
        make("Documents/note.pdf", 1 * MB);
        ActivityBigFile activity = Robolectric.buildActivity(ActivityBigFile.class).setup().get();
        RecyclerView rows = activity.findViewById(R.id.recyclerView);
        // The unit switching to MB and three bound rows signal that the scan has finished.
        waitFor(() -> text(activity, R.id.size_unit).equals("MB") && rows.getChildCount() == 3);

        // The asserts show 4 MB is too small to count for video (small.mp4 is left out) but enough
        // for audio (song.mp3 is kept), so the cutoff differs by type.
        assertEquals(1, FileCache.videoFiles().size());
        assertEquals("big.mp4", FileCache.videoFiles().get(0).getName());
        assertEquals(1, FileCache.audioFiles().size());
        assertEquals(1, FileCache.documentFiles().size());
        assertTrue(FileCache.documentFiles().get(0).getPath().endsWith("report.pdf"));
        // 17 is the big files' total, 6 + 4 + 7 MB; other space is 64 total minus 20 free minus 17
        // big, giving 27, and the bar fractions are those sizes over 64.
        assertEquals("17", text(activity, R.id.size_big));
        assertEquals("20 MB / 64 MB", text(activity, R.id.text_free));
        assertEquals("27 MB / 64 MB", text(activity, R.id.text_other));
        CategoryBar bar = activity.findViewById(R.id.category_bar);
        assertEquals(17f / 64, bar.getCategoryFraction(0), 0.001);
        assertEquals(27f / 64, bar.getCategoryFraction(1), 0.001);
        // Row 0 is the video row: one file, big.mp4 at 6 MB.
        assertEquals("1个文件 6.0MB", ((TextView) rows.getChildAt(0).findViewById(R.id.tv_type_state)).getText().toString());

        // Clicking the third row starts the list screen for documents, passed as file_type 2.
        rows.getChildAt(2).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivityBigFileList.class.getName(), next.getComponent().getClassName());
        assertEquals(2, next.getIntExtra("file_type", -1));
    }

    @Test
    public void deniedStorageShowsTipAndRowsStayEmpty() {
        ActivityBigFile activity = Robolectric.buildActivity(ActivityBigFile.class).setup().get();
        // The screen asks for storage through a fragment added under this tag; the test delivers a
        // denial to it directly.
        PermissionRequest.RequestFragment f = (PermissionRequest.RequestFragment)
                activity.getSupportFragmentManager().findFragmentByTag("permission.PermissionRequest");
        f.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        // Two seconds of looper time let the denial's tip dialog appear before it is read.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(message.getText().toString().contains("存储"));
        RecyclerView rows = activity.findViewById(R.id.recyclerView);
        assertEquals("暂无文件", ((TextView) rows.getChildAt(0).findViewById(R.id.tv_type_state)).getText().toString());
    }

    private ActivityBigFileList openList(int type) {
        ActivityBigFileList list = Robolectric.buildActivity(ActivityBigFileList.class,
                new Intent(app, ActivityBigFileList.class).putExtra("file_type", type)).setup().get();
        shadowOf(getMainLooper()).idle();
        return list;
    }

    /**
     * Size is read from disk so the entry matches what make wrote.
     */
    private static FileItem item(File f) {
        FileItem item = new FileItem();
        item.setName(f.getName());
        item.setPath(f.getPath());
        item.setSize(f.length());
        item.setDate("0");
        return item;
    }

    @Test
    public void listChecksCheckAllAndEmptyView() throws Exception {
        FileCache.clear();
        FileCache.videoFiles().add(item(make("a.mp4", 6 * MB)));
        FileCache.videoFiles().add(item(make("b.mp4", 8 * MB)));
        ActivityBigFileList list = openList(0);
        RecyclerView rv = list.findViewById(R.id.recyclerView_2);
        assertEquals("已选0项，共0 B", text(list, R.id.selected_size));
        // The second row is b.mp4, so one item of 8 MB is selected; check-all then adds a.mp4 for
        // 6 + 8 = 14 MB, and a second check-all clears everything.
        rv.getChildAt(1).performClick();
        assertEquals("已选1项，共8 MB", text(list, R.id.selected_size));
        list.findViewById(R.id.layout_check_all).performClick();
        assertEquals("已选2项，共14 MB", text(list, R.id.selected_size));
        list.findViewById(R.id.layout_check_all).performClick();
        assertEquals("已选0项，共0 B", text(list, R.id.selected_size));
        assertEquals(View.GONE, list.findViewById(R.id.empty_layout).getVisibility());

        // Only videos were cached, so the audio list, type 1, is empty and shows its empty view.
        assertEquals(View.VISIBLE, openList(1).findViewById(R.id.empty_layout).getVisibility());
    }

    @Test
    public void deleteNeedsMembership() throws Exception {
        FileCache.clear();
        FileCache.audioFiles().add(item(make("a.mp3", 4 * MB)));
        ActivityBigFileList list = openList(1);
        // Nobody is signed in as a member here, so the delete button leads to the membership
        // screen instead of deleting.
        list.findViewById(R.id.button).performClick();
        assertEquals(VipActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void memberDeletesExactlyTheCheckedFiles() throws Exception {
        Session.signInAsMember();
        FileCache.clear();
        File keep = make("keep.pdf", 6 * MB);
        File gone = make("gone.pdf", 6 * MB);
        File stuck = make("stuck.pdf/part", 6 * MB).getParentFile(); // a folder with something in it cannot be deleted
        FileCache.documentFiles().add(item(keep));
        FileCache.documentFiles().add(item(gone));
        FileCache.documentFiles().add(item(stuck));
        ActivityBigFileList list = openList(2);
        list.findViewById(R.id.button).performClick();
        assertEquals(app.getString(R.string.select_empty_warn), ShadowToast.getTextOfLatestToast());

        ((RecyclerView) list.findViewById(R.id.recyclerView_2)).getChildAt(1).performClick();
        list.findViewById(R.id.button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets work posted by the confirmed deletion finish before files and cache are
        // checked.
        shadowOf(getMainLooper()).idle();
        assertFalse(gone.exists());
        assertTrue(keep.exists());
        // The deleted entry leaves the cache, three down to two, so the list now holds keep.pdf
        // and the stuck folder.
        assertEquals(2, FileCache.documentFiles().size());
        assertEquals(app.getString(R.string.delete_success), ShadowToast.getTextOfLatestToast());

        // Row 1 is now the stuck folder, which cannot be removed while it holds a file; it stays
        // in the cache and no new toast is shown, as the unchanged count proves.
        int toasts = ShadowToast.shownToastCount();
        ((RecyclerView) list.findViewById(R.id.recyclerView_2)).getChildAt(1).performClick();
        list.findViewById(R.id.button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(stuck.exists());
        assertEquals(2, FileCache.documentFiles().size());
        assertEquals(toasts, ShadowToast.shownToastCount());
    }
}
