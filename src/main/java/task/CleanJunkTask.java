/*
 * Deletes each item's target on the worker thread and calls the listener from there. A folder item
 * loses all its contents but the folder stays; a file item is itself deleted. Each item is
 * reported after its deletion attempt.
 */
package task;

import android.content.Context;
import android.os.AsyncTask;

import com.seltalia.wisdomclean.clean.bean.JunkItem;

import java.io.File;
import java.util.ArrayList;

import listener.CleanListener;

/** Deletes the given junk items: a file item's file, a cache item's folder contents. */
public class CleanJunkTask extends AsyncTask<ArrayList<JunkItem>, Void, Void> {
    private final CleanListener listener;

    public CleanJunkTask(Context context, CleanListener listener) {
        this.listener = listener;
    }

    @SafeVarargs
    @Override
    protected final Void doInBackground(ArrayList<JunkItem>... lists) {
        listener.onStart();
        if (lists.length > 0 && lists[0] != null) {
            // Iterates over a copy, so the caller may change its own list in the meantime.
            for (JunkItem item : new ArrayList<>(lists[0])) {
                if (isCancelled()) return null; // the screen that started it is gone
                File file = new File(item.getPath());
                if (file.isDirectory()) {
                    File[] children = file.listFiles();
                    if (children != null) for (File child : children) delete(child);
                } else {
                    file.delete();
                }
                listener.onProgress(item);
            }
        }
        // A cancelled run returns earlier and never reaches onFinish.
        listener.onFinish();
        return null;
    }

    /**
     * Depth first, so a folder is emptied before its own delete; for a plain file listFiles is
     * null and the file is deleted at once.
     */
    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) delete(child);
        file.delete();
    }
}
