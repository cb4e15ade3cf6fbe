/*
 * Stand-in for Play services' UserRecoverableAuthException (obfuscated
 * com.google.android.gms.auth.d_2). The stand-in never throws it; the app's code catches it.
 */
package com.google.android.gms.auth;

public class d_2 extends a_2 {
    public d_2(String message) {
        super(message);
    }
}
