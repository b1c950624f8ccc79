/*
 * Forwards media mount, unmount, eject, removal, sharing and scanner-finished broadcasts to one
 * MediaCallback as the bare action string. register creates a receiver, registers it with the
 * given context and returns it, so the caller can set the callback and later unregister it.
 */
package app.cleaner;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class MediaScanReceiver extends BroadcastReceiver {

    public static interface MediaCallback {
        public void onMediaEvent(String action);
    }

    public static MediaScanReceiver register(Context context) {
        MediaScanReceiver receiver = new MediaScanReceiver();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        intentFilter.addAction("android.intent.action.MEDIA_MOUNTED_ACTION");
        intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
        intentFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
        intentFilter.addAction(Intent.ACTION_MEDIA_SHARED);
        intentFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        // Media broadcasts carry a file URI, and a filter with no data scheme does not match
        // intents that have data.
        intentFilter.addDataScheme("file");
        context.registerReceiver(receiver, intentFilter);
        return receiver;
    }

    private MediaCallback callback;

    public void setCallback(MediaCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The callback is not null-checked, so it must be set before the first matching broadcast
        // arrives.
        callback.onMediaEvent(intent.getAction());
    }
}
