/*
 * Plain mutable model of the one-click clean list, read directly by its adapter.
 */
package cleanlist;

import java.util.ArrayList;
import java.util.List;

/** A group of the one-click clean list, with its rows. */
public class CleanGroup {
    public String name;
    /**
     * Not derived from the rows here; whoever fills childList keeps it in step.
     */
    public long totalSize;
    public boolean checked;
    public List<CleanItem> childList = new ArrayList<>();

    /** One row: a running app (packageName) or a junk file (path). */
    public static class CleanItem {
        public int type;
        public String name;
        public long size;
        public String path;
        public String packageName;
        public String hint;
        public boolean checked;
    }
}
