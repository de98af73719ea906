/*
 * Handles the boot-completed broadcast. It calls the geofence manager's getInstance. In debug mode
 * it also starts log-file writing and records that in session preferences. Only when the static
 * geoFenceSetUp flag is true does it start the geofence location service and activity updates.
 */
package com.jalbero.smart.mobile.android.ioref;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.jalbero.smart.mobile.android.ioref.activityDetection.ActivityRequester;
import com.jalbero.smart.mobile.android.ioref.geoFencing.GeofenceLocationRequesterService;
import com.jalbero.smart.mobile.android.ioref.geoFencing.GeofenceManager;
import com.jalbero.smart.mobile.android.ioref.util.AppLogger;

/**
 * Receiver to be invoked on boot completed - this invocation is specific to geofencing
 */
public class BootCompleteReceiver extends WakefulBroadcastReceiver {

    /* (non-Javadoc)
     * @see android.support.v4.content.WakefulBroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        AppLogger.debug("Geofence Detection", "**********On receive of boot completed!!!!******");
        // The returned instance is discarded; only the call itself is needed here.
        GeofenceManager.getInstance();
        AppLogger.debug("Geofence Detection", "**********Registered geofences!!!!******");
        boolean isDebugMode = SmartMobileApplication.getInstance().isDebugMode();
        if (isDebugMode) {
            AppLogger.writeLogFile(context);
            // Stores the flag through the application context rather than the receiver's context.
            SessionPreferences.setLogCatStarted(SmartMobileApplication.getInstance().getApplicationContext(), true);
        }
        // This is a static field read as it stands. When it is false, neither the service nor the
        // activity updates are started.
        if (SessionPreferences.geoFenceSetUp) {
            Intent locationRequestIntent = new Intent(context, GeofenceLocationRequesterService.class);
            locationRequestIntent.putExtra("startRefresh", false);
            context.startService(locationRequestIntent);

            ActivityRequester requester = new ActivityRequester(context);
            requester.startUpdates();
        }
    }
}
