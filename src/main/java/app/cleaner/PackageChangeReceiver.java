/*
 * Relays package install and removal broadcasts, plus a custom file-observer broadcast, to one
 * PackageCallback as a package name or a path. register builds the filter, registers a new
 * receiver with the given context and returns it, so the caller can attach a callback and later
 * unregister. onReceive dispatches on the action.
 */
package app.cleaner;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.Log;

import com.seltalia.wisdomclean.utils.AppUtils;

public class PackageChangeReceiver extends BroadcastReceiver {
    public static interface PackageCallback {
        public void onPackageEvent(Intent intent, String packageName);
    }

    public static PackageChangeReceiver register(Context context) {
        PackageChangeReceiver receiver = new PackageChangeReceiver();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("file.manager.category.util.file_observer_broadcast");
        intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        // All three actions match only intents whose data uses the package scheme, which is how
        // package added and removed broadcasts carry the package name.
        intentFilter.addDataScheme("package");
        context.registerReceiver(receiver, intentFilter);

        return receiver;
    }

    private PackageCallback callback;

    public void setCallback(PackageCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (null == intent) {
            return;
        }
        // 获取mAction和包名
        String mAction = intent.getAction();
        String mData = intent.getDataString();
        switch (mAction) {
            case "file.manager.category.util.file_observer_broadcast":
                // For this action the callback's second argument is the value of the path extra,
                // not a package name.
                String path = intent.getStringExtra("path");
                Log.i("FileBroadcast", "onReceive: " + AppUtils.formatPath(path));
                if (callback != null) {
                    callback.onPackageEvent(intent, path);
                }
                break;
            // The data reads, for example, "package:com.example.app", and substring(8) cuts the
            // eight characters of "package:" to leave "com.example.app". Empty data ends handling
            // without calling the callback.
            case Intent.ACTION_PACKAGE_REMOVED:
                if (TextUtils.isEmpty(mData)) {
                    return;
                }
                if (callback != null) {
                    // 去掉 "package:" 前缀
                    callback.onPackageEvent(intent, mData.substring(8));
                }
                break;
            case Intent.ACTION_PACKAGE_ADDED:
                if (TextUtils.isEmpty(mData)) {
                    return;
                }
                if (callback != null) {
                    callback.onPackageEvent(intent, mData.substring(8));
                }
                break;
            default:
                break;
        }
    }
}
