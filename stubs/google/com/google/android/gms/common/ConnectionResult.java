// Stand-in for Google Play services (not available here): the outcome of a connection attempt.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;

/**
 * Holds only an error code; the Play services class can also carry a resolution PendingIntent.
 */
public class ConnectionResult {

    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
    public static final int SERVICE_DISABLED = 3;

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    /** There is no Play Store on this device to install or enable Play services from. */
    public boolean hasResolution() {
        return false;
    }

    /** Starts nothing, as there is no resolution (see hasResolution). */
    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
    }

    public int getErrorCode() {
        return errorCode;
    }
}
