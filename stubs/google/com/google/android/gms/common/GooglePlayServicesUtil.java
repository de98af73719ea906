// Stand-in for Google Play services (not available here): tells whether the Play services
// package is installed and enabled on this device.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public final class GooglePlayServicesUtil {

    public static final String GOOGLE_PLAY_SERVICES_PACKAGE = "com.google.android.gms";

    private GooglePlayServicesUtil() {
    }

    /**
     * Checks only that the package is installed and enabled; Play services also check its version
     * and signature.
     */
    public static int isGooglePlayServicesAvailable(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(GOOGLE_PLAY_SERVICES_PACKAGE, 0);
            return info.enabled ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_DISABLED;
        } catch (PackageManager.NameNotFoundException e) {
            return ConnectionResult.SERVICE_MISSING;
        }
    }

    /** A missing or disabled Play services package is something the user can install or enable. */
    public static boolean isUserRecoverableError(int errorCode) {
        return errorCode == ConnectionResult.SERVICE_MISSING || errorCode == ConnectionResult.SERVICE_DISABLED;
    }

    /**
     * Gives a plain notice with an OK button, where Play services offer installing or enabling.
     */
    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        String problem = errorCode == ConnectionResult.SERVICE_DISABLED ? "disabled" : "not installed";
        return new AlertDialog.Builder(activity)
                .setTitle("Google Play services")
                .setMessage("Google Play services are " + problem + " on this device.")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
