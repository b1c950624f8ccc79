/*
 * A mutable group record whose size and state are stored values, so replacing the items leaves the
 * size unchanged unless the caller sets it too.
 */
package model;

import com.seltalia.wisdomclean.clean.bean.JunkItem;

import java.util.ArrayList;

/** One of the junk screen's groups: its name, total size, check state and items. */
public class JunkGroup {
    private String name;
    private long size;
    private int state;
    private ArrayList<JunkItem> items = new ArrayList<>();

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public long getSize() { return size; }

    public void setSize(long size) { this.size = size; }

    public int getState() { return state; }

    public void setState(int state) { this.state = state; }

    public ArrayList<JunkItem> getItems() { return items; }

    /**
     * Stores the caller's list itself, so later changes to that list show in the group.
     */
    public void setItems(ArrayList<JunkItem> items) { this.items = items; }
}
