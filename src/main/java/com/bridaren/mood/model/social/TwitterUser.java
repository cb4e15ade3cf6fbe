package com.bridaren.mood.model.social;

import com.twitter.sdk.android.core.models.o;

import org.parceler.Parcel;

@Parcel
public class TwitterUser {

    public long id;
    public String name;
    public String screenName;
    public String image;

    public TwitterUser() {

    }

    /**
     * Copies id, screen name, name and image from the SDK user at construction time.
     */
    public TwitterUser(o user) {

        id = user.b;
        screenName = user.e;
        name = user.c;
        image = user.d;
    }
}
