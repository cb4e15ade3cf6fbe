/*
 * Lets an FbUser travel in a Parcel through Parceler. writeToParcel writes an int key followed by
 * id, name and url, or the key alone when the same instance was already written with that
 * IdentityCollection. CREATOR reads it back with read, which rebuilds the user and registers it
 * under that key. Each top-level write and each read starts with a fresh IdentityCollection.
 */
package com.bridaren.mood.model.social;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class FbUser$$Parcelable
    implements Parcelable, ParcelWrapper<FbUser>
{

    public FbUser$$Parcelable(FbUser fbuser)
    {
        fbUser$$0 = fbuser;
    }

    public static FbUser read(Parcel parcel, IdentityCollection identityMap)
    {
        int i = parcel.readInt();
        FbUser fbuser;
        // A known key means this user was already read from the parcel, so that instance is
        // returned and no fields are read; a key that is reserved but has no object yet is treated
        // as a loop and throws.
        if(identityMap.containsKey(i))
        {
            if(identityMap.isReserved(i))
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            fbuser = (FbUser)identityMap.get(i);
        } else
        {
            // The empty user is put under a reserved slot before its fields are read, then stored
            // again under the key i taken from the parcel.
            int j = identityMap.reserve();
            fbuser = new FbUser();
            identityMap.put(j, fbuser);
            // Read order id, name, url must match write().
            fbuser.id = parcel.readString();
            fbuser.name = parcel.readString();
            fbuser.url = parcel.readString();
            identityMap.put(i, fbuser);
        }
        return fbuser;
    }

    public static void write(FbUser fbuser, Parcel parcel, int i, IdentityCollection identityMap)
    {
        // getKey gives -1 for an instance not yet written; otherwise only its key goes out, which
        // read answers with the reuse branch.
        int j = identityMap.getKey(fbuser);
        if(j != -1)
        {
            parcel.writeInt(j);
        } else
        {
            parcel.writeInt(identityMap.put(fbuser));
            parcel.writeString(fbuser.id);
            parcel.writeString(fbuser.name);
            parcel.writeString(fbuser.url);
        }
    }

    public int describeContents()
    {
        return 0;
    }

    public FbUser getParcel()
    {
        return fbUser$$0;
    }

    public void writeToParcel(Parcel parcel, int i)
    {
        write(fbUser$$0, parcel, i, new IdentityCollection());
    }

    public static final android.os.Parcelable.Creator<FbUser$$Parcelable> CREATOR = new android.os.Parcelable.Creator<FbUser$$Parcelable>() {

        public FbUser$$Parcelable createFromParcel(Parcel parcel)
        {
            return new FbUser$$Parcelable(FbUser$$Parcelable.read(parcel, new IdentityCollection()));
        }

        public FbUser$$Parcelable[] newArray(int i)
        {
            return new FbUser$$Parcelable[i];
        }

    }
;
    private FbUser fbUser$$0;

}
