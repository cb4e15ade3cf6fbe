/*
 * Stand-in for Play services' UserRecoverableAuthException. The stand-in never throws it; the
 * app's code catches it.
 */
package com.google.android.gms.auth;

public class UserRecoverableAuthException extends GoogleAuthException {
    public UserRecoverableAuthException(String message) {
        super(message);
    }
}
