/*
 * Sends device and location data to the server for the JavaScript layer. "deviceInfo" builds the
 * push token and language from the app's shared preferences and registers the device through
 * ServerApi; "registerLocation" reports coordinates passed from JavaScript. execute returns true
 * for every action, including unknown ones.
 */
package com.jalbero.smart.mobile.plugins.updateServer;

import android.content.Context;
import android.content.SharedPreferences;

import com.jalbero.smart.mobile.android.ioref.SessionPreferences;
import com.jalbero.smart.mobile.android.ioref.SmartMobileApplication;
import com.jalbero.smart.mobile.android.ioref.net.ServerApi;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateServer extends CordovaPlugin {

    @Override
    public boolean execute(String action, JSONArray args,
                           CallbackContext callbackContext) {
        PluginResult.Status status = PluginResult.Status.OK;
        String result = "";
        JSONObject jsonToServer = new JSONObject();
        String gcmToken = "";
        if (action.equals("deviceInfo")) {
            SharedPreferences preferences = SmartMobileApplication.getInstance().getSharedPreferences("SmartCordovaActivity", Context.MODE_PRIVATE);
            // Messages turned "off" (as AppSettings stores it) send an empty token. A missing
            // value defaults to "yes", so the stored registration id is sent.
            String isRegistered = preferences.getString("reciveMessages", "yes");
            if ("off".equals(isRegistered))
                gcmToken = "";
            else
                gcmToken = SessionPreferences.getRegistrationId(SmartMobileApplication.getInstance());

            // A stored language overwrites the static SessionPreferences.language before
            // registerDevice is called; "notFound" marks a missing value and leaves it unchanged.
            String appLanguage = preferences.getString("appLanguage", "notFound");
            if (!appLanguage.equals("notFound"))
                SessionPreferences.language = appLanguage;

            // callbackContext is passed to registerDevice, so this method reports only the false
            // case itself, as a bare ERROR.
            boolean sentToServer = ServerApi.getInstance().registerDevice(args, gcmToken, true, null, false, callbackContext, jsonToServer);
            if (!sentToServer)
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));

        } else if (action.equals("registerLocation")) {

            String lon = "";
            String lat = "";
            // If parsing fails, lon and lat stay empty strings and the location is still sent.
            try {
                JSONObject obj = args.getJSONObject(0);
                lon = obj.getString("lon");
                lat = obj.getString("lat");
            } catch (JSONException e) {
                e.printStackTrace();
            }


            // No plugin result is sent for this action.
            ServerApi.getInstance().registerLocation(lon, lat, "gps", false);

        } else {
            // result is still empty here, so the INVALID_ACTION carries an empty message.
            status = PluginResult.Status.INVALID_ACTION;
            callbackContext.sendPluginResult(new PluginResult(status, result));
        }
        return true;
    }


}
