/*
 * Stand-in for Google Play services' availability check: the stand-in services are part of the
 * app, so they are always available (SUCCESS). An error dialog, if asked for, is a plain alert.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /** Missing (1), out of date (2) and disabled (3) services are what a user can fix. */
    public boolean isUserResolvableError(int errorCode) {
        return errorCode == 1 || errorCode == 2 || errorCode == 3;
    }

    public boolean showErrorDialogFragment(Activity activity, int errorCode, int requestCode) {
        return showErrorDialogFragment(activity, errorCode, requestCode, null);
    }

    public boolean showErrorDialogFragment(Activity activity, int errorCode, int requestCode,
                                           DialogInterface.OnCancelListener cancelListener) {
        if (errorCode == ConnectionResult.SUCCESS) return false;
        Dialog dialog = GooglePlayServicesUtil.getErrorDialog(errorCode, activity, requestCode);
        dialog.setOnCancelListener(cancelListener);
        dialog.show();
        return true;
    }
}
