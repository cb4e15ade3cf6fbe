/*
 * Stand-in for Play services' GooglePlayServicesAvailabilityException. The stand-in never throws
 * it; the app's code catches it.
 */
package com.google.android.gms.auth;

public class GooglePlayServicesAvailabilityException extends UserRecoverableAuthException {
    public GooglePlayServicesAvailabilityException(String message) {
        super(message);
    }
}
