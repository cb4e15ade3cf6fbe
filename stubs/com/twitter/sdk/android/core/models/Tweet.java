/*
 * Stand-in for the Twitter Kit's Tweet model, read from stubs/twitter/tweets.json; user is the
 * account's user.
 */
package com.twitter.sdk.android.core.models;

import com.google.gson.annotations.SerializedName;

public class Tweet {
    public long id;
    public String text;
    /** e.g. "Wed Aug 27 13:08:45 +0000 2008" */
    @SerializedName("created_at")
    public String createdAt;
    public User user;

    public long getId() {
        return id;
    }
}
