/*
 * Pairs a File with a name, an integer type and a selected flag, and offers getters only.
 */
package app.cleaner;

import java.io.File;

public class FileItem {
	private File file = null;
	private boolean selected = false;
	private int type = 0;
	private String name;

	public File getFile() {
		return file;
	}

	public String getName() {
		return name;
	}

	public int getType() {
		return type;
	}
}
