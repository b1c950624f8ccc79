/*
 * Runs one scan of the one-click clean on an AsyncTask and reports a flat list of ScanResults.
 * Running apps come from the activity manager, one per first package name. The system-cache group
 * reuses CacheScanTask.findCaches and expands each cache folder into its files. Temp and ad junk
 * share one walk of the whole external storage and differ only in the filter. Both onPreExecute
 * and onPostExecute call the callback without a null check, so it must be set.
 */
package scanner;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Debug;
import android.os.Environment;

import com.seltalia.wisdomclean.MintsApplication;
import com.seltalia.wisdomclean.clean.bean.JunkItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import task.CacheScanTask;
import task.FileScanTask;

/**
 * Scans one group of the one-click clean: 0 running apps, 1 system cache, 2 temp files, 3 ad junk.
 * onStart comes before the work, the result after it, both on the main thread.
 */
public class CleanScanTask extends AsyncTask<Void, Void, List<ScanResult>> {
    public static final int TYPE_RUNNING = 0;
    public static final int TYPE_CACHE = 1;
    public static final int TYPE_TEMP = 2;
    public static final int TYPE_AD = 3;
    /** Folders that apps fill with downloaded ads. */
    private static final Set<String> AD_DIRS = new HashSet<>(Arrays.asList("ad", "ads", ".ad", "adcache", "ad_cache", "splashad", "splash_ad"));

    public interface ScanCallback {
        void onScanResult(List<ScanResult> scanResult);

        void onStart();
    }

    private final int taskType;
    private final ScanCallback callback;

    public CleanScanTask(int taskType, ScanCallback callback) {
        this.taskType = taskType;
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        callback.onStart();
    }

    @Override
    protected List<ScanResult> doInBackground(Void... voids) {
        Context context = MintsApplication.getContext();
        List<ScanResult> results = new ArrayList<>();
        if (taskType == TYPE_RUNNING) {
            scanRunning(context, results);
        } else if (taskType == TYPE_CACHE) {
            for (JunkItem cache : CacheScanTask.findCaches(context)) {
                List<File> files = new ArrayList<>();
                FileScanTask.walk(new File(cache.getPath()), files);
                // Each file keeps its cache's package name, which is "android" for the system
                // folders.
                for (File f : files) results.add(fileResult(f, cache.getPackageName()));
            }
        } else {
            // Any type other than 0 and 1 ends up here, and any type but 2 is filtered as ad junk.
            List<File> files = new ArrayList<>();
            // Unlike FileScanTask, this walk includes the Android folder.
            FileScanTask.walk(Environment.getExternalStorageDirectory(), files);
            for (File f : files) {
                String name = f.getName().toLowerCase(Locale.ROOT);
                boolean temp = name.endsWith(".tmp") || name.endsWith(".temp");
                // Only the immediate folder counts: sdcard/x/Ads/a.jpg matches through "ads", but
                // sdcard/ads/sub/a.jpg does not, since its parent is "sub".
                boolean ad = f.getParentFile() != null && AD_DIRS.contains(f.getParentFile().getName().toLowerCase(Locale.ROOT));
                if (taskType == TYPE_TEMP ? temp : ad) results.add(fileResult(f, ""));
            }
        }
        return results;
    }

    private ScanResult fileResult(File f, String packageName) {
        return new ScanResult(taskType, f.getName(), f.length(), f.getAbsolutePath(), packageName);
    }

    /** One result per running app, sized by the memory its process holds. */
    private void scanRunning(Context context, List<ScanResult> results) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        PackageManager pm = context.getPackageManager();
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes == null) return;
        Set<String> seen = new HashSet<>();
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            // A process is keyed by its first package, or by its process name when it lists none;
            // later processes with the same key are skipped.
            String pkg = process.pkgList != null && process.pkgList.length > 0 ? process.pkgList[0] : process.processName;
            if (!seen.add(pkg)) continue;
            String name = pkg;
            try {
                // The app label replaces the package name only when the package is found.
                name = String.valueOf(pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)));
            } catch (PackageManager.NameNotFoundException ignored) {
            }
            long size = 0;
            try {
                Debug.MemoryInfo[] memory = am.getProcessMemoryInfo(new int[]{process.pid});
                // Total PSS is in kilobytes, so 2048 becomes 2,097,152 bytes; a failed lookup
                // leaves the size at 0.
                if (memory != null && memory.length > 0) size = memory[0].getTotalPss() * 1024L;
            } catch (RuntimeException ignored) {
            }
            // Running-app results have no path.
            results.add(new ScanResult(TYPE_RUNNING, name, size, null, pkg));
        }
    }

    @Override
    protected void onPostExecute(List<ScanResult> results) {
        callback.onScanResult(results);
    }
}
