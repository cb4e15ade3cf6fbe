/*
 * Converts a Label to and from an Android Parcel for Parceler: a handle int first, then name, icon
 * id, date added and local id, read back in the same order. It is used directly through CREATOR
 * and nested inside Journal$$Parcelable, which passes in its own identity collection so a repeated
 * label maps back to one object.
 */
package com.bridaren.mood.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class Label$$Parcelable implements Parcelable, ParcelWrapper<com.bridaren.mood.model.Label> {
    private com.bridaren.mood.model.Label label;

    public Label$$Parcelable(com.bridaren.mood.model.Label label) {
        this.label = label;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        write(label, parcel, flags, new IdentityCollection());
    }

    /**
     * A label already written in this pass becomes just its handle. Otherwise a new key is
     * followed by the four fields.
     */
    public static void write(com.bridaren.mood.model.Label label, Parcel parcel, int flags, IdentityCollection identity) {
        int handle = identity.getKey(label);
        if (handle != -1) {
            parcel.writeInt(handle);
        } else {
            parcel.writeInt(identity.put(label));
            parcel.writeString(label.mActivityName);
            parcel.writeInt(label.mActivityIconId);
            parcel.writeSerializable(label.mDateAdded);
            parcel.writeLong(label.mLId);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public com.bridaren.mood.model.Label getParcel() {
        return label;
    }

    public static final Parcelable.Creator<Label$$Parcelable> CREATOR = new Parcelable.Creator<Label$$Parcelable>() {
        @Override
        public Label$$Parcelable createFromParcel(Parcel parcel) {
            return new Label$$Parcelable(read(parcel, new IdentityCollection()));
        }

        @Override
        public Label$$Parcelable[] newArray(int size) {
            return new Label$$Parcelable[size];
        }
    };

    /**
     * A cached handle returns the existing label, while a handle that is only reserved signals a
     * loop and throws.
     */
    public static com.bridaren.mood.model.Label read(Parcel parcel, IdentityCollection identity) {
        int handle = parcel.readInt();
        if (identity.containsKey(handle)) {
            if (identity.isReserved(handle)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            return (com.bridaren.mood.model.Label) identity.get(handle);
        }
        // The empty label is reserved and stored first, then re-stored under the stream's handle
        // once its fields are read.
        int id = identity.reserve();
        com.bridaren.mood.model.Label entity = new com.bridaren.mood.model.Label();
        identity.put(id, entity);
        entity.mActivityName = parcel.readString();
        entity.mActivityIconId = parcel.readInt();
        entity.mDateAdded = (Date) parcel.readSerializable();
        entity.mLId = parcel.readLong();
        identity.put(handle, entity);
        return entity;
    }
}
