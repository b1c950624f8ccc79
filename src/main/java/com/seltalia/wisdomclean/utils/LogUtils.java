/*
 * Thin wrappers over android.util.Log: debug lines go under one fixed tag, and errors go under the
 * caller's tag.
 */
package com.seltalia.wisdomclean.utils;

import android.util.Log;

public class LogUtils {

    private static final String TAG = "wisdomclean";

    public static void log(String message) {
        Log.d(TAG, message);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }
}
