package com.bridaren.mood.model.social;

import org.parceler.Parcel;

/**
 * The signed-in Facebook profile: its id, name and picture URL.
 */
@Parcel
public class FbUser {

    public String id;
    public String name;
    public String url;

    public FbUser() {
    }

    public FbUser(String id, String name, String url) {
        this.id = id;
        this.name = name;
        this.url = url;
    }
}
