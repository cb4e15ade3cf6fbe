/*
 * Converts a Journal to and from an Android Parcel for Parceler. write lays out the fields in a
 * fixed order, and read must consume them in exactly that order. One IdentityCollection is shared
 * with the nested Label writes and reads, so an instance already seen in the same pass goes into
 * the stream as just its handle and comes back as the same object. writeToParcel and CREATOR each
 * start a fresh collection, and getParcel hands back the wrapped journal.
 */
package com.bridaren.mood.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Date;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class Journal$$Parcelable implements Parcelable, ParcelWrapper<com.bridaren.mood.model.Journal> {
    private com.bridaren.mood.model.Journal journal;

    public Journal$$Parcelable(com.bridaren.mood.model.Journal journal) {
        this.journal = journal;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        write(journal, parcel, flags, new IdentityCollection());
    }

    /**
     * The first int is either an existing handle, and then nothing else follows for this journal,
     * or a new key from identity.put followed by every field.
     */
    public static void write(com.bridaren.mood.model.Journal journal, Parcel parcel, int flags, IdentityCollection identity) {
        int handle = identity.getKey(journal);
        if (handle != -1) {
            parcel.writeInt(handle);
        } else {
            parcel.writeInt(identity.put(journal));
            parcel.writeInt(journal.mMood);
            // -1 marks a null list so read can tell it apart from an empty one. An empty list
            // writes 0 and no labels.
            if (journal.mLabels == null) {
                parcel.writeInt(-1);
            } else {
                parcel.writeInt(journal.mLabels.size());
                for (com.bridaren.mood.model.Label label : journal.mLabels) {
                    // Labels use the same identity collection, so a label appearing twice is
                    // written in full once and then only as its handle.
                    com.bridaren.mood.model.Label$$Parcelable.write(label, parcel, flags, identity);
                }
            }
            // The field order from here on must match read field for field; a new field has to go
            // in at the same position in both methods.
            parcel.writeString(journal.mSId);
            parcel.writeSerializable(journal.mDateModified);
            parcel.writeInt(journal.mJournalUtcOffset);
            parcel.writeString(journal.mSUserId);
            parcel.writeString(journal.mJId);
            parcel.writeString(journal.mText);
            parcel.writeString(journal.mPreviewText);
            parcel.writeInt(journal.mMoodComputedBy);
            parcel.writeInt(journal.mSocial);
            parcel.writeSerializable(journal.mDateOfJournal);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public com.bridaren.mood.model.Journal getParcel() {
        return journal;
    }

    public static final Parcelable.Creator<Journal$$Parcelable> CREATOR = new Parcelable.Creator<Journal$$Parcelable>() {
        @Override
        public Journal$$Parcelable createFromParcel(Parcel parcel) {
            return new Journal$$Parcelable(read(parcel, new IdentityCollection()));
        }

        @Override
        public Journal$$Parcelable[] newArray(int size) {
            return new Journal$$Parcelable[size];
        }
    };

    /**
     * A handle already in the collection returns the cached instance. If that handle is only
     * reserved, the object is still being built higher up, and the method throws rather than
     * return a half-built journal.
     */
    public static com.bridaren.mood.model.Journal read(Parcel parcel, IdentityCollection identity) {
        int handle = parcel.readInt();
        if (identity.containsKey(handle)) {
            if (identity.isReserved(handle)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            return (com.bridaren.mood.model.Journal) identity.get(handle);
        }
        // The slot is reserved and the empty journal stored before any field is read, so nested
        // label reads that meet this handle resolve to it.
        int id = identity.reserve();
        com.bridaren.mood.model.Journal journal = new com.bridaren.mood.model.Journal();
        identity.put(id, journal);
        journal.mMood = parcel.readInt();
        ArrayList<com.bridaren.mood.model.Label> labels = null;
        int labelsCount = parcel.readInt();
        // Any negative count restores null, matching the -1 written for a null list.
        if (labelsCount < 0) {
            labels = null;
        } else {
            labels = new ArrayList<com.bridaren.mood.model.Label>(labelsCount);
            for (int i = 0; i < labelsCount; i++) {
                labels.add(com.bridaren.mood.model.Label$$Parcelable.read(parcel, identity));
            }
        }
        journal.mLabels = labels;
        journal.mSId = parcel.readString();
        journal.mDateModified = (Date) parcel.readSerializable();
        journal.mJournalUtcOffset = parcel.readInt();
        journal.mSUserId = parcel.readString();
        journal.mJId = parcel.readString();
        journal.mText = parcel.readString();
        journal.mPreviewText = parcel.readString();
        journal.mMoodComputedBy = parcel.readInt();
        journal.mSocial = parcel.readInt();
        journal.mDateOfJournal = (Date) parcel.readSerializable();
        // Registers the finished journal under the handle from the stream, so later occurrences of
        // that handle return this same object.
        identity.put(handle, journal);
        return journal;
    }
}
