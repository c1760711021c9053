// Stand-in for Play services' availability check: answers with this device's status, which a test
// may set, and offers a plain dialog for the codes that the user can fix by installing, updating or
// enabling Play services.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GoogleApiAvailability {
    /** The state of Play services on this device. */
    public static int deviceStatus = ConnectionResult.SUCCESS;

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() { return INSTANCE; }

    public int isGooglePlayServicesAvailable(Context context) { return deviceStatus; }

    /** Null for codes with no standard dialog (1 missing, 2 out of date, 3 disabled, 9 invalid). */
    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        // The requestCode goes unused, and the dialog only has OK; Play services' dialog starts
        // the fix with that requestCode.
        if (errorCode != 1 && errorCode != 2 && errorCode != 3 && errorCode != 9) return null;
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services is missing, out of date or disabled (" + errorCode + ").")
                .setNeutralButton(android.R.string.ok, null).create();
    }
}
