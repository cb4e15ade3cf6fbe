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

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    public String getErrorString(int status) {
        return "Play services status " + status;
    }

    /** Nothing is ever wrong with the stand-in, so nothing to resolve. */
    public boolean isUserResolvableError(int status) {
        return false;
    }

    /** Never needed, see isUserResolvableError. */
    public Dialog getErrorDialog(Activity activity, int status, int requestCode) {
        return null;
    }
}
