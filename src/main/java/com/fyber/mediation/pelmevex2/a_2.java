package com.fyber.mediation.pelmevex2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.IntentSender;
import android.util.Log;

import com.welletec.playservices.PlayServicesIds;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;

public class a_2 {
    public static void a(Activity context, String message) {
        (new AlertDialog.Builder(context)).setMessage(message).setNeutralButton(17039370, null).create().show();
    }

    // Returns true only when a resolution activity was started
    public static boolean a(Activity context, GoogleApiClient client, ConnectionResult result, int requestCode, String fallbackErrorMessage) {
        if(result.hasResolution()) {
            try {
                result.startResolutionForResult(context, requestCode);
                return true;
            } catch (IntentSender.SendIntentException e) {
                client.connect();
            }
        } else {
            // getErrorDialog returns null for codes without a standard dialog, and the plain
            // message is shown in that case.
            Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(result.getErrorCode(), context, requestCode);
            if(errorDialog != null) {
                errorDialog.show();
            } else {
                a(context, fallbackErrorMessage);
            }
        }

        return false;
    }

    /**
     * Codes 10002 to 10004 get fixed resource messages. Any other code shows a dialog based on the
     * current Play Services availability, not on serviceErrorCode. A null activity is only logged.
     */
    public static void a(Activity activity, int actResultCode, int serviceErrorCode, int fallbackResId) {
        if(activity == null) {
            Log.e("BaseGameUtils", "*** No Activity. Can\'t show failure dialog!");
        } else {
            Dialog dialog = null;
            switch(serviceErrorCode) {
                case 10002:
                    dialog = b(activity, activity.getString(PlayServicesIds.StringIds.gamehelper_sign_in_failed));
                    break;
                case 10003:
                    dialog = b(activity, activity.getString(PlayServicesIds.StringIds.gamehelper_license_failed));
                    break;
                case 10004:
                    dialog = b(activity, activity.getString(PlayServicesIds.StringIds.gamehelper_app_misconfigured));
                    break;
                default:
                    int statusCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
                    dialog = GooglePlayServicesUtil.getErrorDialog(statusCode, activity, actResultCode, null);
                    if(dialog == null) {
                        Log.e("BaseGamesUtils", "No standard error dialog available. Making fallback dialog.");
                        String errorText = activity.getString(fallbackResId);
                        dialog = b(activity, errorText);
                    }
            }

            dialog.show();
        }
    }

    /**
     * Only builds the dialog, so the caller must call show().
     */
    public static Dialog b(Activity activity, String errorText) {
        return (new AlertDialog.Builder(activity)).setMessage(errorText).setNeutralButton(17039370, null).create();
    }
}
