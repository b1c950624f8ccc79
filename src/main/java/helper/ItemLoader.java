/*
 * A lazily created process-wide holder of one list, shared by reference: callers add to and read
 * the very list that getJunkItems returns.
 */
package helper;

import com.seltalia.wisdomclean.clean.bean.JunkItem;

import java.util.ArrayList;

/**
 * The hand-off list of the items chosen for cleaning: the junk screen fills it, the result screen
 * cleans it.
 */
public class ItemLoader {
    private static ItemLoader instance;
    private final ArrayList<JunkItem> junkItems = new ArrayList<>();

    public static synchronized ItemLoader getInstance() {
        if (instance == null) instance = new ItemLoader();
        return instance;
    }

    public static void reset() {
        // Clears the list in place rather than replacing it, so references already taken see it
        // empty.
        getInstance().junkItems.clear();
    }

    public ArrayList<JunkItem> getJunkItems() {
        return junkItems;
    }
}
