/*
 * Each opener wraps the file in a content URI from the FileProvider and builds a VIEW intent with
 * the given MIME type; the caller starts it. openText can take a ready URI string instead.
 */
package com.seltalia.wisdomclean.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.seltalia.wisdomclean.MintsApplication;

import java.io.File;

/** VIEW intents that open a file in another app, handing it out through the app's FileProvider. */
public class FileOpenIntents {

    private static Intent view(Context context, String path, String type) {
        // The authority must match the provider declared in the manifest, and the file must lie
        // under its configured paths, or getUriForFile throws IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(path));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The read grant lets the receiving app open the content URI, and the new-task flag allows
        // starting it from a context that isn't an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(uri, type);
        return intent;
    }

    public static Intent openApk(Context context, String path) {
        return view(context, path, "application/vnd.android.package-archive");
    }

    public static Intent openOther(Context context, String path) {
        // The wildcard type offers every viewer.
        return view(context, path, "*/*");
    }

    public static Intent openAudio(Context context, String path) {
        return view(context, path, "audio/*");
    }

    public static Intent openVideo(Context context, String path) {
        return view(context, path, "video/*");
    }

    public static Intent openImage(Context context, String path) {
        return view(context, path, "image/*");
    }

    /** A text file; isUri says that param is already a uri rather than a file path. */
    public static Intent openText(String param, boolean isUri) {
        if (!isUri) return view(MintsApplication.getContext(), param, "text/plain");
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The uri is used as given, without going through the FileProvider.
        intent.setDataAndType(Uri.parse(param), "text/plain");
        return intent;
    }
}
