/*
 * Builds one selected JunkItem for each cache folder that holds any bytes, sized by summing its
 * files. doInBackground runs the whole search before reporting, then replays each item to
 * onProgress and ends with onFinish, all on the worker thread. findCaches is static and needs only
 * a context, so CleanScanTask reuses it.
 */
package task;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Environment;

import com.seltalia.wisdomclean.clean.bean.JunkItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import listener.JunkScanListener;

/**
 * Finds the caches on the external storage: the system's thumbnail and lost-file folders
 * (group 0, system cache) and each installed app's Android/data/&lt;package&gt;/cache (group 1).
 */
public class CacheScanTask extends AsyncTask<Void, Void, Void> {
    public static final int GROUP_SYSTEM_CACHE = 0;
    public static final int GROUP_APP_CACHE = 1;
    /** Folders the system fills with caches, relative to the external storage. */
    public static final String[] SYSTEM_CACHE_DIRS = {".thumbnails", "DCIM/.thumbnails", "Pictures/.thumbnails", "LOST.DIR"};

    private final Context context;
    private final JunkScanListener listener;

    public CacheScanTask(Context context, JunkScanListener listener) {
        // Only the application context is kept, so the task holds no activity.
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        listener.onStart();
        ArrayList<JunkItem> items = findCaches(context);
        for (JunkItem item : items) listener.onProgress(item);
        listener.onFinish(items);
        return null;
    }

    /** One selected item per non-empty cache folder. */
    public static ArrayList<JunkItem> findCaches(Context context) {
        ArrayList<JunkItem> items = new ArrayList<>();
        File root = Environment.getExternalStorageDirectory();
        for (String dir : SYSTEM_CACHE_DIRS) {
            File folder = new File(root, dir);
            long size = FileScanTask.sizeOf(folder);
            // A folder that is missing or empty sums to 0 and is left out; system items carry
            // "android" as their package.
            if (size > 0) items.add(item(GROUP_SYSTEM_CACHE, dir, "android", folder, size));
        }
        PackageManager pm = context.getPackageManager();
        List<PackageInfo> packages = pm.getInstalledPackages(0);
        for (PackageInfo info : packages) {
            // The cache path is built for every installed package, whether or not that package has
            // one.
            File folder = new File(root, "Android/data/" + info.packageName + "/cache");
            long size = FileScanTask.sizeOf(folder);
            if (size <= 0) continue;
            ApplicationInfo app = info.applicationInfo;
            // Without application info, the package name serves as the label.
            String label = app != null ? String.valueOf(app.loadLabel(pm)) : info.packageName;
            items.add(item(GROUP_APP_CACHE, label, info.packageName, folder, size));
        }
        return items;
    }

    private static JunkItem item(int group, String name, String packageName, File folder, long size) {
        JunkItem item = new JunkItem();
        item.setGroupType(group);
        item.setName(name);
        item.setPackageName(packageName);
        item.setPath(folder.getAbsolutePath());
        item.setSize(size);
        // Every cache item gets the same advice text and starts selected.
        item.setAdvice("建议清理");
        item.setSelected(true);
        return item;
    }
}
