/*
 * Implemented by the scan's caller; CacheScanTask and FileScanTask call all three methods on their
 * worker thread.
 */
package listener;

import com.seltalia.wisdomclean.clean.bean.JunkItem;

import java.util.ArrayList;

/** What a junk scan reports: its start, every item it finds, and the full list at the end. */
public interface JunkScanListener {
    void onStart();

    void onProgress(JunkItem item);

    void onFinish(ArrayList<JunkItem> items);
}
