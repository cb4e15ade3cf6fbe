/*
 * Stand-in for the Instagram library's InstagramUser: the signed-in account of
 * stubs/instagram/account.json.
 */
package net.londatiga.android.instagram;

import android.os.Parcel;
import android.os.Parcelable;

public class InstagramUser implements Parcelable {
    /** id */
    public String a;
    /** username */
    public String b;
    /** full name */
    public String c;
    /** profile picture URL */
    public String d;

    public InstagramUser() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(a);
        parcel.writeString(b);
        parcel.writeString(c);
        parcel.writeString(d);
    }

    public static final Creator<InstagramUser> CREATOR = new Creator<InstagramUser>() {
        @Override
        public InstagramUser createFromParcel(Parcel parcel) {
            InstagramUser user = new InstagramUser();
            user.a = parcel.readString();
            user.b = parcel.readString();
            user.c = parcel.readString();
            user.d = parcel.readString();
            return user;
        }

        @Override
        public InstagramUser[] newArray(int size) {
            return new InstagramUser[size];
        }
    };
}
