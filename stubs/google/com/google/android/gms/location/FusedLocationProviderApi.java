// Stand-in for Google Play services (not available here): hands the device's LocationManager
// fixes to each listener until it is removed.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderApi {

    private final Map<LocationListener, android.location.LocationListener> forwarders =
            new HashMap<LocationListener, android.location.LocationListener>();

    public synchronized PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
        Status status = LocationServices.check(client, true);
        if (status.isSuccess()) {
            LocationManager manager = locationManager(client);
            android.location.LocationListener forwarder = forwarders.get(listener);
            if (forwarder == null) {
                forwarder = new android.location.LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        listener.onLocationChanged(location);
                    }
                };
                forwarders.put(listener, forwarder);
            }
            // Fixes reach the listener on the main looper here, whereas Play services call it on
            // the requesting thread's looper.
            manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, request.getMinTime(), 0, forwarder, Looper.getMainLooper());
            if (request.usesGps()) {
                manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getMinTime(), 0, forwarder, Looper.getMainLooper());
            }
        }
        return new PendingResult<Status>(status);
    }

    public synchronized PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener forwarder = forwarders.remove(listener);
        if (forwarder != null) {
            locationManager(client).removeUpdates(forwarder);
        }
        return new PendingResult<Status>(new Status(Status.SUCCESS, "SUCCESS"));
    }

    private static LocationManager locationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }
}
