package com.jalbero.smart.mobile.android.ioref.geoLocation;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;

import com.jalbero.smart.mobile.android.ioref.Constants;
import com.jalbero.smart.mobile.android.ioref.SmartMobileApplication;
import com.jalbero.smart.mobile.android.ioref.geoFencing.GeofenceManager;
import com.jalbero.smart.mobile.android.ioref.net.ServerApi;
import com.jalbero.smart.mobile.android.ioref.util.AppLogger;

/**
 * Background service that refreshes the device location and registers it with
 * the server when the device has moved far enough.
 */
public class RefreshLocationService extends Service implements LocationListener {

	private static final String TAG = "ioref";

	protected LocationManager locationManager = null;

	/**
	 * Point the device must move away from before a fix is registered. It comes from the intent,
	 * from the saved registration, or from the last registered fix.
	 */
	private Location referenceLocation;

	private Location previousLocation;

	/**
	 * Counts fixes in a row that registered nothing, and restartUpdates resets it. At 3 GPS may
	 * start (when useGps), at 5 a network fix may register without GPS, and at 8 the service
	 * stops.
	 */
	private int stationaryCount = 0;
	private boolean networkUpdatesActive = false;

	private boolean gpsUpdatesActive = false;

	private boolean useGps = false;

	private boolean restartOnStart = true;

	/**
	 * -1 means the provider is not running. Otherwise it holds the System.currentTimeMillis()
	 * value from when updates were requested.
	 */
	private long gpsStartTime = -1;
	private long networkStartTime = -1;

	@Override
	public void onCreate() {
		locationManager = (LocationManager) SmartMobileApplication.getInstance().getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
		AppLogger.debug(TAG, "RefreshLocationService Created!!!"); 
		// Register for Network Location Updates, but don't register for GPS
		// Updates.
		startNetworkUpdates();
	}

