/*
 * Immutable image record that can be passed between screens as a Parcelable. writeToParcel and the
 * Parcel constructor must keep the same field order (path, name, size, uri), because a Parcel is
 * read back strictly in sequence. CREATOR is what the platform calls to rebuild an instance.
 */
package com.seltalia.wisdomclean.mvp.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/** One image of the album: its file path, its MediaStore uri and its size in bytes. */
public class Image implements Parcelable {
    private final String path;
    private final String name;
    private final long size;
    private final Uri uri;

    public Image(String path, String name, long size, Uri uri) {
        this.path = path;
        this.name = name;
        this.size = size;
        this.uri = uri;
    }

    protected Image(Parcel in) {
        path = in.readString();
        name = in.readString();
        size = in.readLong();
        // Uri's class loader is passed so the nested Parcelable can be resolved when unparcelling.
        uri = in.readParcelable(Uri.class.getClassLoader());
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        return name;
    }

    public long getSize() {
        return size;
    }

    public Uri getUri() {
        return uri;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
        dest.writeString(name);
        dest.writeLong(size);
        dest.writeParcelable(uri, flags);
    }

    @Override
    public int describeContents() {
        // 0 because no file descriptors are written.
        return 0;
    }

    public static final Creator<Image> CREATOR = new Creator<Image>() {
        @Override
        public Image createFromParcel(Parcel in) {
            return new Image(in);
        }

        @Override
        public Image[] newArray(int size) {
            return new Image[size];
        }
    };
}
