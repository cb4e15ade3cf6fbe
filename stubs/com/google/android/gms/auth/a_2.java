/*
 * Stand-in for Play services' GoogleAuthException (obfuscated com.google.android.gms.auth.a_2):
 * a token could not be had for the account.
 */
package com.google.android.gms.auth;

public class a_2 extends Exception {
    public a_2(String message) {
        super(message);
    }
}
