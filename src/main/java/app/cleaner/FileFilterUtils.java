/*
 * Static checks used when listing files: a MIME type guessed from the extension, a path filter
 * that drops hidden entries and media, a file filter that also needs a readable non-empty file
 * outside the app's data folder, and a display-name fallback.
 */
package app.cleaner;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;

/**
 * Which files the file lists show, their names and MIME types.
 */
public class FileFilterUtils {

    /** The MIME type from the file name's extension; any binary type when unknown. */
    public static String getMimeType(String fileName) {
        // Takes the last dot, so "a.tar.GZ" looks up "gz"; a null name or one without a dot falls
        // to the binary type.
        int dot = fileName == null ? -1 : fileName.lastIndexOf('.');
        String type = dot < 0 ? null
                : MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileName.substring(dot + 1).toLowerCase());
        return type == null ? "application/octet-stream" : type;
    }

    /** A path worth listing as a document: not empty, not hidden (no folder or file starting with a dot), not video or audio. */
    public static boolean isValidPath(String path) {
        // "/." catches a hidden folder or file anywhere along the path, e.g.
        // "/sdcard/.thumbs/a.jpg".
        if (TextUtils.isEmpty(path) || path.contains("/.")) return false;
        String type = getMimeType(path);
        // Unknown extensions come back as the binary type and so pass as documents.
        return !type.startsWith("video/") && !type.startsWith("audio/");
    }

    /** A readable, non-empty file, not in this app's own folders. */
    public static boolean isValidFile(Context context, String path) {
        if (TextUtils.isEmpty(path) || path.contains("/.")) return false;
        File f = new File(path);
        if (!f.isFile() || !f.canRead() || f.length() == 0) return false;
        return !path.contains("/Android/data/" + context.getPackageName());
    }

    /** The title, or else the file name from the path. */
    public static String displayName(String title, String path) {
        if (!TextUtils.isEmpty(title)) return title;
        return path == null ? null : new File(path).getName();
    }
}
