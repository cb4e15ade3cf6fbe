/*
 * Wraps a TwitterUser for Android Parcel transport using Parceler's IdentityCollection.
 * writeToParcel and CREATOR.createFromParcel each begin with a fresh map and call the static write
 * and read. The layout is an identity key, then image, name, the long id and screenName. Reads
 * must follow that same order and types, or the fields after the first mismatch are misread. An
 * object written twice with one map is stored as its key and read back as the same instance.
 */
package com.bridaren.mood.model.social;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class TwitterUser$$Parcelable
    implements Parcelable, ParcelWrapper<TwitterUser>
{

    public TwitterUser$$Parcelable(TwitterUser twitteruser)
    {
        twitterUser$$0 = twitteruser;
    }

    /**
     * The object is reserved and registered before its fields are read, so a loop back to an
     * unfinished instance throws rather than recursing. The closing put under key i maps later
     * references to this object.
     */
    public static TwitterUser read(Parcel parcel, IdentityCollection identityMap)
    {
        int i = parcel.readInt();
        TwitterUser twitteruser;
        if(identityMap.containsKey(i))
        {
            if(identityMap.isReserved(i))
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            twitteruser = (TwitterUser)identityMap.get(i);
        } else
        {
            int j = identityMap.reserve();
            twitteruser = new TwitterUser();
            identityMap.put(j, twitteruser);
            twitteruser.image = parcel.readString();
            twitteruser.name = parcel.readString();
            twitteruser.id = parcel.readLong();
            twitteruser.screenName = parcel.readString();
            identityMap.put(i, twitteruser);
        }
        return twitteruser;
    }

    /**
     * -1 from getKey marks an object not yet written with this map, which gets a new key followed
     * by its fields. Any other value is written alone as a back-reference.
     */
    public static void write(TwitterUser twitteruser, Parcel parcel, int i, IdentityCollection identityMap)
    {
        int j = identityMap.getKey(twitteruser);
        if(j != -1)
        {
            parcel.writeInt(j);
        } else
        {
            parcel.writeInt(identityMap.put(twitteruser));
            parcel.writeString(twitteruser.image);
            parcel.writeString(twitteruser.name);
            // id is written as a long, so read has to use readLong at the same position.
            parcel.writeLong(twitteruser.id);
            parcel.writeString(twitteruser.screenName);
        }
    }

    public int describeContents()
    {
        return 0;
    }

    public TwitterUser getParcel()
    {
        return twitterUser$$0;
    }

    public void writeToParcel(Parcel parcel, int i)
    {
        write(twitterUser$$0, parcel, i, new IdentityCollection());
    }

    public static final android.os.Parcelable.Creator<TwitterUser$$Parcelable> CREATOR = new android.os.Parcelable.Creator<TwitterUser$$Parcelable>() {

        public TwitterUser$$Parcelable createFromParcel(Parcel parcel)
        {
            return new TwitterUser$$Parcelable(TwitterUser$$Parcelable.read(parcel, new IdentityCollection()));
        }

        public TwitterUser$$Parcelable[] newArray(int i)
        {
            return new TwitterUser$$Parcelable[i];
        }

    }
;
    private TwitterUser twitterUser$$0;

}
