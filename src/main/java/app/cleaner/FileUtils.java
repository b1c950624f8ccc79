/*
 * Static helpers for file operations: a main-thread hand-off that finishes a delete, content URIs
 * through the app's FileProvider, and recursive counting and flattening of folder trees. SD-card
 * files are reached through a document tree the user granted, since they can't be written by path.
 * The media scanner is told of changes by path.
 */
package app.cleaner;

import android.content.Context;
import android.content.UriPermission;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;

import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import storage.ExternalFile;

/**
 * File helpers of the file operations: counting, SD-card (document tree) access, media scanner.
 */
public class FileUtils {

    public interface Callback {
        void onFinished();
    }

    /** Lets a delete go ahead: the callback runs on the main thread. */
    public static void delete(Context context, final Callback callback) {
        // Deletes nothing itself: it only posts the callback to the main looper, so the callback
        // runs after the current main-thread work even when this is called from the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onFinished();
            }
        });
    }

    /** A content URI for the file, through the app's FileProvider. */
    public static Uri getFileUri(Context context, File file) {
        // The authority must match a declared FileProvider, and the file must lie under that
        // provider's configured paths, or getUriForFile throws IllegalArgumentException.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }

    /** The number of files and folders in f, f itself included. */
    public static int countFiles(File f) {
        // Starts at 1 for f itself; a plain file or an unreadable folder lists null and counts 1,
        // and a folder holding two files counts 3.
        int count = 1;
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) count += countFiles(c);
        }
        return count;
    }

    /** The sources with everything under them (files and folders). */
    public static List<File> listAllFiles(List<File> sources) {
        if (sources == null) return null;
        List<File> all = new ArrayList<>();
        for (File f : sources) {
            if (f != null) addAll(f, all);
        }
        return all;
    }

    private static void addAll(File f, List<File> out) {
        out.add(f);
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) addAll(c, out);
        }
    }

    /** Whether the file is on a removable volume (an SD card), which is written through the document tree. */
    public static boolean isExternalStorage(File f) {
        if (f == null) return false;
        // Paths under the primary external storage are taken as not removable without asking; for
        // other paths the query throws IllegalArgumentException when they are on no known volume,
        // which is read as false.
        if (f.getAbsolutePath().startsWith(Environment.getExternalStorageDirectory().getAbsolutePath())) return false;
        try {
            return Environment.isExternalStorageRemovable(f);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * The document for the file under a document tree the user granted (persisted URI permission)
     * whose volume holds the file; null when there is none.
     */
    public static ExternalFile getExternalFile(Context context, File file) {
        String path = file.getAbsolutePath();
        for (UriPermission p : context.getContentResolver().getPersistedUriPermissions()) {
            if (!p.isWritePermission()) continue;
            Uri tree = p.getUri();
            String docId = DocumentsContract.getTreeDocumentId(tree);
            int colon = docId.indexOf(':');
            if (colon < 0) continue;
            // Tree document ids have the form volume:relative path, e.g. "ABCD-1234:Music" gives
            // base "/storage/ABCD-1234/Music"; a root grant "ABCD-1234:" leaves a trailing slash
            // that the next lines trim.
            String volume = docId.substring(0, colon);
            String base = "/storage/" + volume + "/" + docId.substring(colon + 1);
            if (base.endsWith("/")) base = base.substring(0, base.length() - 1);
            // Requiring the slash keeps a base of ".../Music" from matching ".../Music2".
            if (!path.equals(base) && !path.startsWith(base + "/")) continue;
            DocumentFile doc = DocumentFile.fromTreeUri(context, tree);
            String rest = path.substring(base.length());
            // For ".../Music/a/b.mp3" the rest "/a/b.mp3" splits into "", "a", "b.mp3"; the empty
            // part is skipped and each name is looked up one level deeper.
            for (String name : rest.split("/")) {
                if (name.isEmpty() || doc == null) continue;
                DocumentFile child = doc.findFile(name);
                // The first matching grant decides: a missing step returns null without trying
                // other grants.
                if (child == null) return null;
                doc = child;
            }
            return doc == null ? null : new ExternalFile(doc);
        }
        return null;
    }

    /** Tells the media scanner the file changed (created or deleted). */
    public static void notifyMediaScanner(Context context, String path) {
        // No MIME types and no completion callback are given, so the scan is requested and not
        // awaited.
        MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
    }
}
