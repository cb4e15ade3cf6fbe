/*
 * Keeps a Google account's name, photo link and email as public strings. They are copied from a
 * Drive API User or filled field by field by GoogleUser$$Parcelable.
 */
package com.bridaren.mood.model.social;

import android.support.annotation.NonNull;

import com.google.api.services.drive.model.User;

import org.parceler.Parcel;

@Parcel
public class GoogleUser {

    public String name;
    public String photo;
    public String email;

    /**
     * The parcel reader needs this, since it builds an empty instance before setting the fields.
     */
    public GoogleUser() {
    }

    public GoogleUser(@NonNull User account) {

        email = account.getEmailAddress();
        name = account.getDisplayName();
        photo = account.getPhotoLink();
    }
}
