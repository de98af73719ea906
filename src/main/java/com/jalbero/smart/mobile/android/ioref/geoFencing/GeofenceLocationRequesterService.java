/*
 * Asks GpsTracker for a fresh location fix, reports it to the server, and while geofencing is set
 * up may hand off to RefreshLocationService for further tracking. onStartCommand reads the
 * startRefresh flag and registers the service as a GpsTracker listener. onLocation sends the
 * coordinates, provider and geofence state through ServerApi, then decides from the flag and the
 * reported speed whether to launch the refresh service. If locating fails, FusedLocationService is
 * started instead and this service stops itself; onDestroy unregisters the listener.
 */
package com.jalbero.smart.mobile.android.ioref.geoFencing;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.IBinder;

import com.jalbero.smart.mobile.android.ioref.SmartMobileApplication;
import com.jalbero.smart.mobile.android.ioref.SessionPreferences;
import com.jalbero.smart.mobile.android.ioref.geoLocation.FusedLocationService;
import com.jalbero.smart.mobile.android.ioref.geoLocation.GpsTracker;
import com.jalbero.smart.mobile.android.ioref.geoLocation.RefreshLocationService;
import com.jalbero.smart.mobile.android.ioref.net.ServerApi;
import com.jalbero.smart.mobile.android.ioref.util.AppLogger;

public class GeofenceLocationRequesterService extends Service implements GpsTracker.LocationCallback
{

    /**
     * Set on each start from the startRefresh extra: a null intent gives false, while an intent
     * without the extra gives true.
     */
    private boolean useRefresh = false;
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {

        AppLogger.debug("ioref", "GeofenceLocationRequesterService onStartCommand - Asking for new location");

        useRefresh = intent != null && intent.getBooleanExtra("startRefresh", true);

        requestLocationUpdates();

        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }


    @Override
    public void onLocation(Location location) {

        double longitude = location.getLongitude();
        double latitude = location.getLatitude();

        AppLogger.debug("ioref", "New location Found :: " + longitude + "lat = " + latitude);


        // The location is registered with the server on every fix, whether or not a geofence is
        // set up.
        ServerApi.getInstance().registerLocation( String.valueOf(longitude),String.valueOf(latitude) , location.getProvider() , SessionPreferences.geoFenceSetUp.booleanValue());

        // check if geo fencing is set up
        if( SessionPreferences.geoFenceSetUp )
        {
            float speed = location.getSpeed();
            AppLogger.debug("ioref", "Speed found after Geo-Fencing --------> " + speed);
            // Location.getSpeed is in metres per second; e.g. a fix at 4 m/s starts the refresh
            // service even without useRefresh, while a fix at 2 m/s does so only when useRefresh
            // is set.
            if( useRefresh   || speed > 3 ) // track only on case this request called from refresh or big leap up in speed
            {
                Intent startLocationRefresh = new Intent(SmartMobileApplication.getInstance().getApplicationContext(), RefreshLocationService.class);
                startLocationRefresh.putExtra( "lat" , latitude);
                startLocationRefresh.putExtra("lon" , longitude);

                // Above 5 m/s the refresh service is also told to use GPS, so a fix at 4 m/s
                // starts it without the useGPS extra.
                if(  speed > 5 ) // use GPS at high speed
                {
                    startLocationRefresh.putExtra( "useGPS" , true );
                }
                SmartMobileApplication.getInstance().getApplicationContext().startService(startLocationRefresh);

            }
        }

    }

    @Override
    public void onFailure(String reason)
    {
        // fall back to the fused location client
        AppLogger.debug("ioref", "Failed to find location : " + reason);
        AppLogger.debug("ioref", "GeofenceLocationRequesterService - Failed to get location from location manager try location client");
        Intent startLocationClient = new Intent(SmartMobileApplication.getInstance().getApplicationContext(), FusedLocationService.class);
        SmartMobileApplication.getInstance().getApplicationContext().startService(startLocationClient);


        // Stopping leads to onDestroy, which removes this service from GpsTracker's listeners.
        stopSelf();

    }

    @Override
    public void onDestroy()
    {

        // Unregistering keeps GpsTracker from calling back into a destroyed service.
        GpsTracker.getInstance().removeListener(this);
        AppLogger.debug("ioref", "GeofenceLocationRequesterService Destroy!!!");
    }

    private void requestLocationUpdates()
    {
        // The listener is added before locating starts so that the result reaches onLocation or
        // onFailure.
        GpsTracker.getInstance().addListener(this);
        GpsTracker.getInstance().startLocating(true);

    }

}
