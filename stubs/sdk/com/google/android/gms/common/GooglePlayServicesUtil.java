// Stand-in for Google Play services' GooglePlayServicesUtil (not served by any registry here): the dialog shown for a connection error.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public final class GooglePlayServicesUtil {

    private GooglePlayServicesUtil() {
    }

    /** A dialog telling the user that the connection failed with errorCode; it only closes. */
    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setTitle("Google sign-in")
                .setMessage("Could not connect (error " + errorCode + ").")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
