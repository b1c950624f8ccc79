/*
 * Deletes single files by path, can follow a delete with a media-scanner broadcast for the same
 * path, and takes an extension from the last name component of a path.
 */
package com.seltalia.wisdomclean.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

/** Deleting files, telling the media scanner, and a file's extension. */
public class FileUtils {

    /** Deletes the file at path; true when it is gone. */
    public static boolean deleteFile(String path) {
        return new File(path).delete();
    }

    /** Deletes the file at path and tells the media scanner that it is gone. */
    public static boolean deleteFile(String path, Context context) {
        // The broadcast goes out even when the delete failed, and the returned value reflects only
        // the delete.
        boolean deleted = deleteFile(path);
        notifyFileDeleted(path, context);
        return deleted;
    }

    /** Tells the media scanner to rescan path, so MediaStore drops a deleted file. */
    public static void notifyFileDeleted(String path, Context context) {
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        intent.setData(Uri.fromFile(new File(path)));
        context.sendBroadcast(intent);
    }

    /** The part of the file name after its last dot, or "" when there is none. */
    public static String getExtension(String path) {
        String name = new File(path).getName();
        // Only the name part is searched, so a dot in a folder name is ignored: "a.b/c" gives ""
        // and "x.tar.gz" gives "gz".
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }
}
