package com.seltalia.wisdomclean.utils;

import android.os.Build;

public class AppConfig {
    /** A loading animation can jump to its end only where AnimatorSet.setCurrentPlayTime exists (API 26). */
    public static boolean shouldSkipLoading() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    /** From Android 10 (scoped storage) media is loaded by content URI instead of by path. */
    public static boolean shouldLoadByUri() {
        return isAndroidQ();
    }

    public static boolean isAndroidQ() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }
}
