/*
 * Applies one app setting change sent from the web layer under the single action "updateSettings",
 * reading the setting kind from args[0].action and its value from args[1].state. Sound and vibrate
 * toggles update a static SessionPreferences flag, persist it to the "SmartCordovaActivity" shared
 * preferences, and reply OK. Message reception, language and other-vendor changes go to the server
 * through ServerApi.registerDevice, which is handed the callback context; this class only replies
 * itself with IO_EXCEPTION when that call returns false. The geoFence setting starts or stops the
 * location services, using SessionPreferences.geoFenceSetUp to avoid repeating a start or stop.
 */
package com.jalbero.smart.mobile.plugins.appSettings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.jalbero.smart.mobile.android.ioref.SmartCordovaActivity;
import com.jalbero.smart.mobile.android.ioref.SmartMobileApplication;
import com.jalbero.smart.mobile.android.ioref.activityDetection.ActivityRequester;
import com.jalbero.smart.mobile.android.ioref.SessionPreferences;
import com.jalbero.smart.mobile.android.ioref.geoFencing.GeofenceLocationRequesterService;
import com.jalbero.smart.mobile.android.ioref.geoLocation.RefreshLocationService;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppSettings extends CordovaPlugin {
	
	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) {
		// Any other action is answered with INVALID_ACTION, yet execute still returns true.
		if (action.equals("updateSettings")) {
			
			try {
				JSONObject otherDetailsJSON = new JSONObject();
				// args must hold at least two objects with these keys; a missing index or key
				// throws JSONException, which the catch below turns into an ERROR result.
				String settingsType = args.getJSONObject(0).getString("action");
				
				String state = args.getJSONObject(1).getString("state");
				SharedPreferences prefs = SmartMobileApplication.getInstance().getSharedPreferences("SmartCordovaActivity", Context.MODE_PRIVATE);
				SharedPreferences.Editor postEdit = prefs.edit();
				// Registers the Cordova host activity as the current activity before any server
				// call runs; the cast assumes the host is a SmartCordovaActivity.
				if(SmartMobileApplication.getCurrentActivity()==null){
					SmartMobileApplication.setCurrentActivity((SmartCordovaActivity)cordova.getActivity());
				}
				// Only the exact state "on" registers with the stored registration id; any other
				// value, not just "off", registers with an empty id, and otherDetailsJSON records
				// which one was chosen.
				if (settingsType.equals("reciveMessages")) {
					if (state.equals("on")) {
						otherDetailsJSON.put("reciveMessages", "on");
						final String registrationId = SessionPreferences
								.getRegistrationId(SmartMobileApplication
										.getInstance());
						boolean res = com.jalbero.smart.mobile.android.ioref.net.ServerApi
								.getInstance().registerDevice(SmartCordovaActivity.getSegments(),
										registrationId, false, null, false,
										callbackContext, otherDetailsJSON);
						if (!res) {
							callbackContext
									.sendPluginResult(new PluginResult(
											PluginResult.Status.IO_EXCEPTION));
							// Server failures return false after sending IO_EXCEPTION, while every
							// other path returns true.
							return false;
						}
					} else {
						otherDetailsJSON.put("reciveMessages", "off");
						boolean res = com.jalbero.smart.mobile.android.ioref.net.ServerApi
								.getInstance()
								.registerDevice(SmartCordovaActivity.getSegments(),
										"", false, null, false, callbackContext,
										otherDetailsJSON);
						if (!res) {
							callbackContext
									.sendPluginResult(new PluginResult(
											PluginResult.Status.IO_EXCEPTION));
							return false;
						}
					}
				}//eof reciveMessages 
				else if (settingsType.equals("notificationsSound")
						) {
					if (state.equals("on")) {
						// The static flag serves the running process and commit writes
						// synchronously so the choice survives a restart; any state other than
						// "on" counts as off, as in the three branches below.
						SessionPreferences.notificationsSoundEnabled = true;
						postEdit.putBoolean("notificationsSound", true);
						postEdit.commit();
					} else {
						SessionPreferences.notificationsSoundEnabled = false;
						postEdit.putBoolean("notificationsSound", false);
						postEdit.commit();
					}
					callbackContext
							.sendPluginResult(new PluginResult(
									PluginResult.Status.OK));
				}
				else if (settingsType.equals("notificationsVibrate")
						) {
					if (state.equals("on")) {
						SessionPreferences.notificationsVibrateEnabled = true;
						postEdit.putBoolean("notificationsVibrate", true);
						postEdit.commit();
					} else {
						SessionPreferences.notificationsVibrateEnabled = false;
						postEdit.putBoolean("notificationsVibrate", false);
						postEdit.commit();
					}
					callbackContext
							.sendPluginResult(new PluginResult(
									PluginResult.Status.OK));
				}
				else if (settingsType.equals("guidelinesSound")
						) {
					if (state.equals("on")) {
						SessionPreferences.guidelinesSoundEnabled = true;
						postEdit.putBoolean("guidelinesSound", true);
						postEdit.commit();
					} else {
						SessionPreferences.guidelinesSoundEnabled = false;
						postEdit.putBoolean("guidelinesSound", false);
						postEdit.commit();
					}
					callbackContext
							.sendPluginResult(new PluginResult(
									PluginResult.Status.OK));
				}
				else if (settingsType.equals("guidelinesVibrate")
						) {
					if (state.equals("on")) {
						SessionPreferences.guidelinesVibrateEnabled = true;
						postEdit.putBoolean("guidelinesVibrate", true);
						postEdit.commit();
					} else {
						SessionPreferences.guidelinesVibrateEnabled = false;
						postEdit.putBoolean("guidelinesVibrate", false);
						postEdit.commit();
					}
					callbackContext
							.sendPluginResult(new PluginResult(
									PluginResult.Status.OK));
				}
				else if (settingsType.equals("changeLanguage")) {
					//Register on server as application needs
					String language = args.getJSONObject(2).getString("language");
					otherDetailsJSON.put("appLanguage", language);
					
					// An empty segment array is sent here, unlike the message branch, which sends
					// SmartCordovaActivity.getSegments().
					JSONArray registeredSegments = new JSONArray();
					String registrationId = "";
					// A missing "reciveMessages" preference defaults to "on", so the stored
					// registration id is sent unless the preference is exactly "off".
					if("off".equals(prefs.getString("reciveMessages", "on"))){
						registrationId = "";
					}else{
						registrationId = SessionPreferences
								.getRegistrationId(SmartMobileApplication
										.getInstance());
					}
					
					//Remember the previous language so it can be restored on failure
					SessionPreferences
					.token = SessionPreferences
							.language;
					//Save the new Value in Session Preferences
					SessionPreferences
					.language = language;
					// SessionPreferences.language already holds the new value while this call runs
					// and is rolled back only when it returns false.
					boolean res = com.jalbero.smart.mobile.android.ioref.net.ServerApi
							.getInstance()
							.registerDevice(registeredSegments,
									registrationId, false, null, false,
									callbackContext, otherDetailsJSON);
					if (!res) {
						//set last value to its original
						SessionPreferences
						.language = SessionPreferences
								.token;
						callbackContext
								.sendPluginResult(new PluginResult(
										PluginResult.Status.IO_EXCEPTION));
						return false;
					}
				}//eof changelanguage
				else if (settingsType.equals("otherVendors")) {
					JSONObject otherVendors = null;
					JSONArray registeredSegments = new JSONArray();
					String registrationId = "";
					if("off".equals(prefs.getString("reciveMessages", "on"))){
						registrationId = "";
					}else{
						registrationId = SessionPreferences
								.getRegistrationId(SmartMobileApplication
										.getInstance());
					}
					// Here state must be JSON object text; malformed text throws JSONException and
					// yields ERROR, and the same raw text also goes into otherDetailsJSON as a
					// string.
					otherVendors = new JSONObject(state);
					otherDetailsJSON.put("otherVendors",
							state);
					boolean res = com.jalbero.smart.mobile.android.ioref.net.ServerApi
							.getInstance()
							.registerDevice(registeredSegments,
									registrationId, false, otherVendors, false,
									callbackContext, otherDetailsJSON);
					if (!res) {
						callbackContext
								.sendPluginResult(new PluginResult(
										PluginResult.Status.IO_EXCEPTION));
						return false;
					}
				}//eof other vendors
				else if (settingsType.equals("geoFence")) {
					// The geoFenceSetUp check makes a repeated "on" or "off" a no-op, while OK is
					// sent in every case.
					if (state.equals("on")) {
						if (!SessionPreferences.geoFenceSetUp) {
							startGeofencing();
						}
					} else {
						if (SessionPreferences.geoFenceSetUp) {
							stopGeofencing();
						}
					}
					callbackContext
							.sendPluginResult(new PluginResult(
									PluginResult.Status.OK));
				}//eof geoFence
			} catch (JSONException e) {
				callbackContext
						.sendPluginResult(new PluginResult(
								PluginResult.Status.ERROR));

				e.printStackTrace();
			}
			return true;
		} else {
			callbackContext
					.sendPluginResult(new PluginResult(
							PluginResult.Status.INVALID_ACTION));
			return true;
		}
	}
	/*
	 * Stop geofencing when user turns it off in settings
	 */
	private void stopGeofencing() {
		// Clears the in-memory and persisted flags before stopping the refresh service, the
		// geofence requester service and activity updates; SmartCordovaActivity.current must be
		// non-null.
		SessionPreferences.geoFenceSetUp = false;
		SessionPreferences.setGeoFenceEnabled(SmartCordovaActivity.current
				.getApplicationContext(), false);

		Intent locationIntent = new Intent(SmartCordovaActivity.current
				.getApplicationContext(), RefreshLocationService.class);
		SmartCordovaActivity.current.getApplicationContext().stopService(
				locationIntent);
		Intent gfIntent = new Intent(SmartCordovaActivity.current
				.getApplicationContext(),
				GeofenceLocationRequesterService.class);

		SmartCordovaActivity.current.getApplicationContext().stopService(
				gfIntent);
		new ActivityRequester(SmartCordovaActivity.current
				.getApplicationContext()).stopUpdates();

	}

	/*
	 * Start geofencing when user turns it on in settings
	 */
	private void startGeofencing() {

		// Mirrors stopGeofencing but starts only the geofence requester, with "startRefresh" set
		// to false, plus activity updates; RefreshLocationService is not started here.
		SessionPreferences.geoFenceSetUp = true;
		SessionPreferences.setGeoFenceEnabled(SmartCordovaActivity.current
				.getApplicationContext(), true);

		// Start The GeofenceLocationRequesterService
		Intent gfIntent = new Intent(SmartCordovaActivity.current
				.getApplicationContext(),
				GeofenceLocationRequesterService.class);
		gfIntent.putExtra("startRefresh", false);
		SmartCordovaActivity.current.getApplicationContext().startService(
				gfIntent);

		new ActivityRequester(SmartCordovaActivity.current
				.getApplicationContext()).startUpdates();
	}

}
