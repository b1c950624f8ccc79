/*
 * Makes FileBean rows from a path. All three methods read the file's name, last-modified time and
 * length, and differ in the shown name and the thumbnail model they pass. A missing file reads as
 * length 0 and time 0.
 */
package com.seltalia.wisdomclean.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.seltalia.wisdomclean.mvp.model.FileBean;

import java.io.File;

/** Builds the rows of the file-kind lists from a path: name, modification date, thumbnail model and size. */
public class FileBeanFactory {

    /** An APK row, named by the app label inside the APK when it can be read, else by the file name. */
    public static FileBean createApkBean(Context context, String path) {
        File file = new File(path);
        String name = file.getName();
        PackageManager pm = context.getPackageManager();
        // Parses the archive without installing it. The result is null when the file can't be
        // read, which keeps the file name.
        PackageInfo info = pm.getPackageArchiveInfo(path, 0);
        if (info != null && info.applicationInfo != null) {
            ApplicationInfo app = info.applicationInfo;
            // Pointing both source dirs at the file lets loadLabel read the label from the APK's
            // own resources.
            app.sourceDir = path;
            app.publicSourceDir = path;
            name = app.loadLabel(pm).toString();
        }
        // The path itself serves as the thumbnail model.
        return new FileBean(name, path, FileSizeFormatter.INSTANCE.formatDate(file.lastModified()), path, file.length());
    }

    /** An archive row; archives have no thumbnail, so the list shows its placeholder. */
    public static FileBean createArchiveBean(String path) {
        File file = new File(path);
        return new FileBean(file.getName(), path, FileSizeFormatter.INSTANCE.formatDate(file.lastModified()), "", file.length());
    }

    /** Any other file; Glide shows a thumbnail for images and videos and the placeholder for the rest. */
    public static FileBean createFileBean(Context context, String path) {
        File file = new File(path);
        return new FileBean(file.getName(), path, FileSizeFormatter.INSTANCE.formatDate(file.lastModified()), path, file.length());
    }
}
