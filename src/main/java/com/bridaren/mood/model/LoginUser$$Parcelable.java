/*
 * Lets Android carry a LoginUser inside a Parcel by using Parceler's identity tracking.
 * writeToParcel and CREATOR.createFromParcel each start a fresh IdentityCollection and pass the
 * work to the static write and read. Those two must keep the same order: an identity int, then the
 * nested Parcelable, the Serializable and the type. A user already seen in the same map is written
 * as its key alone. Reading that key returns the instance already built, so shared references come
 * back as one object.
 */
package com.bridaren.mood.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class LoginUser$$Parcelable
    implements Parcelable, ParcelWrapper<LoginUser>
{

    public LoginUser$$Parcelable(LoginUser loginuser)
    {
        loginUser$$0 = loginuser;
    }

    /**
     * The instance is created and placed under a newly reserved key before its fields are read. If
     * a nested read reaches a key that is still reserved, it throws instead of recursing forever.
     * The final put under the key i read from the parcel lets later occurrences of i return this
     * same object.
     */
    public static LoginUser read(Parcel parcel, IdentityCollection identityMap)
    {
        int i = parcel.readInt();
        LoginUser loginuser;
        if(identityMap.containsKey(i))
        {
            if(identityMap.isReserved(i))
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            loginuser = (LoginUser)identityMap.get(i);
        } else
        {
            int j = identityMap.reserve();
            loginuser = new LoginUser();
            identityMap.put(j, loginuser);
            // The nested Parcelable is loaded with this wrapper's class loader so that its CREATOR
            // can be resolved.
            loginuser.mParcelable = parcel.readParcelable(LoginUser$$Parcelable.class.getClassLoader());
            loginuser.mSerializable = parcel.readSerializable();
            loginuser.mType = parcel.readInt();
            identityMap.put(i, loginuser);
        }
        return loginuser;
    }

    /**
     * getKey returns -1 for an object not yet in this map. put then assigns a key and returns it,
     * and that key is written ahead of the fields. Writing the same user twice with one map gives
     * the key plus three fields, then only the key.
     */
    public static void write(LoginUser loginuser, Parcel parcel, int i, IdentityCollection identityMap)
    {
        int j = identityMap.getKey(loginuser);
        if(j != -1)
        {
            parcel.writeInt(j);
        } else
        {
            parcel.writeInt(identityMap.put(loginuser));
            parcel.writeParcelable(loginuser.mParcelable, i);
            parcel.writeSerializable(loginuser.mSerializable);
            parcel.writeInt(loginuser.mType);
        }
    }

    public int describeContents()
    {
        return 0;
    }

    public LoginUser getParcel()
    {
        return loginUser$$0;
    }

    public void writeToParcel(Parcel parcel, int i)
    {
        write(loginUser$$0, parcel, i, new IdentityCollection());
    }

    public static final android.os.Parcelable.Creator<LoginUser$$Parcelable> CREATOR = new android.os.Parcelable.Creator<LoginUser$$Parcelable>() {

        public LoginUser$$Parcelable createFromParcel(Parcel parcel)
        {
            return new LoginUser$$Parcelable(LoginUser$$Parcelable.read(parcel, new IdentityCollection()));
        }

        public LoginUser$$Parcelable[] newArray(int i)
        {
            return new LoginUser$$Parcelable[i];
        }

    }
;
    private LoginUser loginUser$$0;

}
