/*
 * Stand-in for the Twitter Kit's User model (named models.o where TwitterUser takes it), read from
 * stubs/twitter/account.json: b is the id, c the name, d the profile image URL, e the screen name.
 */
package com.twitter.sdk.android.core.models;

import com.google.gson.annotations.SerializedName;

public class User {
    @SerializedName("id")
    public long b;
    @SerializedName("name")
    public String c;
    @SerializedName("profile_image_url")
    public String d;
    @SerializedName("screen_name")
    public String e;
    /** Seconds from UTC. */
    @SerializedName("utc_offset")
    public int utcOffset;
}
