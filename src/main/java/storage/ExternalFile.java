/*
 * A thin wrapper over DocumentFile that forwards each call unchanged, so its permissions and
 * failures are those of the granted tree. The two create methods return null when the provider
 * creates nothing and otherwise wrap the new document; delete and exists report the provider's
 * answer.
 */
package storage;

import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

/**
 * A file or folder on a removable volume, reached through a document tree the user granted.
 */
public class ExternalFile {

    private final DocumentFile doc;

    public ExternalFile(DocumentFile doc) {
        this.doc = doc;
    }

    public ExternalFile createDirectory(String name) {
        DocumentFile d = doc.createDirectory(name);
        return d == null ? null : new ExternalFile(d);
    }

    public ExternalFile createFile(String mimeType, String name) {
        DocumentFile f = doc.createFile(mimeType, name);
        return f == null ? null : new ExternalFile(f);
    }

    public boolean delete() {
        return doc.delete();
    }

    public boolean exists() {
        return doc.exists();
    }

    public Uri getUri() {
        return doc.getUri();
    }
}
