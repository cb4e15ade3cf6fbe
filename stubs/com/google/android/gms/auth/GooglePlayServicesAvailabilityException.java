/*
 * Stand-in for Play services' GooglePlayServicesAvailabilityException (obfuscated
 * com.google.android.gms.auth.c_2). The stand-in never throws it; the app's code catches it.
 */
package com.google.android.gms.auth;

public class GooglePlayServicesAvailabilityException extends UserRecoverableAuthException {
    public GooglePlayServicesAvailabilityException(String message) {
        super(message);
    }
}
