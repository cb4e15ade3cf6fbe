/*
 * Stand-in for Play services' GoogleApiAvailability: Play services are always available here.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability instance = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return instance;
    }

    /** isGooglePlayServicesAvailable */
    public int a(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /** getErrorString */
    public String c(int status) {
        return "Play services status " + status;
    }

    /** isUserResolvableError: nothing is ever wrong with the stand-in, so nothing to resolve. */
    public boolean a(int status) {
        return false;
    }

    /** getErrorDialog: never needed, see a(int). */
    public Dialog a(Activity activity, int status, int requestCode) {
        return null;
    }
}
