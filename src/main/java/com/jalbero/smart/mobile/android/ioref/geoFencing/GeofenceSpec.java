/*
 * Describes one circular geofence and turns it into JSON for GeofenceStore or into a Location
 * Services Geofence. The values are fixed at construction, and toJson writes each of them as a
 * string. GeofenceManager builds these specs and reads the coordinates back from the JSON when it
 * checks or extends the fence set.
 */
package com.jalbero.smart.mobile.android.ioref.geoFencing;

import com.jalbero.smart.mobile.android.ioref.util.AppLogger;
import com.google.android.gms.location.Geofence;

import org.json.JSONException;
import org.json.JSONObject;

public class GeofenceSpec
{
    private String fenceId;
    private double latitude;
    private double longitude;
    private float radius;
    /**
     * Expiration duration handed to the Geofence builder; callers here pass -1, the
     * Geofence.NEVER_EXPIRE value.
     */
    private long expiration;
    /**
     * Bit mask of Geofence transition types, e.g. GEOFENCE_TRANSITION_EXIT.
     */
    private int transition;

    public GeofenceSpec(String id , double latitude , double longitude , float radius , long expiration , int transition)
    {
        this.fenceId = id;
        this.latitude = latitude;
        this.longitude=longitude;
        this.radius = radius;
        this.expiration = expiration;
        this.transition = transition;
    }

    public JSONObject toJson()
    {
        // Each value is written as a string, so radius 500.0f is stored as "500.0" and expiration
        // -1 as "-1". A JSONException is logged and the partly filled object is still returned.
        JSONObject json = new JSONObject();
        try
        {
            json.put("geofenceId", fenceId);
            json.put("latitude", String.valueOf(latitude));
            json.put("longitude", String.valueOf(longitude));
            json.put("radius", String.valueOf(radius));
            json.put("expiration", String.valueOf(expiration));
            json.put("transition", String.valueOf(transition));

        }catch(JSONException e)
        {
            AppLogger.error("ioref", "exception in convertToJson: " + e.getMessage());
        }

        return json;

    }

    public String getId()
    {
        return fenceId;
    }

    public double getLatitude()
    {
        return latitude;
    }

    public double getLongitude()
    {
        return longitude;
    }

    public float getRadius()
    {
        return radius;
    }

    /**
     * Creates a Location Services Geofence object from this spec.
     *
     * @return A Geofence object
     */
    public Geofence toGeofence() {
        // Build a new Geofence object
        return new Geofence.Builder()
                .setRequestId(getId())
                .setTransitionTypes(transition)
                .setCircularRegion(
                        getLatitude(),
                        getLongitude(),
                        getRadius())
                .setExpirationDuration(expiration)
                .setNotificationResponsiveness(5000)
                .build();
    }



}
