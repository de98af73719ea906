/*
 * Broadcast receiver that only logs what it gets: a liveness message for intents whose boolean
 * extra test is true, and a plain onReceive line otherwise.
 */
package com.jalbero.smart.mobile.android.ioref.geoFencing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jalbero.smart.mobile.android.ioref.util.AppLogger;

public class GeofenceReceiver extends BroadcastReceiver {
    Context context;
    /**
     * One Intent shared by all broadcasts; each onReceive adds the location-services category to
     * it.
     */
    Intent categoryIntent = new Intent();

	@Override
	public void onReceive(Context context, Intent intent)
    {
        // Keeps the context of the most recent broadcast.
        this.context = context;

        categoryIntent.addCategory("com.example.android.geofence.CATEGORY_LOCATION_SERVICES");

        if( intent!= null && intent.getBooleanExtra("test", false))
        {
            AppLogger.debug("ioref","------------GeofenceReceiver IS ALIVE-------- !!!!!!!!!!!!!!!");         //this is for testing
        }
        else
        {

            AppLogger.debug( "ioref", "GeofenceReceiver -> onReceive");

        }
	}
}
