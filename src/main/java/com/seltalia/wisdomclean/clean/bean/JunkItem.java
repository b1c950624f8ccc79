/*
 * Mutable record of one junk entry with its group, size, owner package, path, name, advice and
 * selection, ordered by size for sorting.
 */
package com.seltalia.wisdomclean.clean.bean;

/** One found piece of junk: a cache directory or a file, in one of the five junk groups. */
public class JunkItem implements Comparable<JunkItem> {
    private int groupType;
    private long size;
    /**
     * Strings default to empty, so a getter gives null only after its setter was passed null.
     */
    private String packageName = "";
    private String path = "";
    private String name = "";
    private String advice = "";
    private boolean selected;

    public int getGroupType() { return groupType; }

    public void setGroupType(int groupType) { this.groupType = groupType; }

    public long getSize() { return size; }

    public void setSize(long size) { this.size = size; }

    public String getPackageName() { return packageName; }

    public void setPackageName(String packageName) { this.packageName = packageName; }

    public String getPath() { return path; }

    public void setPath(String path) { this.path = path; }

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public String getAdvice() { return advice; }

    public void setAdvice(String advice) { this.advice = advice; }

    public boolean isSelected() { return selected; }

    public void setSelected(boolean selected) { this.selected = selected; }

    /** Larger items first. */
    @Override
    public int compareTo(JunkItem other) {
        // Comparing other against this puts larger items first, so sizes 5 and 20 sort as 20, 5;
        // Long.compare avoids the overflow a subtraction could cause.
        return Long.compare(other.size, size);
    }
}
