/*
 * Stand-in for the Instagram library's InstagramUser: the signed-in account of
 * stubs/instagram/account.json.
 */
package net.londatiga.android.instagram;

import android.os.Parcel;
import android.os.Parcelable;

public class InstagramUser implements Parcelable {
    public String id;
    public String username;
    public String fullName;
    public String profilPicture;

    public InstagramUser() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(id);
        parcel.writeString(username);
        parcel.writeString(fullName);
        parcel.writeString(profilPicture);
    }

    public static final Creator<InstagramUser> CREATOR = new Creator<InstagramUser>() {
        @Override
        public InstagramUser createFromParcel(Parcel parcel) {
            InstagramUser user = new InstagramUser();
            user.id = parcel.readString();
            user.username = parcel.readString();
            user.fullName = parcel.readString();
            user.profilPicture = parcel.readString();
            return user;
        }

        @Override
        public InstagramUser[] newArray(int size) {
            return new InstagramUser[size];
        }
    };
}
