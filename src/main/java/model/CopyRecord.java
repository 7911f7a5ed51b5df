/*
 * A parcelable, sortable record of one library from the list, built by CountyLoader. The parcel
 * holds id, name, url and description in that order. The private Parcel constructor reads them
 * back in the same order, so it and writeToParcel must change together.
 */
package model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One library of the list: its id, name, web address and description. Libraries sort by name, and
 * the name is what a list shows.
 */
public class CopyRecord implements Parcelable, Comparable<CopyRecord> {

    private final int id;
    private String name;
    private String url;
    private final String description;

    public CopyRecord(int id, String name, String url, String description) {
        this.id = id;
        this.name = name;
        this.url = url;
        this.description = description;
    }

    private CopyRecord(Parcel in) {
        // Java evaluates arguments left to right, which is what makes these reads line up with the
        // writes in writeToParcel.
        this(in.readInt(), in.readString(), in.readString(), in.readString());
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public int compareTo(CopyRecord other) {
        // Uses String.compareTo, which is case-sensitive and compares by UTF-16 code unit, so
        // "Bergen" sorts before "bergen". A null name throws NullPointerException.
        return name.compareTo(other.name);
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(url);
        dest.writeString(description);
    }

    public static final Creator<CopyRecord> CREATOR = new Creator<CopyRecord>() {
        @Override
        public CopyRecord createFromParcel(Parcel in) {
            return new CopyRecord(in);
        }

        @Override
        public CopyRecord[] newArray(int size) {
            return new CopyRecord[size];
        }
    };
}
