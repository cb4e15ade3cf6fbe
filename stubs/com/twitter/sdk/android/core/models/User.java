/*
 * Stand-in for the Twitter Kit's User model, read from stubs/twitter/account.json.
 */
package com.twitter.sdk.android.core.models;

import com.google.gson.annotations.SerializedName;

public class User {
    @SerializedName("id")
    public long id;
    @SerializedName("name")
    public String name;
    @SerializedName("profile_image_url")
    public String profileImageUrl;
    @SerializedName("screen_name")
    public String screenName;
    /** Seconds from UTC. */
    @SerializedName("utc_offset")
    public int utcOffset;
}
