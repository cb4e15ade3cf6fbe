/*
 * Stand-in for Play services' Auth entry points (obfuscated fields f and k).
 */
package com.google.android.gms.auth.api;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Api;

public class Auth {
    /** GOOGLE_SIGN_IN_API */
    public static final Api<GoogleSignInOptions> f = new Api<>();
    /** GoogleSignInApi */
    public static final GoogleSignInApi k = new GoogleSignInApi();
}
