/*
 * A mutable record of one scanned big file, filled field by field through setters and read back by
 * the big-file list. Nothing is derived, so each value is exactly what its setter last stored. The
 * checked flag is the field the screen changes as the user ticks rows, and the type adapter sums
 * size across a type's items to show its total.
 */
package files;

/**
 * One big file found by the scan (type 0 video, 1 audio, 2 document). The same item is shown and checked in
 * ActivityBigFileList.
 */
public class FileItem {
    private String id;
    private int type;
    private String name;
    private String path;
    private long size;
    private String date;
    private boolean checked;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
