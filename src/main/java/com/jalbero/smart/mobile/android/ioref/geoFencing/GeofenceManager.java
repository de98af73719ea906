/*
 * Lazily created singleton that places exit geofences around the user's position and records them
 * in GeofenceStore. registerFenceFromLocation uses GpsTracker's last fix if it is recent;
 * otherwise it registers itself as a GpsTracker listener and waits for onLocation. Either way
 * registerFencePoint builds an inner fence plus a safety fence of double radius and hands both to
 * GeofenceRequester. When no location arrives, registerSafetyFence grows a further ring from the
 * last stored fence, or falls back to the platform's last known location. isWithinFence compares a
 * location with the first stored fence.
 */
package com.jalbero.smart.mobile.android.ioref.geoFencing;

import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;

import com.jalbero.smart.mobile.android.ioref.R;
import com.jalbero.smart.mobile.android.ioref.SmartMobileApplication;
import com.jalbero.smart.mobile.android.ioref.Constants;
import com.jalbero.smart.mobile.android.ioref.geoLocation.GpsTracker;
import com.jalbero.smart.mobile.android.ioref.util.AppLogger;
import com.google.android.gms.location.Geofence;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeofenceManager implements  GpsTracker.LocationCallback {

    /**
     * Created on the first getInstance call and shared afterwards.
     */
    private static GeofenceManager instance = null;
    public GeofenceStore store;
    /**
     * Geofence objects handed to the requester; rebuilt in registerFencePoint and extended in
     * registerSafetyFence.
     */
    List<Geofence> geofences;
    /**
     * JSON form of the fences, sent to GeofenceRequester together with geofences.
     */
    JSONArray fencesJson;
    public GeofenceRequester registrar;
    /**
     * Set when registerFencePoint starts a request; while true, further calls only log.
     */
    public boolean registering = false;
    private IntentFilter intentFilter;

    /**
     * Radius of the inner fence, passed through GeofenceSpec to the Geofence region in metres;
     * safety fences use multiples of it.
     */
    private float radius = 0f;


    private GeofenceManager() {

        // Set the pattern for the latitude and longitude strings
        String latLngPattern = SmartMobileApplication.getInstance().getResources().getString( R.string.lat_lng_pattern);

        // Set up the latitude and longitude format
        DecimalFormat latLngDecimalFormat = new DecimalFormat( latLngPattern);

        // Localize the pattern
        latLngDecimalFormat.applyLocalizedPattern( latLngDecimalFormat.toLocalizedPattern());

        // Set the pattern for the radius string
        String radiusPattern = SmartMobileApplication.getInstance().getResources().getString( R.string.radius_pattern );

        // Set up the radius format
        DecimalFormat radiusDecimalFormat = new DecimalFormat( radiusPattern);

        // Set the fence radius to the default distance
        radius = Constants.LARGE_DISTANCE;

        // Localize the pattern
        radiusDecimalFormat.applyLocalizedPattern( radiusDecimalFormat.toLocalizedPattern());

         // Create an intent filter for the reception of broadcast Intents
        intentFilter = new IntentFilter();

         // The broadcast Intent action "Geofence Added"
        intentFilter.addAction("com.example.android.geofence.ACTION_GEOFENCES_ADDED");

         // The broadcast action "Geofence Deleted"
        intentFilter.addAction("com.example.android.geofence.ACTION_GEOFENCES_DELETED");

         // The broadcast Intent action "Geofence Error"
        intentFilter.addAction("com.example.android.geofence.ACTION_GEOFENCES_ERROR");

         // The default category for location services
        intentFilter.addCategory("com.example.android.geofence.CATEGORY_LOCATION_SERVICES");

        // GeofenceStore keeps the JSON of registered fences and is read by isWithinFence and
        // registerSafetyFence.
        store = GeofenceStore.getInstance();

        geofences = new ArrayList<Geofence>();

        fencesJson = new JSONArray();

         // This class performs the add and remove geofence request operations
        registrar = new GeofenceRequester(SmartMobileApplication.getInstance());

    }

    public static GeofenceManager getInstance() {

        if (instance == null ) {

            instance = new GeofenceManager();
        }


        return instance;
    }

    /**
     * Stores the radius, then registers both fences around the given point without asking for a
     * location.
     */
    public void registerFenceAt(float radius , double newLatitude  , double newLongitude)
    {
        this.radius = radius;

        AppLogger.debug( "ioref", "registerGeoFence With location object");

        // getInstance returns this same object once it exists, so the call acts on this instance.
        getInstance().registerFencePoint(newLatitude, newLongitude);
    }

    public void registerFenceFromLocation(float radius)
    {
        Location location = GpsTracker.getInstance().getLastKnownLocation();
        this.radius = radius;
        // A fix counts as fresh when it is under 130000 ms (130 s) old; e.g. a fix from 2 minutes
        // ago (120000 ms) is used directly, while one 3 minutes old triggers a new location
        // request.
        if(location != null && System.currentTimeMillis() - location.getTime() < 130000L)
        {
            AppLogger.debug( "ioref", "user last location is up to date register the fence");
            getInstance().registerFencePoint(location.getLatitude() , location.getLongitude());
        }
        else
        {
            AppLogger.debug( "ioref", "user last location is old or null get the user location");

            //register this class as the callback for the gps location request
            GpsTracker.getInstance().addListener(this);
            // The result comes back through onLocation, which registers the fence point, or
            // through onFailure, which falls back to registerSafetyFence.
            GpsTracker.getInstance().startLocating(true);
        }
    }

    public void registerFencePoint(double newLatitude  , double newLongitude)
    {

        // Calls made while registering is true are dropped with a log line, not queued.
        if(!registering) {
            registering = true;

            AppLogger.debug( "ioref", "register geo fence point : mRadius = " + radius + "lon = " +newLongitude + "lat " + newLatitude );


            // Radius 0 is replaced by Constants.LARGE_DISTANCE, which then stays in the field for
            // later safety rings too.
            if( radius == 0) {
                AppLogger.debug( "ioref", "radius is 0 , use the default radius");
                radius = Constants.LARGE_DISTANCE;
            }

            // Both lists are rebuilt so that only the two fences below are sent; the store is
            // appended to, not cleared.
            fencesJson = new JSONArray();

            //create the first fence from given data

            geofences.clear();

            // Inner fence: fixed id ioref1, expiration -1, fires on exit.
            GeofenceSpec geofenceSpec = new GeofenceSpec("ioref1", newLatitude , newLongitude ,radius, -1, Geofence.GEOFENCE_TRANSITION_EXIT);
            fencesJson.put( geofenceSpec.toJson());
            GeofenceStore.getInstance().addFence( geofenceSpec.toJson());

            //create the safety fence  which is twice the size

            GeofenceSpec safetySpec = new GeofenceSpec("iorefSafety", newLatitude , newLongitude ,radius*2, -1, Geofence.GEOFENCE_TRANSITION_EXIT);
            // The safety fence shares the centre and doubles the radius; e.g. radius 500 gives
            // rings of 500 and 1000.
            fencesJson.put(safetySpec.toJson());
            GeofenceStore.getInstance().addFence(safetySpec.toJson());

            geofences.add( geofenceSpec.toGeofence());
            geofences.add( safetySpec.toGeofence());

            try {
                // If the requester throws here, both fences have already been added to
                // GeofenceStore even though nothing was sent.
                registrar.addGeofences(geofences ,fencesJson );

            } catch (UnsupportedOperationException e) {
                // previous request hasn't finished
                AppLogger.error("ioref",e.getMessage());
            }

        } else {
            AppLogger.debug( "ioref", "geofence registration in progress ...");
        }

    }

    @Override
    public void onLocation(Location location) {

        // register the geo fence on the new location.
        AppLogger.debug("smart-mobile", "geo fence manager got the location , register the new point");

        double newLat  = location.getLatitude();
        double newLong = location.getLongitude();

        // Fixes requested by registerFenceFromLocation arrive here and become the centre of the
        // new fences.
        getInstance().registerFencePoint(newLat, newLong);


    }


    @Override
    public void onFailure(String reason) {

        AppLogger.debug( "ioref", reason + "geo fence manager cant get the current location !!!!!");

        // Without a fix, the fence set is widened from stored fences or rebuilt from a last known
        // location.
        registerSafetyFence();

    }

    public void clearFences(boolean removeFences)
    {
        // The local store is emptied on every call; fences registered with Location Services are
        // removed only when asked, through the requester's PendingIntent.
        GeofenceStore.getInstance().clear();

        if(removeFences)
        {
            GeofenceRemover.getInstance().removeByIntent(registrar.getPendingIntent());
        }
    }

    public float getSavedRadius()
    {
        // Reads the last requested radius from the SmartCordovaActivity preferences, and returns
        // LARGE_DISTANCE when none was saved.
        SharedPreferences prefs=SmartMobileApplication.getInstance().getSharedPreferences( "SmartCordovaActivity", Context.MODE_PRIVATE);

        return prefs.getFloat("LastRequestedFenceRadius", Constants.LARGE_DISTANCE);
    }

    private Location parseLocation(JSONObject savedFence)
    {
        Location location = null;
        try {
            // GeofenceSpec.toJson stores the coordinates as strings, hence the parse; if a key is
            // missing, the exception is logged and the Location is still returned with whatever
            // was set before the failure.
            location = new Location(LocationManager.GPS_PROVIDER);
            location.setLongitude(Double.parseDouble(savedFence.getString( "longitude")));
            location.setLatitude(Double.parseDouble(savedFence.getString( "latitude")));

        } catch (JSONException e) {
            AppLogger.error("ioref", "getLocationFromGeofece - " + e.getMessage());
        }

        return location;
    }

    public boolean isWithinFence(Location location)
    {

        boolean withinFence = false;

        // With an empty store every location is reported as outside.
        if( GeofenceStore.getInstance().size() > 0 )
        {
            try {

                float savedRadius =  GeofenceManager.getInstance().getSavedRadius();

                Location savedFenceLocation = parseLocation(GeofenceStore.getInstance().getFences().getJSONObject(0));

                // Only the first stored fence is checked, against five times the saved radius;
                // e.g. with a saved radius of 500, a point 2400 m from its centre counts as within
                // and one 2600 m away as outside. A null centre also counts as within.
                if( ( savedFenceLocation!=null && savedFenceLocation.distanceTo(location) > savedRadius*5 ) )
                {
                    //this is a out of bound location
                }
                else
                {
                    withinFence = true;
                }

            } catch (JSONException e) {
                AppLogger.error("ioref", "checkGeofenceResponse" + e.getMessage());
            }

        }

        return withinFence;
    }

    public void registerSafetyFence()
    {
        AppLogger.debug( "ioref", "on register safety fence");
        try {

            // Once the store holds 40 fences, no further safety ring is added.
            if(GeofenceStore.getInstance().size() >= 40)
            {
                AppLogger.debug( "ioref", "Max geo fence achieved");
            }
            else if( GeofenceStore.getInstance().size() > 0 ) {
                AppLogger.debug( "ioref", "number of fences = " + GeofenceStore.getInstance().size());
                // build the next fence from the last fence with an additional radius
                fencesJson = GeofenceStore.getInstance().getFences();

                JSONObject lastFence = (JSONObject)fencesJson.get( GeofenceStore.getInstance().size() - 1);

                // Id and radius grow with the count; e.g. with 3 stored fences and radius 500 the
                // new fence is iorefSafety3, centred on the last fence, with radius 500 * 4 =
                // 2000.
                GeofenceSpec geofenceSpec = new GeofenceSpec("iorefSafety" + String.valueOf(GeofenceStore.getInstance().size()),
                        lastFence.getDouble( "latitude"), lastFence.getDouble("longitude"),radius*(fencesJson.length()+1), -1, Geofence.GEOFENCE_TRANSITION_EXIT);

                fencesJson.put(geofenceSpec.toJson());

                // geofences still holds the fences from earlier requests, so the add below
                // resubmits those along with the new ring.
                geofences.add( geofenceSpec.toGeofence() );

                try {
                    registrar.addGeofences(geofences , fencesJson);

                } catch (UnsupportedOperationException e) {
                    // previous request hasn't finished; ignored
                }

            }
            else
            {
                JSONObject obj = new JSONObject();
                AppLogger.debug( "ioref", "No previous geoFences");
                obj.put( "recallMethod" , "getLocation");
                obj.put( "messageType", "gpsTimeout");

                // save a fence in the location by the last know location
                Location location = GpsTracker.getInstance().getLastKnownLocation();

                // A centre is looked for in order: GpsTracker's last fix, then the platform GPS
                // provider, then the network provider; if none gives a location, nothing is
                // registered.
                if(location == null )
                {
                    LocationManager locationManager = (LocationManager) SmartMobileApplication.getInstance().getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
                    location = locationManager.getLastKnownLocation( LocationManager.GPS_PROVIDER);
                    if(location==null)
                    {
                        location = locationManager.getLastKnownLocation( LocationManager.NETWORK_PROVIDER);
                    }

                }
                if(location!=null)
                {

                    AppLogger.debug( "ioref", "registerGeoFencePoint from last known location");

                    // This passes through the registering check, so it is skipped while another
                    // registration is in progress.
                    registerFencePoint(location.getLatitude(), location.getLongitude());

                }

            }

        } catch (JSONException e) {

            AppLogger.error( "ioref","exception in registerSafetyFence: " + e.getMessage());
            e.printStackTrace();
        }

    }

}
