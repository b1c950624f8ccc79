/*
 * Replaces the primary clip with plain text labelled "text". It uses the application context, so
 * callers need no context of their own.
 */
package com.seltalia.wisdomclean.utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.seltalia.wisdomclean.MintsApplication;

/** Puts text on the system clipboard. */
public class ClipboardUtils {

    public static void copy(String text) {
        ClipboardManager cm = (ClipboardManager) MintsApplication.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setPrimaryClip(ClipData.newPlainText("text", text));
    }
}
