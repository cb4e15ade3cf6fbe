/*
 * Moves a GoogleUser through an Android Parcel with Parceler's identity map. writeToParcel and
 * CREATOR each create a new IdentityCollection and call the static write or read. The stream is an
 * identity key followed by name, photo and email, in that exact order, so read and write must
 * change together. A repeated object in one map is written only as its key and is resolved back to
 * the same instance.
 */
package com.bridaren.mood.model.social;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class GoogleUser$$Parcelable
    implements Parcelable, ParcelWrapper<GoogleUser>
{

    public GoogleUser$$Parcelable(GoogleUser googleuser)
    {
        googleUser$$0 = googleuser;
    }

    /**
     * The new object is registered under a reserved key before its strings are read, and a
     * reserved hit throws to stop an instance loop. Registering it again under key i lets later
     * references to i reuse it.
     */
    public static GoogleUser read(Parcel parcel, IdentityCollection identityMap)
    {
        int i = parcel.readInt();
        GoogleUser googleuser;
        if(identityMap.containsKey(i))
        {
            if(identityMap.isReserved(i))
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            googleuser = (GoogleUser)identityMap.get(i);
        } else
        {
            int j = identityMap.reserve();
            googleuser = new GoogleUser();
            identityMap.put(j, googleuser);
            googleuser.name = parcel.readString();
            googleuser.photo = parcel.readString();
            googleuser.email = parcel.readString();
            identityMap.put(i, googleuser);
        }
        return googleuser;
    }

    /**
     * A key other than -1 means the object was already written with this map, so only the key goes
     * out. Otherwise the key from put comes first, then the three strings.
     */
    public static void write(GoogleUser googleuser, Parcel parcel, int i, IdentityCollection identityMap)
    {
        int j = identityMap.getKey(googleuser);
        if(j != -1)
        {
            parcel.writeInt(j);
        } else
        {
            parcel.writeInt(identityMap.put(googleuser));
            parcel.writeString(googleuser.name);
            parcel.writeString(googleuser.photo);
            parcel.writeString(googleuser.email);
        }
    }

    public int describeContents()
    {
        return 0;
    }

    public GoogleUser getParcel()
    {
        return googleUser$$0;
    }

    public void writeToParcel(Parcel parcel, int i)
    {
        write(googleUser$$0, parcel, i, new IdentityCollection());
    }

    public static final android.os.Parcelable.Creator<GoogleUser$$Parcelable> CREATOR = new android.os.Parcelable.Creator<GoogleUser$$Parcelable>() {

        public GoogleUser$$Parcelable createFromParcel(Parcel parcel)
        {
            return new GoogleUser$$Parcelable(GoogleUser$$Parcelable.read(parcel, new IdentityCollection()));
        }

        public GoogleUser$$Parcelable[] newArray(int i)
        {
            return new GoogleUser$$Parcelable[i];
        }

    }
;
    private GoogleUser googleUser$$0;

}
