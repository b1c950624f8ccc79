/*
 * Queries MediaStore's external images, newest modified first, and skips rows whose file is gone.
 * The rest are grouped by album name, and the folders go to the callback before the cursor closes.
 */
package com.seltalia.wisdomclean.manager;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.seltalia.wisdomclean.mvp.model.Folder;
import com.seltalia.wisdomclean.mvp.model.Image;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/** Reads the device's images through MediaStore, newest first, grouped into one Folder per album (bucket). */
public class AlbumManager {

    public interface AlbumCallback {
        void onAlbumsLoaded(ArrayList<Folder> list);
    }

    /** Answers on the calling thread; null when the query fails. */
    public static void queryAlbums(Context context, AlbumCallback callback) {
        // The reads below use these positions: 0 id, 1 path, 2 name, 3 size, 4 album.
        String[] projection = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.SIZE,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME};
        // Errors thrown by the query or by the callback are not caught here; try-with-resources
        // still closes the cursor.
        try (Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection, null, null, MediaStore.Images.Media.DATE_MODIFIED + " DESC")) {
            if (cursor == null) {
                callback.onAlbumsLoaded(null);
                return;
            }
            // Insertion order is kept, so the album holding the newest image comes first.
            LinkedHashMap<String, Folder> folders = new LinkedHashMap<>();
            while (cursor.moveToNext()) {
                String path = cursor.getString(1);
                if (path == null || !new File(path).exists()) continue;
                String bucket = cursor.getString(4);
                // Keyed by album name alone: same-named albums in different folders merge, and a
                // null name is its own key, shown as empty.
                Folder folder = folders.get(bucket);
                if (folder == null) {
                    folder = new Folder(bucket == null ? "" : bucket, new ArrayList<>());
                    folders.put(bucket, folder);
                }
                folder.getImages().add(new Image(path, cursor.getString(2), cursor.getLong(3),
                        ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0))));
            }
            // Albums are created only for existing files, so none is empty; no images gives an
            // empty list, not null.
            callback.onAlbumsLoaded(new ArrayList<>(folders.values()));
        }
    }
}
