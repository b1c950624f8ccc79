/*
 * Sums and empties the files under the internal and external cache directories, recursing into
 * subfolders; the directories themselves stay. getCacheSize formats the byte total in KB, MB or GB
 * with two decimals.
 */
package com.seltalia.wisdomclean.utils;

import android.content.Context;

import com.seltalia.wisdomclean.MintsApplication;

import java.io.File;
import java.math.BigDecimal;

/** Size and clearing of the app's cache directories (internal and external). */
public class CacheUtils {

    public static String getCacheSize(Context context) {
        // getExternalCacheDir returns null when external storage is unavailable, and folderSize
        // counts that as 0.
        long size = folderSize(context.getCacheDir()) + folderSize(context.getExternalCacheDir());
        return formatSize(size);
    }

    public static void clearCache() {
        Context context = MintsApplication.getContext();
        deleteContents(context.getCacheDir());
        deleteContents(context.getExternalCacheDir());
    }

    private static long folderSize(File dir) {
        if (dir == null || !dir.exists()) return 0;
        long size = 0;
        File[] files = dir.listFiles();
        if (files == null) return 0;
        for (File f : files) size += f.isDirectory() ? folderSize(f) : f.length();
        return size;
    }

    private static void deleteContents(File dir) {
        if (dir == null) return;
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File f : files) {
            // Children are deleted first, so the folder is empty before its own delete.
            if (f.isDirectory()) deleteContents(f);
            f.delete();
        }
    }

    private static String formatSize(long bytes) {
        double kb = bytes / 1024.0;
        // Anything below 1 KB reads "0KB". For example, 1536 bytes gives 1.50KB and 5242880 bytes
        // gives 5.00MB.
        if (kb < 1) return "0KB";
        double mb = kb / 1024;
        if (mb < 1) return scale(kb) + "KB";
        double gb = mb / 1024;
        if (gb < 1) return scale(mb) + "MB";
        return scale(gb) + "GB";
    }

    private static String scale(double value) {
        return new BigDecimal(value).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString();
    }
}
