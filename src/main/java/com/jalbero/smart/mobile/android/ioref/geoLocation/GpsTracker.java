/*
 * Runs one-shot location requests for a shared singleton and hands the outcome to the callbacks
 * registered beforehand. startLocating checks permissions and providers and starts a
 * TimeoutLocationListener for each enabled provider; those listeners call back into
 * onLocationFound, onGpsTimeout or onNetworkTimeout. Every outcome that reaches the callbacks
 * delivers to each of them once, then empties the list and clears the running flag, so callbacks
 * must be added again before each request. lastKnownLocation is fed through
 * updateLastKnownLocation while unlocked; a delivered fix locks it, and the next startLocating
 * unlocks it.
 */
package com.jalbero.smart.mobile.android.ioref.geoLocation;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.ContextCompat;

import com.jalbero.smart.mobile.android.ioref.SmartCordovaActivity;
import com.jalbero.smart.mobile.android.ioref.SmartMobileApplication;
import com.jalbero.smart.mobile.android.ioref.util.AppLogger;

import java.util.ArrayList;

public class GpsTracker extends Service implements TimeoutLocationListener.TrackerCallback {

	private static final String TAG = "ioref";

	public static interface LocationCallback {

		public void onLocation(Location location);

		public void onFailure(String reason);

	}

	/**
	 * Built lazily through the private constructor with the current activity as context rather
	 * than by the system service lifecycle; that context is used for the permission checks.
	 */
	public static GpsTracker instance = null;

	public static GpsTracker getInstance() {
		if (instance == null) {
			AppLogger.debug(TAG, "gpsTrackerInstance == null");
			instance = new GpsTracker(SmartCordovaActivity.current);
			instance.running = false;
		}
		return instance;
	}

	// flag for a location request in progress
	boolean running;

	public final Context context;

	// flag for GPS status
	boolean gpsEnabled = false;

	// flag for network status
	boolean networkEnabled = false;

	// Decide to get high accuracy GPS or fail
	boolean highAccuracy = false;

	public Location location;

	/**
	 * Callbacks waiting for the running request; emptied after each success or failure is
	 * delivered.
	 */
	private ArrayList<LocationCallback> listeners = new ArrayList<LocationCallback>();

	private Location lastKnownLocation = null;

	/**
	 * While true, updateLastKnownLocation is ignored, so other sources cannot overwrite the fix
	 * just delivered.
	 */
	private boolean locked = false;

	public String failureReason = null;

	// Declaring a Location Manager
	protected LocationManager locationManager = null;

