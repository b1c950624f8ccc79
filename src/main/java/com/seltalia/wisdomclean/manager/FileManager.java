/*
 * Queries MediaStore for videos or audio, newest added first, skipping rows whose file no longer
 * exists. A list of file beans goes to the listener on the calling thread before the cursor
 * closes.
 */
package com.seltalia.wisdomclean.manager;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.format.DateUtils;

import com.seltalia.wisdomclean.mvp.model.FileBean;

import java.io.File;
import java.util.ArrayList;

/** Finds the device's media files through MediaStore and answers on the calling thread. */
public class FileManager {

    public interface FileListListener {
        void onFilesLoaded(ArrayList<FileBean> fileList);
    }

    /** Every video MediaStore knows of (name, path, duration text, path, size); null when the query fails. */
    public static void scanVideoFiles(Context context, FileListListener listener) {
        loadMedia(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, listener);
    }

    /** Every audio file MediaStore knows of, in the same form as the videos. */
    public static void loadAudioFiles(Context context, FileListListener listener) {
        loadMedia(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, listener);
    }

    private static void loadMedia(Context context, Uri uri, FileListListener listener) {
        // These constants name columns the audio table shares, so one projection serves both
        // tables.
        String[] projection = {MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.DURATION, MediaStore.Video.Media.SIZE};
        try (Cursor cursor = context.getContentResolver().query(uri,
                projection, null, null, MediaStore.Video.Media.DATE_ADDED + " DESC")) {
            if (cursor == null) {
                listener.onFilesLoaded(null);
                return;
            }
            ArrayList<FileBean> list = new ArrayList<>();
            while (cursor.moveToNext()) {
                String path = cursor.getString(1);
                // MediaStore can still list files that have since been removed.
                if (path == null || !new File(path).exists()) continue;
                list.add(new FileBean(cursor.getString(0), path,
                        DateUtils.formatElapsedTime(cursor.getLong(2) / 1000), path, cursor.getLong(3)));
            }
            // A query with no rows gives an empty list; only a failed query gives null.
            listener.onFilesLoaded(list);
        }
    }

    public static void loadVideoFiles(Context context, FileListListener listener) {
        // Same as scanVideoFiles.
        scanVideoFiles(context, listener);
    }
}
