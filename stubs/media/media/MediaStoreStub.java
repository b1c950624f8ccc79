/*
 * A small stand-in for the device's MediaStore provider (authority "media"), for Robolectric, which has none.
 * It answers the app's queries on images, video, audio and files from the files really on the emulated
 * external storage: every query walks Environment.getExternalStorageDirectory() and the folder of the public
 * directories (Movies, DCIM...), which Robolectric keeps apart from it (no canned rows). Video and audio rows
 * carry the duration read from the file, as a device's media scanner reads it.
 * Supports the projection, a simple selection (col op ? / literal, AND, OR, LIKE), the sort order
 * ("col [asc|desc]", comma separated), an _id at the end of the uri, and openFile for a row's file.
 * Tests install it with media.MediaStoreStub.install().
 */
package media;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MediaStoreStub extends ContentProvider {

    private static final String[] COLUMNS = {"_id", "_data", "_size", "_display_name", "title", "mime_type",
            "date_modified", "date_added", "bucket_id", "bucket_display_name", "media_type", "duration", "width",
            "height"};

    /** Registers the stand-in for authority "media" with Robolectric's content resolver. */
    public static MediaStoreStub install() {
        return Robolectric.setupContentProvider(MediaStoreStub.class, MediaStore.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    private static String mimeOf(String name) {
        String ext = name.lastIndexOf('.') < 0 ? "" : name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        switch (ext) {
            case "jpg": case "jpeg": return "image/jpeg";
            case "png": return "image/png";
            case "gif": return "image/gif";
            case "webp": return "image/webp";
            case "bmp": return "image/bmp";
            case "mp4": return "video/mp4";
            case "3gp": return "video/3gpp";
            case "mkv": return "video/x-matroska";
            case "avi": return "video/avi";
            case "mov": return "video/quicktime";
            case "webm": return "video/webm";
            case "mp3": return "audio/mpeg";
            case "wav": return "audio/x-wav";
            case "aac": return "audio/aac";
            case "flac": return "audio/flac";
            case "ogg": return "audio/ogg";
            case "m4a": return "audio/mp4";
            case "amr": return "audio/amr";
            case "txt": return "text/plain";
            case "pdf": return "application/pdf";
            case "zip": return "application/zip";
            case "apk": return "application/vnd.android.package-archive";
            default: return "application/octet-stream";
        }
    }

    private static void walk(File dir, List<File> out) {
        File[] files = dir.listFiles();
        if (files == null) return;
        Arrays.sort(files);
        for (File f : files) {
            if (f.isDirectory()) walk(f, out);
            else out.add(f);
        }
    }

    /** The shared storage's roots: the storage directory and the public directories' folder, each once. */
    private static List<File> roots() {
        File storage = Environment.getExternalStorageDirectory().getAbsoluteFile();
        File shared = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getAbsoluteFile().getParentFile();
        String storagePrefix = storage.getPath() + File.separator;
        String sharedPrefix = shared.getPath() + File.separator;
        if (sharedPrefix.startsWith(storagePrefix)) return Arrays.asList(storage);
        if (storagePrefix.startsWith(sharedPrefix)) return Arrays.asList(shared);
        return Arrays.asList(storage, shared);
    }

    /** The play time in milliseconds that the file's own metadata gives, 0 when it gives none. */
    private static long durationOf(File f) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(f.getAbsolutePath());
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return duration == null ? 0L : Long.parseLong(duration);
        } catch (RuntimeException e) {
            return 0L;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    /** The table a uri names: images, video, audio, or "file" for everything. */
    private static String tableOf(Uri uri) {
        List<String> seg = uri.getPathSegments();
        return seg.size() > 1 ? seg.get(1) : "file";
    }

    private static Long idOf(Uri uri) {
        String last = uri.getLastPathSegment();
        return last != null && last.matches("\\d+") ? Long.valueOf(last) : null;
    }

    private List<Map<String, Object>> rows(Uri uri) {
        String table = tableOf(uri);
        Long id = idOf(uri);
        List<File> files = new ArrayList<>();
        for (File root : roots()) walk(root, files);
        List<Map<String, Object>> rows = new ArrayList<>();
        for (File f : files) {
            String mime = mimeOf(f.getName());
            String kind = mime.substring(0, mime.indexOf('/'));
            if (table.equals("images") && !kind.equals("image")) continue;
            if ((table.equals("video") || table.equals("audio")) && !kind.equals(table)) continue;
            // Row ids come from the absolute path's hash masked to non-negative, so a file keeps
            // its id across queries; the real provider assigns ids as rows are added.
            long rowId = f.getAbsolutePath().hashCode() & 0x7fffffffL;
            if (id != null && id != rowId) continue;
            String name = f.getName();
            File parent = f.getParentFile();
            Map<String, Object> row = new HashMap<>();
            row.put("_id", rowId);
            row.put("_data", f.getAbsolutePath());
            row.put("_size", f.length());
            row.put("_display_name", name);
            row.put("title", name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name);
            row.put("mime_type", mime);
            row.put("date_modified", f.lastModified() / 1000);
            // date_added repeats the modification time in seconds, while the real column holds the
            // time the row was added.
            row.put("date_added", f.lastModified() / 1000);
            row.put("bucket_id", (long) (parent.getAbsolutePath().hashCode() & 0x7fffffff));
            row.put("bucket_display_name", parent.getName());
            row.put("media_type", kind.equals("image") ? 1 : kind.equals("audio") ? 2 : kind.equals("video") ? 3 : 0);
            row.put("duration", kind.equals("video") || kind.equals("audio") ? durationOf(f) : 0L);
            // Width and height are always 0, whereas the real provider fills them in for images
            // and video.
            row.put("width", 0);
            row.put("height", 0);
            rows.add(row);
        }
        return rows;
    }

    // ---- selection: OR of ANDs of "col op value" terms, values from "?" args or literals ----

    private static int compare(Object a, String b) {
        if (a instanceof Number) {
            try {
                return Double.compare(((Number) a).doubleValue(), Double.parseDouble(b));
            } catch (NumberFormatException ignored) {
            }
        }
        return String.valueOf(a).compareTo(b);
    }

    private static boolean term(Map<String, Object> row, String t, String[] args, int[] next) {
        t = t.trim();
        while (t.startsWith("(") && t.endsWith(")")) t = t.substring(1, t.length() - 1).trim();
        String[] m = t.split("(?i)\\s*(<>|!=|>=|<=|=|>|<|\\bnot like\\b|\\blike\\b|\\bis not\\b|\\bis\\b)\\s*", 2);
        String op = t.substring(m[0].length(), t.length() - m[1].length()).trim().toLowerCase(Locale.ROOT);
        Object v = row.get(m[0].trim());
        String raw = m[1].trim();
        String value = raw.equals("?") ? args[next[0]++] : raw.replaceAll("^'|'$", "");
        switch (op) {
            case "=": return v != null && compare(v, value) == 0;
            case "!=": case "<>": return v == null || compare(v, value) != 0;
            case ">": return v != null && compare(v, value) > 0;
            case ">=": return v != null && compare(v, value) >= 0;
            case "<": return v != null && compare(v, value) < 0;
            case "<=": return v != null && compare(v, value) <= 0;
            case "is": return v == null;
            case "is not": return v != null;
            default:
                String regex = "(?i)" + value.replace(".", "\\.").replace("%", ".*").replace("_", ".");
                boolean like = v != null && String.valueOf(v).matches(regex);
                return op.equals("like") == like;
        }
    }

    private static boolean matches(Map<String, Object> row, String selection, String[] args) {
        if (selection == null || selection.trim().isEmpty()) return true;
        int[] next = {0};
        boolean any = false;
        for (String or : selection.split("(?i)\\s+or\\s+")) {
            boolean all = true;
            for (String and : or.split("(?i)\\s+and\\s+")) all &= term(row, and, args, next);
            any |= all;
        }
        return any;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> row : rows(uri)) {
            if (matches(row, selection, selectionArgs)) rows.add(row);
        }
        if (sortOrder != null && !sortOrder.trim().isEmpty()) {
            String[] keys = sortOrder.split(",");
            rows.sort((a, b) -> {
                for (String key : keys) {
                    String[] p = key.trim().split("\\s+");
                    Object x = a.get(p[0]);
                    Object y = b.get(p[0]);
                    int c = x instanceof Number && y instanceof Number
                            ? Double.compare(((Number) x).doubleValue(), ((Number) y).doubleValue())
                            : String.valueOf(x).compareTo(String.valueOf(y));
                    if (p.length > 1 && p[1].equalsIgnoreCase("desc")) c = -c;
                    if (c != 0) return c;
                }
                return 0;
            });
        }
        String[] cols = projection != null ? projection : COLUMNS;
        MatrixCursor cursor = new MatrixCursor(cols);
        for (Map<String, Object> row : rows) {
            Object[] values = new Object[cols.length];
            // A projected column the stub does not know comes back as null in every row, where the
            // real provider fails the query.
            for (int i = 0; i < cols.length; i++) values[i] = row.get(cols[i]);
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        List<Map<String, Object>> rows = rows(uri);
        if (idOf(uri) == null || rows.isEmpty()) throw new FileNotFoundException(uri.toString());
        // Opens the file read-only whatever the mode, whereas the real provider can open a row's
        // file for writing.
        return ParcelFileDescriptor.open(new File((String) rows.get(0).get("_data")), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        List<Map<String, Object>> rows = rows(uri);
        // Collection uris give null here, while the real provider answers them with a directory
        // MIME type.
        return idOf(uri) == null || rows.isEmpty() ? null : (String) rows.get(0).get("mime_type");
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Adds nothing and returns null, unlike the real provider, which inserts a row and returns
        // its uri.
        return null;
    }

    /** Deletes the files of the matching rows. */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = 0;
        for (Map<String, Object> row : rows(uri)) {
            if (matches(row, selection, selectionArgs) && new File((String) row.get("_data")).delete()) count++;
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Changes nothing and reports 0 rows, unlike the real provider, which updates the matching
        // rows.
        return 0;
    }
}
