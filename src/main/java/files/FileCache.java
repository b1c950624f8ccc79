/*
 * Three static lists are created once per process. Each pair of getters returns the same list
 * object, never a copy, so edits made through either getter show everywhere.
 */
package files;

import java.util.ArrayList;

/**
 * The lists the big-file scan fills and the list screen shows: both screens get the same live lists.
 */
public class FileCache {
    private static final ArrayList<FileItem> VIDEO = new ArrayList<>();
    private static final ArrayList<FileItem> AUDIO = new ArrayList<>();
    private static final ArrayList<FileItem> DOCUMENT = new ArrayList<>();

    public static ArrayList<FileItem> videoFiles() {
        return VIDEO;
    }

    public static ArrayList<FileItem> audioFiles() {
        return AUDIO;
    }

    public static ArrayList<FileItem> documentFiles() {
        return DOCUMENT;
    }

    public static ArrayList<FileItem> getVideoFiles() {
        return VIDEO;
    }

    public static ArrayList<FileItem> getAudioFiles() {
        return AUDIO;
    }

    public static ArrayList<FileItem> getDocumentFiles() {
        return DOCUMENT;
    }

    /**
     * Empties the lists in place, so code already holding them sees them empty rather than keeping
     * stale entries.
     */
    public static void clear() {
        VIDEO.clear();
        AUDIO.clear();
        DOCUMENT.clear();
    }
}