	@Override
	public void onDestroy() {
		AppLogger.debug(TAG, "RefreshLocationService onDestroy - removeUpdates");
		// Both providers share this listener, so this drops the network and the GPS registrations
		// together.
		locationManager.removeUpdates(this);
		networkUpdatesActive = false;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		AppLogger.debug(TAG, "RefreshLocationService - Asking for new location");
		// Network updates were requested over 40 s ago and no network fix has arrived yet (the
		// first one resets networkStartTime). So hand off to the fused location service.
		if((networkStartTime != -1) && (System.currentTimeMillis() - networkStartTime > 40000)){
			AppLogger.debug(TAG, "RefreshLocationService - Not getting networks update stop service and start fusedLocation");
			Intent fusedServiceIntent = new Intent(SmartMobileApplication.getInstance().getApplicationContext(), FusedLocationService.class);
			SmartMobileApplication.getInstance().getApplicationContext().startService(fusedServiceIntent);
			stopSelf();
		}
		// Extract the reference location from the intent.

		if (intent != null) {
			useGps = intent.getBooleanExtra("useGPS", false);
			restartOnStart = intent.getBooleanExtra("restartOnStart", true);
			// -1 marks a missing extra, so a coordinate of exactly -1 is taken as absent.
			double extra = intent.getDoubleExtra("lat", -1);
			if (extra != -1 && intent.getDoubleExtra("lon", -1) != -1) {
				if (referenceLocation == null) {
					referenceLocation = new Location("gps");
				}
				referenceLocation.setLatitude(intent.getDoubleExtra("lat", -1));
				referenceLocation.setLongitude(intent.getDoubleExtra("lon", -1));
				AppLogger.debug(TAG, "RefreshLocationService - Location from intent " + referenceLocation.getLatitude() + "," + referenceLocation.getLongitude());
			}
		}
		// Can stay null when nothing was saved. Then no fix is ever far enough to register or to
		// count as out of the fence.
		if (referenceLocation == null) {
			referenceLocation = GpsTracker.getInstance().getSavedLocation();
		}

		// The first start registers network updates. Later starts only reset the counter and drop
		// GPS, when restartOnStart is set.
		if (!networkUpdatesActive) {
			startNetworkUpdates();
		} else if (restartOnStart) {
			restartUpdates();
		}

		// Sticky restarts come back with a null intent, which is why the extras are read only when
		// the intent is non-null.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onLocationChanged(Location location) {

		AppLogger.debug(TAG, "refresh location changed -  location = " + location.toString());
		AppLogger.debug(TAG, "Location speed - " + location.getSpeed());
		AppLogger.debug(TAG, "Location Accuracy - " + location.getAccuracy());

		boolean isNetworkLocation = location.getProvider().equals(LocationManager.NETWORK_PROVIDER);
		boolean isGpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		// Checks if location is stable.
		boolean isLocationStable = isLocationStable(location);
		float geoFenceRadius = GeofenceManager.getInstance().getSavedRadius();

		if(isNetworkLocation){
			// Any network fix proves the provider works, which disarms the 40 s fallback in
			// onStartCommand.
			networkStartTime = -1;
		}

		// Good accurate location
		if (referenceLocation != null && isLocationStable && location.getAccuracy() < Constants.SMALL_DISTANCE && referenceLocation.distanceTo(location) > geoFenceRadius) {
			// A location update has been detected far enough away from the
			// reference location that we should check if a message needs to be
			// sent to the server.
			AppLogger.debug(TAG, "RefreshLocationService - Found location distance more than GEO_FENCE_RADIUS");
			// Notify the server about the new location
			registerLocation(location);

			// Restart updates.
			restartUpdates();
		} else {
			// Restart updates if a GPS location reports a speed above 2 m/s.
			if (!isNetworkLocation && location.getSpeed() > 2) {
				// Moving GPS fixes keep the counter from reaching the stop threshold.
				restartUpdates();
			}
			// Count updates that did not move far enough.
			stationaryCount++;

			// With only network updates at 30 s each, this stops the service after about 4 minutes
			// without a registration.
			if (stationaryCount >= 8) {
				AppLogger.debug(TAG, "RefreshLocationService NOT MOVING  removeUpdates");
				locationManager.removeUpdates(this);
				networkUpdatesActive = false;
				stopSelf();
			}

			// Is the location provider a Network Location Provider, the
			// location is stable and the difference between the estimated
			// location and the current one is > GEO_FENCE_RADIUS?
			boolean locationOut = false;
			// Bar for an inaccurate network fix. With radius 500 m and accuracy 200 m it must be
			// over 500 + 300 = 800 m from the reference, and accuracy must be under 1.5 ×
			// LARGE_DISTANCE.
			if ( 
					isNetworkLocation && 
					isLocationStable && 
					referenceLocation != null && 
					location.getAccuracy() < Constants.LARGE_DISTANCE.floatValue() * 1.5 && 
					referenceLocation.distanceTo(location) > geoFenceRadius + location.getAccuracy() * 1.5)
			{
				locationOut = true;
			}
			// Check if (GPS Provider is disabled and the location has not
			// changed for 5 times in a row) OR (GPS updates have been
			// running for more than 1 minute), and the network location
			// is outside the geo fence radius.
			if(((!isGpsEnabled && stationaryCount >= 5) || (gpsStartTime != -1 && (System.currentTimeMillis() - gpsStartTime) > 60000)) && locationOut){
				// If all the criteria are met, register the current network location.
				AppLogger.debug(TAG, "RefreshLocationService - Registering inaccurate network location");
				// Registering resets the counter through restartUpdates, so this path needs 5 more
				// quiet fixes before it can fire again without GPS.
				registerLocation(location);
				// Restart updates.
				restartUpdates();
			} 
			
			// && binds tighter than ||. GPS starts after 3 quiet fixes when useGps is set, or on
			// any out-of-fence network fix whatever useGps says.
			if(stationaryCount >= 3 && useGps || locationOut){
				startGpsUpdates();
			}
		}
		// Store the last location.
		previousLocation = location;
	}

	/**
	 * Stores the location as the reference location and registers it with the server.
	 */
	private void registerLocation(Location location) {
		// true means the fix is outside the fence. It is logged as NOT_ALIVE and sent to the
		// server.
		boolean geoFence = false;
		AppLogger.debug(TAG, "RefreshLocationService - Registering location");
		if (!GeofenceManager.getInstance().isWithinFence(location)) {
			geoFence = true;
		}
		AppLogger.debug(TAG, "RefreshLocationService - GEO_FENCE -------> " + (geoFence ? "NOT_ALIVE" : "ALIVE"));
		// Notify the server about the new location
		referenceLocation = location;
		// Ignored while GpsTracker is locked.
		GpsTracker.getInstance().updateLastKnownLocation(location);
		// Longitude goes before latitude in this call.
		ServerApi.getInstance().registerLocation(String.valueOf(location.getLongitude()), String.valueOf(location.getLatitude()), location.getProvider(), geoFence);
	}

