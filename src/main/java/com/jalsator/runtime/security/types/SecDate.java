package com.jalsator.runtime.security.types;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A keychain date (kSecAttrCreationDate, kSecAttrModificationDate): milliseconds since the epoch.
 * Parcelable so that it crosses the binder inside the attribute maps.
 */
public class SecDate implements Parcelable {
    public final long value;

    public SecDate(long value) {
        this.value = value;
    }

    @Override
    public int describeContents() {
        // No file descriptors are inside.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // One long. createFromParcel must read exactly what is written here.
        dest.writeLong(value);
    }

    public static final Creator<SecDate> CREATOR = new Creator<SecDate>() {
        @Override
        public SecDate createFromParcel(Parcel source) {
            return new SecDate(source.readLong());
        }

        @Override
        public SecDate[] newArray(int size) {
            return new SecDate[size];
        }
    };
}
