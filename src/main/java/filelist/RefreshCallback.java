/*
 * A single-method listener that FileAdapter calls after every row tap.
 */
package filelist;

/** Tells the list screen that a check changed, so it recomputes its selection summary. */
public interface RefreshCallback {
    void refresh();
}
