/*
 * Wraps a Google auth failure in an IOException and records which kind of failure caused it, so
 * callers can compare getErrorType with the TYPE_ constants.
 */
package com.bridaren.mood.custom.auth;

import com.google.api.client.util.Preconditions;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;

import java.io.IOException;

/**
 * Thrown by CredentialBuilder to indicate an exception during the authorisation process.
 */
public class CredentialException extends IOException {

    public static int TYPE_GOOGLE_PLAY_SERVICES = 0;
    public static int TYPE_USER_RECOVERABLE = 1;
    public static int TYPE_GOOGLE_AUTH = 2;

    private int errorType;

    public CredentialException(Exception cause) {
        // A null cause throws NullPointerException.
        initCause(Preconditions.checkNotNull(cause));
        // The checks run from the most specific class down, because a Play services availability
        // failure is also a user-recoverable one; any other cause yields -1.
        if (cause instanceof GooglePlayServicesAvailabilityException) {
            errorType = TYPE_GOOGLE_PLAY_SERVICES;
        } else if (cause instanceof UserRecoverableAuthException) {
            errorType = TYPE_USER_RECOVERABLE;
        } else if (cause instanceof GoogleAuthException) {
            errorType = TYPE_GOOGLE_AUTH;
        } else {
            errorType = -1;
        }
    }

    public int getErrorType() {
        return errorType;
    }
}
