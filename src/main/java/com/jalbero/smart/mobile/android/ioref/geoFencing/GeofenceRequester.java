/*
 * Registers one batch of geofences at a time with Google Play services. addGeofences stores the
 * batch and connects a GoogleApiClient, onConnected calls registerGeofences, and the request's
 * result comes back through onResult to handleResult. On success, handleResult stops
 * GeofenceLocationRequesterService, clears the manager's fences, persists each pending JSON fence
 * in GeofenceStore and pushes the last known location to JavaScript. On both success and failure
 * it unlocks GpsTracker, resets the manager's registering flag and disconnects the client. The
 * inProgress flag is the shared state that keeps a second batch from starting while one is
 * pending.
 */
package com.jalbero.smart.mobile.android.ioref.geoFencing;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.jalbero.smart.mobile.android.ioref.R;
import com.jalbero.smart.mobile.android.ioref.SmartMobileApplication;
import com.jalbero.smart.mobile.android.ioref.geoLocation.GeoLocation;
import com.jalbero.smart.mobile.android.ioref.geoLocation.GpsTracker;
import com.jalbero.smart.mobile.android.ioref.util.AppLogger;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeofenceRequester implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
		ResultCallback {
	/**
	 * Batch to register, set by addGeofences; registerGeofences reads it only after the client
	 * connects.
	 */
	private ArrayList<Geofence> geofences;
	/**
	 * Built lazily by getClient; onConnectionSuspended sets it to null so the next getClient
	 * builds a fresh client.
	 */
	public GoogleApiClient client;
	/**
	 * True from addGeofences until finish, onConnectionSuspended or onConnectionFailed; while
	 * true, further batches are dropped.
	 */
	private boolean inProgress;
	private PendingIntent pendingIntent;
	private final Context context;
	/**
	 * JSON forms of the batch, which reach GeofenceStore only after the platform reports success.
	 */
	private JSONArray pendingFences;
	public GeofenceRequester(Context context) {
		this.context = context;
		this.pendingIntent = null;
		this.client = null;
		setInProgress(false);
	}

	public void setInProgress(boolean flag) {
		inProgress = flag;
	}

	public boolean isInProgress() {
		return inProgress;
	}

	public PendingIntent getPendingIntent() {
		return buildPendingIntent();
	}

	/**
	 * Returns at once; registration goes on asynchronously through onConnected and onResult.
	 */
	public void addGeofences(List<Geofence> fences,JSONArray jsonFences) {
		if (!isInProgress()) {
			// The list passed in must really be an ArrayList, or this cast throws
			// ClassCastException.
			geofences = (ArrayList<Geofence>) fences;
			pendingFences = jsonFences;
			setInProgress(true);
			this.connectClient();
		} else {
			AppLogger.debug("ioref","on addGeofences GeofenceRequester in progress");
		}
	}

	private void connectClient() {
		AppLogger.debug("ioref", "request to connect location client for register geo-fence");
		getClient().connect();
	}

	/**
	 * Registers this object for both connection callbacks, so connect() leads to onConnected or
	 * onConnectionFailed here.
	 */
	public GoogleApiClient getClient() {
		if (client == null) {
			client = new GoogleApiClient.Builder(context).addApi(LocationServices.API).addConnectionCallbacks(this)
					.addOnConnectionFailedListener(this).build();
		}
		return client;
	}

	@SuppressLint("MissingPermission")
	private void registerGeofences() {
		// Storing the intent in the field makes later buildPendingIntent calls return this same
		// instance.
		pendingIntent = buildPendingIntent();
		AppLogger.debug("ioref", "current geo fences size = " + geofences.size());
		// With an empty list nothing is requested and no result callback arrives, so the batch
		// finishes here.
		if (geofences.size() > 0) {
			try {
				// Runs only from onConnected, so the client is connected; an IllegalStateException
				// from the call is caught below and only logged.
				PendingResult result = LocationServices.GeofencingApi.addGeofences(client, geofences, pendingIntent);
				result.setResultCallback(this);
			} catch (IllegalStateException ex) {
				AppLogger.error("ioref", ex.getMessage());
			}
		} else {
			finish();
		}
	}

	@Override
	public void onResult(Result result) {
		// The geofencing request delivers a Status, so the cast matches what setResultCallback
		// receives.
		handleResult((Status) result);
	}

	public void handleResult(Status result) {
		// GpsTracker is unlocked first, whatever the outcome.
		GpsTracker.getInstance().unlock();
		AppLogger.debug("ioref", "onResult , statusCode = " + result.getStatusCode());
		if (result.isSuccess()) {
			String message = context.getString(R.string.add_geofences_result_success, result.getStatusMessage());
			AppLogger.debug("ioref", "new geoFence was created !!!!");
			AppLogger.debug("ioref", message);
			Intent service = new Intent(SmartMobileApplication.getInstance().getApplicationContext(),
					GeofenceLocationRequesterService.class);
			SmartMobileApplication.getInstance().getApplicationContext().stopService(service);
			// The manager's fences are cleared before the new batch is stored, so the store ends
			// up holding this batch.
			GeofenceManager.getInstance().clearFences(false);
			try{
				// Each fence is written to SharedPreferences by addFence, one write per fence.
				for (int i = 0; i < this.pendingFences.length(); i++) {
					JSONObject fence = this.pendingFences.getJSONObject(i);
					AppLogger.debug("ioref", "new geoFence was created : " + fence);
					GeofenceStore.getInstance().addFence(fence);
				}
				// Emptying the array keeps a later success from storing the same fences again.
				this.pendingFences = new JSONArray();
			}
			catch (JSONException je){
				AppLogger.error("ioref","error on onResult:"+je.getMessage());
				GeofenceManager.getInstance().registering=false;
				je.printStackTrace();
			}
			GeofenceManager.getInstance().registering=false;
			// sendLocation ignores a null location, so nothing is sent if no location is known
			// yet.
			GeoLocation.sendLocation(GpsTracker.getInstance().getLastKnownLocation());
		} else {
			AppLogger.debug("ioref",
					context.getString(R.string.add_geofences_result_failure, result.getStatusCode(), result.getStatusMessage()));
		}
		GpsTracker.getInstance().markNotRunning();
		GeofenceManager.getInstance().registering=false;
		finish();
	}

	/**
	 * Disconnects but keeps the client object, so getClient reuses it for the next batch.
	 */
	private void finish() {
		setInProgress(false);
		getClient().disconnect();
	}

	@Override
	public void onConnected(Bundle bundle) {
		Log.d("Geofence Detection", context.getString(R.string.connected));
		AppLogger.debug("ioref","GeofenceRequester - onConnected");
		registerGeofences();
	}

	@Override
	public void onConnectionSuspended(int i) {
		setInProgress(false);
		Log.d("Geofence Detection", context.getString(R.string.disconnected));
		client = null;
	}

	/**
	 * Request code 0 with FLAG_UPDATE_CURRENT yields the same broadcast PendingIntent for this
	 * action each time, with its extras replaced.
	 */
	private PendingIntent buildPendingIntent() {
		if (pendingIntent != null) {
			return pendingIntent;
		} else {
			Intent intent = new Intent("com.jalbero.smart.mobile.android.ioref.geoFencing.ACTION_RECEIVE_GEOFENCE");

			return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		}
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		setInProgress(false);
		if (connectionResult.hasResolution()) {
			AppLogger.error("Geofence Detection", "Resolution required");
		} else {
			Intent errorBroadcastIntent = new Intent("com.example.android.geofence.ACTION_CONNECTION_ERROR");
			errorBroadcastIntent.addCategory("com.example.android.geofence.CATEGORY_LOCATION_SERVICES")
					.putExtra("com.example.android.geofence.EXTRA_CONNECTION_ERROR_CODE", connectionResult.getErrorCode());
			android.support.v4.content.LocalBroadcastManager.getInstance(context).sendBroadcast(errorBroadcastIntent);
		}
	}

}
