/*
 * Stand-in for the Twitter kit (obfuscated com.twitter.sdk.android.a_2): keeps the auth config
 * it is started with.
 */
package com.twitter.sdk.android;

import com.twitter.sdk.android.core.TwitterAuthConfig;

public class a_2 {
    private final TwitterAuthConfig authConfig;

    public a_2(TwitterAuthConfig authConfig) {
        this.authConfig = authConfig;
    }
}
