/*
 * Static helpers for Google Play Services failures. resolveConnectionFailure either starts the
 * service's resolution activity or shows an error dialog. showActivityResultError turns an
 * activity result code into a dialog. Both fall back to a simple OK-only dialog when Play Services
 * supplies none.
 */
package com.welletec.playservices;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.IntentSender;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;

public class BaseGameUtils {
    public static void showAlert(Activity context, String message) {
        (new AlertDialog.Builder(context)).setMessage(message).setNeutralButton(android.R.string.ok, null).create().show();
    }

    // Returns true only when a resolution activity was started
    public static boolean resolveConnectionFailure(Activity context, GoogleApiClient client, ConnectionResult result, int requestCode, String fallbackErrorMessage) {
        // The resolution activity reports back to the caller's onActivityResult with requestCode.
        if(result.hasResolution()) {
            try {
                result.startResolutionForResult(context, requestCode);
                return true;
            } catch (IntentSender.SendIntentException e) {
                // If the resolution intent cannot be sent, the client reconnects and the method
                // returns false.
                client.connect();
            }
        } else {
            // With no resolution, the standard dialog for the error code is shown, or the fallback
            // message if Play Services gives none.
            Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(result.getErrorCode(), context, requestCode);
            if(errorDialog != null) {
                errorDialog.show();
            } else {
                showAlert(context, fallbackErrorMessage);
            }
        }

        return false;
    }

    /**
     * Codes 10002 to 10004 get fixed resource messages. Any other code shows a dialog based on the
     * current Play Services availability, not on resultCode. A null activity is only logged.
     */
    public static void showActivityResultError(Activity activity, int requestCode, int resultCode, int fallbackResId) {
        if(activity == null) {
            Log.e("BaseGameUtils", "*** No Activity. Can\'t show failure dialog!");
        } else {
            Dialog dialog = null;
            // Example: resultCode 10003 shows the license-failed text. A code outside 10002 to
            // 10004 goes to default, where the dialog comes from the availability check.
            switch(resultCode) {
                case 10002:
                    dialog = makeSimpleDialog(activity, activity.getString(PlayServicesIds.StringIds.gamehelper_sign_in_failed));
                    break;
                case 10003:
                    dialog = makeSimpleDialog(activity, activity.getString(PlayServicesIds.StringIds.gamehelper_license_failed));
                    break;
                case 10004:
                    dialog = makeSimpleDialog(activity, activity.getString(PlayServicesIds.StringIds.gamehelper_app_misconfigured));
                    break;
                default:
                    int statusCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
                    dialog = GooglePlayServicesUtil.getErrorDialog(statusCode, activity, requestCode, null);
                    // A null standard dialog is replaced by one that shows the text of
                    // fallbackResId.
                    if(dialog == null) {
                        Log.e("BaseGamesUtils", "No standard error dialog available. Making fallback dialog.");
                        String errorText = activity.getString(fallbackResId);
                        dialog = makeSimpleDialog(activity, errorText);
                    }
            }

            // Each branch leaves dialog non-null by this point.
            dialog.show();
        }
    }

    /**
     * The dialog is returned unshown, and each caller calls show() itself.
     */
    public static Dialog makeSimpleDialog(Activity activity, String errorText) {
        return (new AlertDialog.Builder(activity)).setMessage(errorText).setNeutralButton(android.R.string.ok, null).create();
    }
}
