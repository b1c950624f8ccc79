/*
 * Implemented by whoever runs a clean; CleanJunkTask calls these methods from its worker thread.
 */
package listener;

import com.seltalia.wisdomclean.clean.bean.JunkItem;

/** What a junk clean reports: its start, every item it removed, and its end. */
public interface CleanListener {
    void onProgress(JunkItem item);

    void onFinish();

    void onStart();
}
