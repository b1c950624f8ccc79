/*
 * Static checks of the running Android version, plus a reader for this application's manifest
 * meta-data.
 */
package com.seltalia.wisdomclean.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

public class AppConfig {
    /** A loading animation can jump to its end only where AnimatorSet.setCurrentPlayTime exists (API 26). */
    public static boolean shouldSkipLoading() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    /** From Android 10 (scoped storage) media is loaded by content URI instead of by path. */
    public static boolean shouldLoadByUri() {
        return isAndroidQ();
    }

    /**
     * Q is API 29.
     */
    public static boolean isAndroidQ() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    /** Reads the application's manifest meta-data (e.g. CHANNEL_NAME); "" where the key is not set. */
    public static String getString(Context context, String key) {
        try {
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            // A missing meta-data block or a missing key gives "". A non-string value comes back
            // as its toString text, so a number returns its digits.
            Object value = metaData != null ? metaData.get(key) : null;
            return value != null ? value.toString() : "";
        } catch (PackageManager.NameNotFoundException e) {
            // The lookup is for the app's own package; a failure is rethrown unchecked rather than
            // declared.
            throw new IllegalStateException(e);
        }
    }
}
