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
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HelperClassesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void mediaScanReceiverPassesTheMountedAction() {
        List<String> actions = new ArrayList<>();
        MediaScanReceiver receiver = MediaScanReceiver.register(app);
        receiver.setCallback(actions::add);
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///storage/sdcard1")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(Intent.ACTION_MEDIA_MOUNTED), actions);
    }

    @Test
    public void storageVolumesListsTheVolumePaths() {
        File sd = new File("/storage/1234-5678");
        shadowOf(app.getSystemService(StorageManager.class)).addStorageVolume(
                new StorageVolumeBuilder("sd", sd, "SD", Process.myUserHandle(), Environment.MEDIA_MOUNTED).build());
        assertArrayEquals(new String[]{sd.getPath()}, StorageVolumes.getVolumePaths(app));
    }

    @Test
    public void prefsHelperReadsManagerData() {
        assertNull(PrefsHelper.readPreference(app, "last_clean"));
        app.getSharedPreferences("manager_data", Context.MODE_PRIVATE).edit().putString("last_clean", "2024-05-01").commit();
        assertEquals("2024-05-01", PrefsHelper.readPreference(app, "last_clean"));
        assertEquals("2024-05-01", PrefsHelper.lastValue);
    }
}
