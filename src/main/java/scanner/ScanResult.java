/*
 * An immutable value built once per find. For a running app the path is null and the size is
 * memory. For files the size is the file length, and the package is empty for temp and ad files.
 */
package scanner;

/** One thing the one-click scan found: a running app or a junk file. */
public class ScanResult {
    private final int type;
    private final String name;
    private final long size;
    private final String path;
    private final String packageName;

    public ScanResult(int type, String name, long size, String path, String packageName) {
        this.type = type;
        this.name = name;
        this.size = size;
        this.path = path;
        this.packageName = packageName;
    }

    public int type() { return type; }

    public String name() { return name; }

    public long size() { return size; }

    public String path() { return path; }

    public String packageName() { return packageName; }
}
