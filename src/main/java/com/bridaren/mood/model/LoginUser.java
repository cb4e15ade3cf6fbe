/*
 * Holds a signed-in account as a provider type code plus one payload, either a Parcelable or a
 * Serializable, depending on which constructor was used. The other payload stays null.
 */
package com.bridaren.mood.model;

import android.os.Parcelable;

import java.io.Serializable;

import org.parceler.Parcel;

@Parcel
public class LoginUser {

    /**
     * These codes are what mType holds to say which provider the payload came from.
     */
    public static final int TYPE_TWITTER = 1;
    public static final int TYPE_FACEBOOK = 2;
    public static final int TYPE_INSTAGRAM = 3;
    public static final int TYPE_GOOGLE = 4;
    public static final int TYPE_JOURNEY = 5;

    int mType;
    Parcelable mParcelable;
    Serializable mSerializable;

    /**
     * LoginUser$$Parcelable.read uses this empty constructor and then sets the package-private
     * fields directly.
     */
    public LoginUser() {
    }

    public LoginUser(int type, Serializable serializable) {

        mType = type;
        mSerializable = serializable;
    }

    public LoginUser(int type, Parcelable parcelable) {

        mType = type;
        mParcelable = parcelable;
    }

    public int getType() {

        return mType;
    }

    public Serializable getSerializable() {

        return mSerializable;
    }

    public Parcelable getParcelable() {

        return mParcelable;
    }
}
