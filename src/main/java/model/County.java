/*
 * A named county holding the libraries CountyLoader adds to it, passable through a Parcel.
 * writeToParcel writes the name and then the typed list. The Parcel constructor reads them in the
 * same order, filling the list after this(...) has created it.
 */
package model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * A county of the library list with its libraries, in the order they were added.
 */
public class County implements Parcelable {

    private final String name;
    private final ArrayList<CopyRecord> libraries = new ArrayList<>();

    public County(String name) {
        this.name = name;
    }

    private County(Parcel in) {
        this(in.readString());
        in.readTypedList(libraries, CopyRecord.CREATOR);
    }

    public String getName() {
        return name;
    }

    public CopyRecord[] getLibraries() {
        // Returns a new array on each call, so changing the array does not change the county's
        // list.
        return libraries.toArray(new CopyRecord[0]);
    }

    public int getLibraryCount() {
        return libraries.size();
    }

    public void addCopy(CopyRecord library) {
        // Duplicates are kept, since nothing checks ids.
        libraries.add(library);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeTypedList(libraries);
    }

    public static final Creator<County> CREATOR = new Creator<County>() {
        @Override
        public County createFromParcel(Parcel in) {
            return new County(in);
        }

        @Override
        public County[] newArray(int size) {
            return new County[size];
        }
    };
}
