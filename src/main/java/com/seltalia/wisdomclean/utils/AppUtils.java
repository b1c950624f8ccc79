/*
 * Package helpers for the app list. They start the system uninstall screen or an app's launcher
 * activity, measure how much storage a package takes, and shorten storage paths for display.
 * getPkgSize writes its result into the AppBean it is given and returns that same object.
 */
package com.seltalia.wisdomclean.utils;

import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Process;
import android.os.storage.StorageManager;
import android.text.format.Formatter;

import com.seltalia.wisdomclean.mvp.model.AppBean;

import java.io.File;
import java.lang.reflect.InvocationTargetException;

public class AppUtils {

    /** Opens the system's uninstall screen for the package. */
    public static void uninstallApp(Context context, String packageName) {
        Intent intent = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + packageName));
        // Starting an activity from a context that isn't an Activity throws unless it runs in a
        // new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** Starts the package's launcher activity, if it has one. */
    public static void openApp(Context context, String packageName) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        // A package with no launcher activity, such as one with only services, does nothing here.
        if (intent == null) return;
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void launchApp(Context context, String packageName) {
        openApp(context, packageName);
    }

    /**
     * Fills bean's codeSize with the space the package takes: app, data and cache from the storage
     * stats (O+), else the size of its installed APK.
     */
    public static AppBean getPkgSize(Context context, String packageName, AppBean bean)
            throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        // -1 marks that no size is known yet, and it selects the APK-file fallback below.
        long size = -1;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                StorageStatsManager ssm = (StorageStatsManager) context.getSystemService(Context.STORAGE_STATS_SERVICE);
                // Any failure here, such as lacking usage access for another package, sets -1 and
                // falls through to the fallback.
                StorageStats stats = ssm.queryStatsForPackage(StorageManager.UUID_DEFAULT, packageName, Process.myUserHandle());
                // For example, 40 MB of app, 10 MB of data and 2 MB of cache give 52 MB.
                size = stats.getAppBytes() + stats.getDataBytes() + stats.getCacheBytes();
            }
        } catch (Exception e) {
            size = -1;
        }
        if (size < 0) {
            try {
                ApplicationInfo ai = context.getPackageManager().getApplicationInfo(packageName, 0);
                if (ai.sourceDir != null) size = new File(ai.sourceDir).length();
            } catch (PackageManager.NameNotFoundException e) {
                // For an unknown package the bean is returned with its size left unset.
                return bean;
            }
        }
        if (size >= 0) bean.setCodeSize(Formatter.formatFileSize(context, size));
        return bean;
    }

    /** The path with its storage root replaced by a short name, for logs. */
    public static String formatPath(String path) {
        if (path == null) return "";
        String root = android.os.Environment.getExternalStorageDirectory().getAbsolutePath();
        // This is only a text prefix match. With root /storage/emulated/0, the path
        // /storage/emulated/0/DCIM/a.jpg becomes sdcard/DCIM/a.jpg.
        return path.startsWith(root) ? "sdcard" + path.substring(root.length()) : path;
    }
}
