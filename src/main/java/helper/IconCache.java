/*
 * A process-wide map from item path to icon: get returns null for a path never put, put replaces
 * an earlier icon, and clear empties the map for a new scan.
 */
package helper;

import android.graphics.drawable.Drawable;

import java.util.HashMap;
import java.util.Map;

/** Icons of the current scan, kept by item path. */
public class IconCache {
    private static final Map<String, Drawable> ICONS = new HashMap<>();

    public static void clear() {
        ICONS.clear();
    }

    public static Drawable get(String key) {
        return ICONS.get(key);
    }

    public static void put(String key, Drawable icon) {
        ICONS.put(key, icon);
    }
}
