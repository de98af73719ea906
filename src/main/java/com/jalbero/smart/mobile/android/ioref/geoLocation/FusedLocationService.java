/*
 * Android service that takes one location fix from the fused provider and then stops itself.
 * onStartCommand builds and connects a client, and onConnected requests updates and arms a
 * 20-second timeout. The first fix cancels the timeout and stops updates. It then broadcasts the
 * location and registers it with the server when no location is saved, when the fix is farther
 * than the saved radius from the saved location, or when the fix is outside the current fence. A
 * timeout or a connection failure broadcasts a failure instead and, if the start intent asked for
 * it, registers a safety fence. The running flag makes repeated starts while a fix is pending do
 * nothing.
 */
package com.jalbero.smart.mobile.android.ioref.geoLocation;

import android.Manifest;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import com.jalbero.smart.mobile.android.ioref.geoFencing.GeofenceManager;
import com.jalbero.smart.mobile.android.ioref.net.ServerApi;
import com.jalbero.smart.mobile.android.ioref.util.AppLogger;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

public class FusedLocationService extends Service implements GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener, LocationListener {
	/**
	 * Intervals of 0 ask for fixes as fast as possible; only the first fix is used.
	 */
	private static final LocationRequest LOCATION_REQUEST = LocationRequest.create().setInterval(0).setFastestInterval(0)
			.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
	private GoogleApiClient client;
	/**
	 * Start of the attempt, used for the elapsed milliseconds in logs and broadcasts.
	 */
	private Long startTime;
	/**
	 * Serializes onLocationChanged so a fix is handled one at a time.
	 */
	private final Object lock = new Object();
	private Handler handler = new Handler();
	private Runnable timeoutRunnable;
	private Location lastLocation;
	private boolean registerOnFailed = false;
	/**
	 * Set in onStartCommand and cleared on every exit path: fix, timeout, suspension or failure.
	 */
	private boolean running = false;
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY lets the system restart the service with a null intent, hence the null
		// check below.
		super.onStartCommand(intent, flags, startId);
		AppLogger.debug("ioref",
				"FusedLocationService - " + (this.running ? "Already running" : "Not running"));
		if (!this.running) {
			this.startTime = System.currentTimeMillis();
			this.client = new GoogleApiClient.Builder(this).addApi(LocationServices.API).addConnectionCallbacks(this)
					.addOnConnectionFailedListener(this).build();
			// The flag is only ever set to true here, from the intent extra.
			if (intent != null && intent.getBooleanExtra("registerSafetyOnFailed", false)) {
				this.registerOnFailed = intent.getBooleanExtra("registerSafetyOnFailed", false);
			}
			this.running = true;
			this.client.connect();
		}
		return START_STICKY;
	}

	@Override
	public void onConnected(Bundle bundle) {
		AppLogger.debug("ioref",
				"FusedLocationService - Fused Location Provider got connected successfully");
		// Stop after 20 seconds
		this.timeoutRunnable = new Runnable() {
			@Override
			public void run() {
				AppLogger.debug("ioref", "FusedLocationService - location Timeout");
				if (registerOnFailed) {
					GeofenceManager.getInstance().registerSafetyFence();
				}
				broadcastFailure();
				if (client.isConnected()) {
					client.disconnect();
				}
				running = false;
				stopSelf();
			}
		};

		// If neither location permission is granted, no updates are requested, and the timeout
		// later reports failure.
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
				Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				|| android.support.v4.content.ContextCompat.checkSelfPermission(this,
						Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			LocationServices.FusedLocationApi.requestLocationUpdates(this.client, LOCATION_REQUEST, this);
		}
		this.handler.postDelayed(this.timeoutRunnable, 20000);
	}

	@Override
	public void onConnectionSuspended(int i) {
		AppLogger.debug("ioref",
				"FusedLocationService - Fused Location Provider got disconnected successfully");
		this.running = false;
		stopSelf();
	}

	@Override
	public void onLocationChanged(Location location) {
		synchronized (this.lock) {
			AppLogger.debug("ioref",
					"FusedLocationService -Location received successfully [" + location.getLatitude() + ","
							+ location.getLongitude() + "] in "
							+ (System.currentTimeMillis() - this.startTime.longValue()) + " ms");
			// The timeout is cancelled first so it cannot also report failure for this attempt.
			this.handler.removeCallbacks(this.timeoutRunnable);
			if (this.client.isConnected()) {
				LocationServices.FusedLocationApi.removeLocationUpdates(this.client, this);
			}
			broadcastLocation(location);
			// check if the distance between the user and the saved location is greater than
			// allowed.
			float radius = GeofenceManager.getInstance().getSavedRadius();
			this.lastLocation = GpsTracker.getInstance().getSavedLocation();
			if (this.lastLocation != null && this.lastLocation.distanceTo(location) <= radius) {
				// still close to the saved location: register only if outside the current fence
				if (!GeofenceManager.getInstance().isWithinFence(location)) {
					registerLocation(location);
				}
			} else {
				// no saved location, or farther than allowed: register the current location
				registerLocation(location);
			}
			// The client can already be disconnected, so disconnect is guarded.
			if (this.client.isConnected()) {
				this.client.disconnect();
			}
			this.running = false;
			stopSelf();
		}
	}

	/**
	 * Sends the Location parcelable plus elapsed time as text, such as "1234 ms", through a local
	 * broadcast.
	 */
	private void broadcastLocation(Location location) {
		Intent broadcastIntent = new Intent("fused.location.received");
		broadcastIntent.putExtra("LOCATION", location);
		broadcastIntent.putExtra("TIME", (System.currentTimeMillis() - this.startTime.longValue()) + " ms");
		android.support.v4.content.LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}

	/**
	 * Uses the same action as a success; receivers tell them apart by the "Failed" extra, and no
	 * location is attached.
	 */
	private void broadcastFailure() {
		Intent broadcastIntent = new Intent("fused.location.received");
		broadcastIntent.putExtra("Failed", true);
		android.support.v4.content.LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		AppLogger.debug("ioref",
				"FusedLocationService - Error connecting to Fused Location Provider");
		if (this.registerOnFailed) {
			GeofenceManager.getInstance().registerSafetyFence();
		}
		broadcastFailure();
		this.running = false;
		stopSelf();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * The last known location in GpsTracker is updated before the location is sent to the server.
	 */
	private void registerLocation(Location location) {
		AppLogger.debug("ioref", "FusedLocationService - Registering location");
		GpsTracker.getInstance().updateLastKnownLocation(location);
		ServerApi.getInstance().registerLocation(String.valueOf(location.getLongitude()), String.valueOf(location.getLatitude()), location.getProvider(),true);
	}

}