	@Override
	public void onProviderDisabled(String provider) {
		AppLogger.debug(TAG, "onProviderDisabled - " + provider);
		// Only losing the network provider ends the service, since network updates are its base.
		if (provider.equals(LocationManager.NETWORK_PROVIDER)) {
			locationManager.removeUpdates(this);
			networkUpdatesActive = false;
			stopSelf();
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

	/**
	 * Start network updates, or fall back to the fused location service.
	 */
	private void startNetworkUpdates() {
		boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		int fineLocationPermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION);
		int coarseLocationPermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION);
		// Both fine and coarse permission must be granted.
		boolean locationPermissionGranted = (fineLocationPermission == PackageManager.PERMISSION_GRANTED && coarseLocationPermission == PackageManager.PERMISSION_GRANTED);

		if (locationPermissionGranted && isNetworkEnabled) {
			AppLogger.debug(TAG, "RefreshLocationService - start Network updates");
			// Requests network fixes at least 30 s apart with no minimum distance. The start time
			// arms the 40 s fallback check.
			networkStartTime = System.currentTimeMillis();
			// Register for Network Location Updates.
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 30000L, 0, this);
			networkUpdatesActive = true;
		} else {
			// Without permission or an enabled network provider, this service cannot run, so the
			// fused service takes over.
			startFusedFallback();
			stopSelf();
		}
	}

	private void startFusedFallback(){
		AppLogger.debug(TAG, "RefreshLocationService - Not getting networks update stop service and start fusedLocation");
		Intent fusedServiceIntent = new Intent(SmartMobileApplication.getInstance().getApplicationContext(), FusedLocationService.class);
		SmartMobileApplication.getInstance().getApplicationContext().startService(fusedServiceIntent);
	}

	/**
	 * Start GPS updates if permitted, enabled and not already running.
	 */
	private void startGpsUpdates() {
		boolean isGpsEnabledOnDevice = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

		int fineLocPermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION);
		int coarseLocPermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION);
		boolean locPermGranted = (fineLocPermission == PackageManager.PERMISSION_GRANTED && coarseLocPermission == PackageManager.PERMISSION_GRANTED);

		// The active flag stops a second registration. Re-registering would also reset
		// gpsStartTime and push back the 60 s check in onLocationChanged.
		if ((locPermGranted) && isGpsEnabledOnDevice && !gpsUpdatesActive) {
			AppLogger.debug(TAG, "RefreshLocationService - start GPS updates");
			gpsUpdatesActive = true;
			gpsStartTime = System.currentTimeMillis();
			// GPS fixes at least 60 s apart.
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 60000L, 0, this);
		}
	}

	private void restartUpdates() {
		// Reset stationaryCount & stop GPS updates.
		stationaryCount = 0;
		AppLogger.debug(TAG, "RefreshLocationService - Restart updates");
		stopGpsUpdates();
	}

	private void stopGpsUpdates() {
		if (gpsUpdatesActive) {
			gpsStartTime = -1;
			AppLogger.debug(TAG, "RefreshLocationService - stop GPS updates");
			gpsUpdatesActive = false;
			// removeUpdates also drops the shared network registration, so network updates must be
			// requested again.
			locationManager.removeUpdates(this);
			// Register for Network Location Updates.
			startNetworkUpdates();
		}
	}

	/**
	 * Checks if the location is stable compared to the last location.
	 */
	private boolean isLocationStable(Location location) {
		boolean locationStable = true;
		// GPS fixes are always treated as stable. Only network fixes are checked.
		if (!location.getProvider().equals(LocationManager.GPS_PROVIDER)) {
			// A jump of more than 5 km that still claims good accuracy is treated as spurious. GPS
			// is started to check it, or the service stops when GPS is already on or disabled.
			if (previousLocation != null && previousLocation.distanceTo(location) > 5000 && location.getAccuracy() < Constants.SMALL_DISTANCE) {
				if (!gpsUpdatesActive && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
					AppLogger.debug(TAG, "Unstable network location start gps");
					locationManager.removeUpdates(this);
					startGpsUpdates();
				} else {
					AppLogger.debug(TAG, "Unstable network stop service");
					stopSelf();
				}
				locationStable = false;
			} else {
				// A network fix is stable only within 1500 m of the previous fix. With no previous
				// fix it is never stable.
				if(!(previousLocation != null && previousLocation.distanceTo(location) < 1500)){
					locationStable = false;
				}
			}
		}
		return locationStable;
	}
}
