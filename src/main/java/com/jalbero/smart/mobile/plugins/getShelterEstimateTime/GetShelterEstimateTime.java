/*
 * Requests the shelter estimate time for the device position, replying through a callback stored
 * in a static field. execute uses GpsTracker's last fix when it is at most 130000 ms old;
 * otherwise it registers as a GpsTracker listener and starts locating. When GpsTracker reports
 * failure, the plugin starts FusedLocationService and waits for one "fused.location.received"
 * local broadcast. Whichever path yields a location, the geofence store is re-synced when empty
 * and ServerApi.getShelterEstimateTime gets longitude and latitude as strings; results arrive
 * later through the static sendStatus and sendResponse methods.
 */
package com.jalbero.smart.mobile.plugins.getShelterEstimateTime;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.support.v4.content.LocalBroadcastManager;

import com.jalbero.smart.mobile.android.ioref.SmartCordovaActivity;
import com.jalbero.smart.mobile.android.ioref.SmartMobileApplication;
import com.jalbero.smart.mobile.android.ioref.SessionPreferences;
import com.jalbero.smart.mobile.android.ioref.net.ServerApi;
import com.jalbero.smart.mobile.android.ioref.geoFencing.GeofenceStore;
import com.jalbero.smart.mobile.android.ioref.geoLocation.FusedLocationService;
import com.jalbero.smart.mobile.android.ioref.geoLocation.GpsTracker;
import com.jalbero.smart.mobile.android.ioref.util.AppLogger;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;

public class GetShelterEstimateTime extends CordovaPlugin implements
		GpsTracker.LocationCallback {

	/**
	 * Shared by all instances and overwritten by each execute, so only the latest caller gets
	 * results; it must be set by execute before sendStatus or sendResponse runs.
	 */
	private static CallbackContext pluginCallback = null;
	
	/**
	 * Kept so an earlier receiver can be unregistered before a new one is registered, and cleared
	 * in onReceive so only one broadcast is handled.
	 */
	private BroadcastReceiver locationReceiver;

	/*
	 * Requests the shelter estimate time for the last known location, or
	 * starts locating when that location is missing or too old
	 */
	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) {
		pluginCallback = callbackContext;
		Location location = null;

		// For example, a fix taken 100000 ms ago is used directly, while one taken 140000 ms ago,
		// or no fix at all, starts a new locate.
		if (GpsTracker.getInstance().getLastKnownLocation() != null
				&& (System.currentTimeMillis() - GpsTracker.getInstance()
						.getLastKnownLocation().getTime() <= 130000)) {
			// if there's a known location not older than 130 seconds - use it
			location = GpsTracker.getInstance().getLastKnownLocation();

			// The re-sync passes a null callback context and an empty JSON object, so it does not
			// answer on this plugin's callback.
			if (GeofenceStore.getInstance().size() == 0) {
				// geofence store is cleared, sync geofence
				String registrationId = SessionPreferences
						.getRegistrationId(SmartMobileApplication.getInstance());
				ServerApi.getInstance().registerDevice(
						SmartCordovaActivity.getSegments(), registrationId,
						Boolean.FALSE, null, true, null, new JSONObject());
			}

			ServerApi.getInstance().getShelterEstimateTime(
					Double.toString(location.getLongitude()),
					Double.toString(location.getLatitude()));
		} else {
			// else status received from listeners
			GpsTracker.getInstance().addListener(this);
			GpsTracker.getInstance().failureReason = "getEstimateTime";
			GpsTracker.getInstance().startLocating(true);
		}
		return true;
	}

	/**
	 * Keeps the callback open so a later sendResponse can still reach the same caller.
	 */
	public static void sendStatus(PluginResult.Status status) {
		PluginResult pr = new PluginResult(status);
		pr.setKeepCallback(true);
		pluginCallback.sendPluginResult(pr);
	}

	/**
	 * The final result: keepCallback false closes the callback after this response.
	 */
	public static void sendResponse(JSONObject response) {
		PluginResult pr = new PluginResult(PluginResult.Status.OK, response);
		pr.setKeepCallback(false);
		AppLogger.debug("ioref",
				"GetShelterEstimateTime response: " + response.toString());
		pluginCallback.sendPluginResult(pr);
	}


	/**
	 * The receiver is registered before the service starts so a broadcast sent right after the
	 * start is not missed.
	 */
	@Override
	public void onFailure(String failureReason) {
		// Registering Broadcast Listener
		registerLocationReceiver();
		// start location client service in case of failure
		AppLogger
				.debug("ioref",
						"GeofenceLocationRequesterService - Failed to get location from location manager try location client");
		Intent intent = new Intent(SmartMobileApplication.getInstance()
				.getApplicationContext(), FusedLocationService.class);
		SmartMobileApplication.getInstance().getApplicationContext()
				.startService(intent);
	}

	/**
	 * Register Broadcast receiver
	 */
	private void registerLocationReceiver() {
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(SmartMobileApplication.getInstance()
				.getApplicationContext());
		if (locationReceiver != null) {
			lbm.unregisterReceiver(locationReceiver);
		}
		locationReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// Unregistering and nulling the field first makes the receiver one-shot; a later
				// broadcast is ignored.
				if (locationReceiver != null) {
					LocalBroadcastManager.getInstance(
							SmartMobileApplication.getInstance()
									.getApplicationContext()).unregisterReceiver(
							locationReceiver);
					locationReceiver = null;

					// A "Failed" extra reports ERROR; a missing "LOCATION" extra gives null, so
					// onLocation throws and the catch also reports ERROR.
					if (intent.getBooleanExtra("Failed", false)) {
						sendError();
					} else {
						try {
							Location loc = intent
									.getParcelableExtra("LOCATION");
							onLocation(loc);
						} catch (Exception e) {
							sendError();
						}
					}
				}
			}
		};

		// Registering Broadcast listener
		IntentFilter filter = new IntentFilter(
				"fused.location.received");
		lbm.registerReceiver(locationReceiver, filter);

	}

	/**
	 * Goes through sendStatus, so the callback stays open after the error.
	 */
	private void sendError() {
		sendStatus(PluginResult.Status.ERROR);
	}

	/**
	 * Called both by GpsTracker as a listener and by the fused-location receiver above.
	 */
	@Override
	public void onLocation(Location location) {
		if (GeofenceStore.getInstance().size() == 0) {
			// geofence store is cleared, sync geofence
			String registrationId = SessionPreferences
					.getRegistrationId(SmartMobileApplication.getInstance());
			ServerApi.getInstance().registerDevice(
					SmartCordovaActivity.getSegments(), registrationId,
					false, null, true, null, new JSONObject());
		}

		ServerApi.getInstance().getShelterEstimateTime(
				Double.toString(location.getLongitude()),
				Double.toString(location.getLatitude()));
	}
}
