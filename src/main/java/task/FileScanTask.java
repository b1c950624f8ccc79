/*
 * Collects every file under the external storage's top-level entries except the Android folder,
 * then classifies each by lower-cased extension into a JunkItem and drops the rest. Items reach
 * onProgress one by one only after the whole walk, and then onFinish gets the full list, all on
 * the worker thread. walk and sizeOf are static and shared with CacheScanTask and CleanScanTask.
 */
package task;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Environment;

import com.seltalia.wisdomclean.clean.bean.JunkItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import listener.JunkScanListener;

/**
 * Walks the external storage (its Android folder aside, which holds the app caches) for obsolete
 * APK files (group 2), log files (group 3) and temp files (group 4).
 */
public class FileScanTask extends AsyncTask<Void, Void, Void> {
    public static final int GROUP_OBSOLETE_APK = 2;
    public static final int GROUP_LOG_FILE = 3;
    public static final int GROUP_TEMP_FILE = 4;

    private final Context context;
    private final JunkScanListener listener;

    public FileScanTask(Context context, JunkScanListener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        listener.onStart();
        ArrayList<JunkItem> items = new ArrayList<>();
        File root = Environment.getExternalStorageDirectory();
        // Top-level entries are listed by hand so the Android folder can be skipped; a null
        // listing yields no items.
        File[] top = root.listFiles();
        List<File> files = new ArrayList<>();
        if (top != null) {
            for (File f : top) {
                if (!f.getName().equals("Android")) walk(f, files);
            }
        }
        for (File file : files) {
            JunkItem item = toItem(file);
            if (item == null) continue;
            items.add(item);
            listener.onProgress(item);
        }
        listener.onFinish(items);
        return null;
    }

    private JunkItem toItem(File file) {
        // Matching is case-insensitive, so "Setup.APK" counts as an APK while the shown name keeps
        // its case.
        String name = file.getName().toLowerCase(Locale.ROOT);
        JunkItem item = new JunkItem();
        item.setPath(file.getAbsolutePath());
        item.setName(file.getName());
        item.setSize(file.length());
        if (name.endsWith(".apk")) {
            item.setGroupType(GROUP_OBSOLETE_APK);
            readApk(item);
        } else if (name.endsWith(".log")) {
            item.setGroupType(GROUP_LOG_FILE);
            item.setAdvice("建议清理");
            item.setSelected(true);
        } else if (name.endsWith(".tmp") || name.endsWith(".temp")) {
            item.setGroupType(GROUP_TEMP_FILE);
            item.setAdvice("建议清理");
            item.setSelected(true);
        } else {
            return null;
        }
        return item;
    }

    /** An APK is obsolete (selected) when it is broken or its app is installed at its version or newer. */
    private void readApk(JunkItem item) {
        PackageManager pm = context.getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(item.getPath(), 0);
        if (archive == null) {
            item.setAdvice("安装包已损坏");
            item.setSelected(true);
            return;
        }
        item.setPackageName(archive.packageName);
        if (archive.applicationInfo != null) {
            // Pointing the paths at the file lets loadLabel read the label from the archive;
            // without application info, the file name stays as the name.
            archive.applicationInfo.sourceDir = item.getPath();
            archive.applicationInfo.publicSourceDir = item.getPath();
            item.setName(String.valueOf(archive.applicationInfo.loadLabel(pm)));
        }
        try {
            PackageInfo installed = pm.getPackageInfo(archive.packageName, 0);
            // With installed version 5, an archive of 5 or 4 is marked installed and selected,
            // while an archive of 6 is advised as an upgrade and left unselected.
            boolean old = installed.versionCode >= archive.versionCode;
            item.setAdvice(old ? "已安装" : "可升级");
            item.setSelected(old);
        } catch (PackageManager.NameNotFoundException e) {
            // An APK for an app that is not installed is left unselected.
            item.setAdvice("未安装");
            item.setSelected(false);
        }
    }

    /** Adds every file under dir (or dir itself when it is a file) to out. */
    public static void walk(File dir, List<File> out) {
        // A missing path is neither a file nor listable, so it adds nothing; hidden files are
        // included.
        if (dir.isFile()) {
            out.add(dir);
            return;
        }
        File[] children = dir.listFiles();
        // Unreadable folders list as null and are skipped rather than failing the walk.
        if (children == null) return;
        for (File child : children) walk(child, out);
    }

    /** The total size of the files under dir. */
    public static long sizeOf(File dir) {
        List<File> files = new ArrayList<>();
        walk(dir, files);
        long size = 0;
        // A plain file counts as its own length, and a missing path sums to 0.
        for (File f : files) size += f.length();
        return size;
    }
}
