/*
 * Checks small helpers in app.cleaner: the media broadcast receiver, the copy task that asks the
 * user on name clashes, the storage volume listing and the preference reader. Each test builds its
 * input directly on Robolectric's application, file system and shadows, then reads back what the
 * helper returns or reports.
 */
package app.cleaner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.os.storage.StorageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import testutil.Session;

@RunWith(RobolectricTestRunner.class)
public class HelperClassesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void mediaScanReceiverPassesTheMediaActions() {
        List<String> actions = new ArrayList<>();
        // register attaches the receiver to the application; the callback, set afterwards, gets
        // each action string.
        MediaScanReceiver receiver = MediaScanReceiver.register(app);
        receiver.setCallback(actions::add);
        List<String> sent = List.of(Intent.ACTION_MEDIA_MOUNTED, Intent.ACTION_MEDIA_SCANNER_FINISHED, Intent.ACTION_MEDIA_EJECT);
        // Each broadcast carries a file URI, as media broadcasts do; delivery happens only when
        // the main looper is idled.
        for (String action : sent) app.sendBroadcast(new Intent(action, Uri.parse("file:///storage/sdcard1")));
        shadowOf(Looper.getMainLooper()).idle();
        // All three actions arrive, in the order they were sent.
        assertEquals(sent, actions);
    }

    @Test
    public void fileTaskCopiesOnAfterTheUsersChoiceOnANameClash() throws IOException {
        File from = new File(Environment.getExternalStorageDirectory(), "Documents/from");
        File to = new File(Environment.getExternalStorageDirectory(), "Documents/to");
        from.mkdirs();
        to.mkdirs();
        ShadowStatFs.registerStats(to, 1000, 1000, 1000); // free space on the storage
        // Both names exist in both folders, so every copy clashes.
        for (String name : new String[]{"a.txt", "b.txt"}) {
            Files.writeString(new File(from, name).toPath(), "new " + name);
            Files.writeString(new File(to, name).toPath(), "old " + name);
        }
        List<Integer> results = new ArrayList<>();
        FileOperationTask task = new FileOperationTask(app);
        // The task reports through messages on the main thread; a clash sends WHAT_CHOOSE with the
        // file name in obj, and the answer goes back through choose.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // a.txt is kept beside the old one, b.txt replaces it
                if (msg.what == FileOperationTask.WHAT_CHOOSE) task.choose("b.txt".equals(msg.obj), false);
                // Only the final WHAT_SUCCESS or WHAT_FAIL is recorded, so results holds one entry
                // once the task is done.
                if (msg.what == FileOperationTask.WHAT_SUCCESS || msg.what == FileOperationTask.WHAT_FAIL) results.add(msg.what);
            }
        };
        task.start(handler, List.of(new File(from, "a.txt"), new File(from, "b.txt")), to, 2);
        Session.await(() -> !results.isEmpty());
        // A single success, after two clashes.
        assertEquals(List.of(FileOperationTask.WHAT_SUCCESS), results);
        assertEquals("old a.txt", Files.readString(new File(to, "a.txt").toPath()));
        // Keeping both names the new copy a(1).txt, with the number before the extension, and
        // leaves the old a.txt untouched.
        assertEquals("new a.txt", Files.readString(new File(to, "a(1).txt").toPath()));
        assertEquals("new b.txt", Files.readString(new File(to, "b.txt").toPath()));
    }

    @Test
    public void storageVolumesListsTheVolumePaths() {
        File sd = new File("/storage/1234-5678");
        shadowOf(app.getSystemService(StorageManager.class)).addStorageVolume(
                new StorageVolumeBuilder("sd", sd, "SD", Process.myUserHandle(), Environment.MEDIA_MOUNTED).build());
        // Only the added volume is returned, as its path.
        assertArrayEquals(new String[]{sd.getPath()}, StorageVolumes.getVolumePaths(app));
    }

    @Test
    public void prefsHelperReadsManagerData() {
        // A missing key gives null.
        assertNull(PrefsHelper.readPreference(app, "last_clean"));
        // commit writes synchronously, so the value is there for the next read.
        app.getSharedPreferences("manager_data", Context.MODE_PRIVATE).edit().putString("last_clean", "2024-05-01").commit();
        assertEquals("2024-05-01", PrefsHelper.readPreference(app, "last_clean"));
        // lastValue keeps the most recent value read.
        assertEquals("2024-05-01", PrefsHelper.lastValue);
    }
}
