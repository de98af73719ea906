/*
 * Watches one provider for a single location fix with a deadline and reports to a TrackerCallback.
 * The constructor keeps the manager in the GPS or network slot by provider and schedules a timer
 * task that calls the matching timeout callback and removes updates. Fixes from a provider whose
 * slot is null are ignored, so each instance reacts to its own provider only until stopUpdates
 * clears the slot. The timer task runs on the timer's own thread, while fixes arrive on the looper
 * given at registration.
 */
package com.jalbero.smart.mobile.android.ioref.geoLocation;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.jalbero.smart.mobile.android.ioref.util.AppLogger;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

public class TimeoutLocationListener implements LocationListener {

	private static final String TAG = "ioref";

	/**
	 * One timer per instance; stopUpdates cancels it and sets it to null.
	 */
	protected Timer timer = new Timer(); 
	protected LocationManager gpsManager = null; 
	protected LocationManager networkManager = null; 
	protected TrackerCallback tracker = null;
	protected boolean highAccuracy = false;

	public interface TrackerCallback {
		public void onNetworkTimeout(LocationListener locationListener);
		public void onGpsTimeout(LocationListener locationListener);
		public void onLocationFound(Location bestLocation, String provider);
	}

	/**
	 * Any provider other than the network provider is treated as GPS; timeout is in milliseconds,
	 * so 20000 means 20 s.
	 */
	public TimeoutLocationListener(LocationManager manager, long timeout, final TrackerCallback tracker, final String provider, boolean hAccuracy) {
		if(provider.equals(LocationManager.NETWORK_PROVIDER)){
			networkManager = manager;	
		} else {
			gpsManager = manager;
		}

		this.tracker = tracker;
		highAccuracy = hAccuracy;
		timer.schedule(new TimerTask() { 
			@Override
			public void run() {
				// Gives the timer's thread a Looper if it lacks one before the tracker callbacks
				// run on it.
				if(Looper.myLooper() == null) { 
					Looper.prepare(); 
				}

				if (tracker != null && provider.equals(LocationManager.NETWORK_PROVIDER)) {
					tracker.onNetworkTimeout(null);
					// Removing updates also cancels this timer from inside its own task, so the
					// timeout fires at most once.
					stopUpdates(LocationManager.NETWORK_PROVIDER);
				} else if(tracker != null){
					tracker.onGpsTimeout(null);
					stopUpdates(LocationManager.GPS_PROVIDER);
				}


			} 
		}, timeout);

	}


	@Override
	public void onLocationChanged(Location location) {

		// Only one manager is set per instance, and both become null after stopUpdates, so late or
		// foreign fixes are dropped here.
		if (networkManager == null && location.getProvider().equals(LocationManager.NETWORK_PROVIDER)) {
			AppLogger.debug(TAG, "onLocationChanged blocked for NETWORK_PROVIDER");
			return;
		}

		if (gpsManager == null && location.getProvider().equals(LocationManager.GPS_PROVIDER)) {
			AppLogger.debug(TAG, "onLocationChanged blocked for GPS_PROVIDER");
			return;
		}

		AppLogger.debug("smart-mobile", "TimeoutLocationListener - onLocationChanged - " + location.getProvider());
		JSONObject jsonReceivedCurrentLocation = new JSONObject();
		if (location != null) {
			try {
				jsonReceivedCurrentLocation.put("lat", location.getLatitude());
				jsonReceivedCurrentLocation.put("lon", location.getLongitude());
			}
			catch (JSONException e) {
				AppLogger.errorWithThrowable("smart-mobile", "error parsing json", e);
			}
		}
		// Stored before the lock is applied below, so the reported fix itself becomes the last
		// known location.
		GpsTracker.getInstance().updateLastKnownLocation(location);
		if (location != null) {
			String providerName = location.getProvider();
			// High accuracy with the GPS provider on: this network listener stops and the GPS
			// listener's fix or timeout decides the request.
			if (highAccuracy && LocationManager.NETWORK_PROVIDER.equals(providerName) && networkManager != null && networkManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				//should wait for GPS
				stopUpdates(LocationManager.NETWORK_PROVIDER);
				AppLogger.debug(TAG, "location change on highAccuracy mode using network ");
			} else {
				// Both stopUpdates calls are safe to make: only this instance's non-null manager
				// is removed, while the other provider's listener keeps its own registration and
				// timer.
				tracker.onLocationFound(location, providerName);
				GpsTracker.getInstance().lock();
				stopUpdates(LocationManager.GPS_PROVIDER);
				stopUpdates(LocationManager.NETWORK_PROVIDER);
			}
		}
	}

	/**
	 * Method stops location updates for the given provider and the timer.
	 */

	private void stopUpdates(String provider) {

		if(provider.equals(LocationManager.NETWORK_PROVIDER) && networkManager != null) {

			networkManager.removeUpdates(TimeoutLocationListener.this);
			networkManager = null;
		} else if(provider.equals(LocationManager.GPS_PROVIDER) && gpsManager != null){
			gpsManager.removeUpdates(TimeoutLocationListener.this);
			gpsManager = null;
		}

		// Stop timer.
		if (timer != null) {
			// Stopping either provider ends the timer, so no timeout follows a delivered fix or an
			// earlier timeout.
			timer.cancel();
			timer.purge();
			timer = null;
		}

		AppLogger.debug(TAG, "stopLocationUpdateAndTimer: " + provider);
	}

	/**
	 * A provider switched off is treated as an immediate timeout for that provider, after an error
	 * status is sent through GeoLocation.
	 */
	@Override
	public void onProviderDisabled(String provider) {
		
		// Stop permanent location fetching if location provider was turned off.
		
		GeoLocation.sendStatusResult(PluginResult.Status.ERROR);
		AppLogger.debug(TAG, "onProviderDisabled - " + provider);
		// Any provider other than GPS is handled as the network provider.
		if(provider.equals(LocationManager.GPS_PROVIDER)){
			tracker.onGpsTimeout(null);
			stopUpdates(LocationManager.GPS_PROVIDER);
		} else {
			tracker.onNetworkTimeout(null);
			stopUpdates(LocationManager.NETWORK_PROVIDER);
		}
	}

	@Override
	public void onProviderEnabled(String provider) {
		AppLogger.debug(TAG, "onProviderEnabled - " + provider);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		AppLogger.debug(TAG, "onStatusChanged - " + provider);
	}

}
