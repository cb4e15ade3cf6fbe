/*
 * Copies a Twitter SDK User's id, screen name, display name and profile image URL into public
 * fields that TwitterUser$$Parcelable writes and reads.
 */
package com.bridaren.mood.model.social;

import com.twitter.sdk.android.core.models.User;

import org.parceler.Parcel;

@Parcel
public class TwitterUser {

    public long id;
    public String name;
    public String screenName;
    public String image;

    public TwitterUser() {

    }

    public TwitterUser(User user) {

        id = user.id;
        screenName = user.screenName;
        name = user.name;
        image = user.profileImageUrl;
    }
}