	public void markNotRunning() {
		running = false;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private GpsTracker(Context context) {
		this.context = context;
	}

	public Location getLastKnownLocation() {
		return lastKnownLocation;
	}

	public void updateLastKnownLocation(Location loc) {
		if (!locked) {
			lastKnownLocation = loc;
		}
	}

	public void lock() {
		this.locked = true;
	}

	public void unlock() {
		this.locked = false;
	}

	public void addListener(LocationCallback callback) {
		// Duplicates, compared with equals, are skipped so a callback is not notified twice for
		// one request.
		if (!listeners.contains(callback)) {
			listeners.add(callback);
		}
	}

	public void removeListener(LocationCallback callback) {
		if (listeners.contains(callback)) {
			listeners.remove(callback);
		}
	}

	/**
	 * If a request is already running, only the unlock happens; a caller added as listener then
	 * receives that request's result.
	 */
	public void startLocating(boolean hAccuracy) {
		try {
			AppLogger.debug(TAG, "is running =  " + running);
			// Unlocking first lets fixes from other sources refresh lastKnownLocation again from
			// the start of any request.
			unlock();
			if (!running) {
				highAccuracy = hAccuracy;
				running = true;
				location = null;
				locationManager = (LocationManager) SmartMobileApplication.getInstance().getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
				gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
				networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
				AppLogger.debug(TAG, "isGPSEnabled = " + gpsEnabled);
				AppLogger.debug(TAG, "isNetworkEnabled = " + networkEnabled);

				int coarseLocationPermission = ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION);
				int fineLocationPermission = ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION);
				boolean locationPermissionGranted = (fineLocationPermission == PackageManager.PERMISSION_GRANTED) && (coarseLocationPermission == PackageManager.PERMISSION_GRANTED);
				// Reads as "no permission OR (GPS off AND network off)": with both permissions
				// granted, GPS off and network on, the request still goes ahead.
				if (!(locationPermissionGranted) || (!(gpsEnabled)) && !(networkEnabled)) {
					AppLogger.debug("GPSTracker", "GPS and Network services are disabled");

					notifyFailure("noGps");
				} else {
					AppLogger.debug(TAG, "highAccuracy = " + highAccuracy);

					if (highAccuracy) {
						// Request locations from the GPS and Network providers
						if (gpsEnabled) {
							// The GPS listener waits 20000 ms (20 s) before onGpsTimeout is
							// called.
							TimeoutLocationListener gpsLocationListener = new TimeoutLocationListener(locationManager, 20000L, this, LocationManager.GPS_PROVIDER, true);

							// Fixes arrive on the main looper, whichever thread asks.
							locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, // minTime
									0, // minDistance
									gpsLocationListener, Looper.getMainLooper());
						}

						if (networkEnabled) {
							// The network listener times out after 10 s and gets highAccuracy true
							// here, so a network fix is dropped while the GPS provider is enabled.
							TimeoutLocationListener networkLocationListener = new TimeoutLocationListener(locationManager, 10000L, this, LocationManager.NETWORK_PROVIDER, highAccuracy);
							locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, // minTime 
									0, // minDistance
									networkLocationListener, Looper.getMainLooper());
						}
					} else {
						// Only high accuracy GPS is offered: a request without it fails.
						notifyFailure("noGps");
					}
				}
			} else {
				AppLogger.debug(TAG, "get location operation in progress");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			AppLogger.errorWithThrowable(TAG, "GPSTracker.getLocation got exception ", ex);
			notifyFailure("noGps");
		}
	}

	/**
	 * Acts only in high accuracy mode when the GPS provider is now off; otherwise it does nothing,
	 * leaving the GPS listener's result or timeout to finish the request.
	 */
	@Override
	public void onNetworkTimeout(LocationListener locationListener) {
		locationManager = (LocationManager) SmartMobileApplication.getInstance().getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
		AppLogger.debug(TAG, "GPSTracker - onNetworkTimeout");
		// Falls back to a stored fix at most 130000 ms old: one taken 100 s ago gives 100000 ≤
		// 130000 and is delivered; one from 140 s ago fails with "gpsTimeout".
		if (highAccuracy && !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			// If the last known location is at most 130 seconds old, use it
			if (lastKnownLocation != null && (System.currentTimeMillis() - lastKnownLocation.getTime()) <= 130000L) {
				running = false;
				AppLogger.debug("GPSTracker", "userLastKnownLocation is valid use it");
				for (LocationCallback callback : listeners) {
					callback.onLocation(lastKnownLocation);
				}
				// Clearing ensures a later fix or timeout for this request does not notify the
				// same callbacks again.
				listeners.clear();
			} else {
				notifyFailure("gpsTimeout");
			}
		}
	}

	@Override
	public void onGpsTimeout(LocationListener locationListener) {
		AppLogger.debug("SmartCordovaActivity", "onGpsTimeout");
		if (highAccuracy) {
			// If the last known location is at most 130 seconds old, use it
			if (lastKnownLocation != null && (System.currentTimeMillis() - lastKnownLocation.getTime()) <= 130000L) {
				running = false;
				AppLogger.debug("GPSTracker", "userLastKnownLocation is valid use it");
				for (LocationCallback callback : listeners) {
					callback.onLocation(lastKnownLocation);
				}
				listeners.clear();
			} else {
				notifyFailure("gpsTimeout");
			}
		}
	}

	/**
	 * Clears running even when no callback is waiting, so the next startLocating can begin.
	 */
	public void notifyFailure(String failureReason) {
		running = false;
		if (listeners != null && !listeners.isEmpty()) {
			for (LocationCallback callback : listeners) {
				callback.onFailure(failureReason);
			}
			listeners.clear();
		}
		// The parameter shadows the field; the field itself is always reset to null here.
		this.failureReason = null;

	}

	/**
	 * Called by a listener on its first accepted fix; it stores the fix directly, bypassing the
	 * lock check in updateLastKnownLocation.
	 */
	@Override
	public void onLocationFound(Location bestLocation, String provider) {
		AppLogger.debug("GPSTracker", "location found using " + provider + " [lat: " + bestLocation.getLatitude() + " lon: " + bestLocation.getLongitude() + "]");
		AppLogger.debug(TAG, "location accourcy = " + bestLocation.getAccuracy());
		for (LocationCallback callback : listeners) {
			callback.onLocation(bestLocation);

		}
		listeners.clear();
		running = false;
		lastKnownLocation = bestLocation;

	}

	/**
	 * Tries to retrieve the last registered location for the current device.
	 * 
	 * @return Last registered location, or null if not available.
	 */
	public Location getSavedLocation() {
		// Coordinates are read as strings from private preferences; "notFound" is the default for
		// a missing key, so either key missing gives null.
		SharedPreferences prefs = SmartMobileApplication.getInstance().getApplicationContext().getSharedPreferences("SmartCordovaActivity", Context.MODE_PRIVATE);
		String savedLongitude = prefs.getString("lastRegisterLongitude", "notFound");
		String savedLatitude = prefs.getString("lastRegisterLatitude", "notFound");
		if (!savedLongitude.equals("notFound") && !savedLatitude.equals("notFound")) {
			try {
				// The rebuilt location carries only latitude and longitude under the GPS provider
				// name; a parse failure is logged and null returned.
				Location location = new Location(LocationManager.GPS_PROVIDER);
				location.setLongitude(Double.parseDouble(savedLongitude));
				location.setLatitude(Double.parseDouble(savedLatitude));
				AppLogger.debug(TAG, "GPSTracker - found last register location longitude:" + savedLongitude + ", latitude:" + savedLatitude);
				return location;
			} catch (Exception ex) {
				AppLogger.error(TAG, "GPSTracker - " + ex.getMessage());
			}
		}
		return null;
	}
}
