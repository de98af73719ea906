/*
 * Cordova plugin that bridges locations to JavaScript. execute stores the caller's callback
 * context in a static field, and the static helpers then send results through it with keepCallback
 * set, so one JavaScript callback can receive many results. As a GpsTracker callback, onLocation
 * sends each fix to the server and to JavaScript, and sendLocationResult also registers a geofence
 * around the point. onFailure reports failures as ERROR results.
 */
package com.jalbero.smart.mobile.android.ioref.geoLocation;

import android.location.Location;
import android.text.format.DateUtils;

import com.jalbero.smart.mobile.android.ioref.geoFencing.GeofenceManager;
import com.jalbero.smart.mobile.android.ioref.net.ServerApi;
import com.jalbero.smart.mobile.android.ioref.util.AppLogger;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeoLocation extends CordovaPlugin implements GpsTracker.LocationCallback {

    /**
     * Static, so it is shared by all instances and the latest execute call replaces it; it stays
     * null until execute runs.
     */
    private static CallbackContext callbackContext = null;

    public static boolean active = false;

    /**
     * Half a minute, 30000 ms; refreshInterval below has the same value.
     */
    public long locationTimeout = DateUtils.MINUTE_IN_MILLIS /2;

    public long refreshInterval = DateUtils.MINUTE_IN_MILLIS /2;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {

        GeoLocation.callbackContext = callbackContext;

        return true;
    }

    protected CallbackContext pendingCallback = null;

    /*
     * Send location result to cordova javascript and register a geofence around it
     *
     * @param response Location that will be sent to javascript
     * @param status Status of the location
     */
    public static void sendLocationResult(JSONObject response, PluginResult.Status status) {
        // keepCallback leaves the JavaScript callback open for later results.
        if (GeoLocation.callbackContext != null) {
            PluginResult result = new PluginResult(status, response);
            result.setKeepCallback(true);
            GeoLocation.callbackContext.sendPluginResult(result);
        }

        // The geofence is registered even when no callback context is set; a missing "lat" or
        // "lon" skips the registration and only prints the stack trace.
        try {
            AppLogger.debug("Geofence Detection", "lon" + response.get("lon"));
            AppLogger.debug("Geofence Detection", "lat" + response.get("lat"));

            AppLogger.debug("ioref", "register geoFence point from GeoLocation");
            // The radius comes from GeofenceManager's saved value, with the fence centered on the
            // reported point.
            GeofenceManager.getInstance().registerFenceAt(GeofenceManager.getInstance().getSavedRadius(),
                    response.getDouble("lat"), response.getDouble("lon"));
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

    }


    /**
     * Sends a status with no payload, also keeping the callback open.
     */
    public static void sendStatusResult(PluginResult.Status status) {
        PluginResult result = new PluginResult(status);
        result.setKeepCallback(true);
        if (GeoLocation.callbackContext != null) {
            GeoLocation.callbackContext.sendPluginResult(result);
        }
    }

    /**
     * Unlike sendLocationResult, this registers no geofence, and a null location sends nothing.
     */
    public static void sendLocation(Location loc) {
        if (loc != null) {
            JSONObject response = new JSONObject();
            try {
                response.put("lat", loc.getLatitude());
                response.put("lon", loc.getLongitude());
            } catch (JSONException ex) {
                ex.printStackTrace();
            }

            PluginResult result = new PluginResult(PluginResult.Status.OK, response);
            result.setKeepCallback(true);
            if (GeoLocation.callbackContext != null) {
                GeoLocation.callbackContext.sendPluginResult(result);
            }
        }
    }

    @Override
    public void onLocation(Location location) {
        JSONObject response = new JSONObject();
        try {
            double lng = location.getLongitude();
            response.put("lon", lng);
            double lat = location.getLatitude();
            response.put("lat", lat);
            ServerApi.getInstance().registerLocation(String.valueOf(lng),String.valueOf(lat),location.getProvider(),false);
            sendLocationResult(response, PluginResult.Status.OK);
        } catch (JSONException e) {
            // ignored
        }
    }

    @Override
    public void onFailure(String failureMethod) {
        JSONObject response = new JSONObject();
        try {
            response.put("recallMethod", "");
            response.put("messageType", failureMethod);
        } catch (JSONException ex) {
            // nothing to do...
        }
        // send result to cordova js
        PluginResult result = new PluginResult(PluginResult.Status.ERROR, response);
        result.setKeepCallback(true);
        if (GeoLocation.callbackContext != null) {
            GeoLocation.callbackContext.sendPluginResult(result);
        }
    }
}
