// Stand-in for Google Play services (not available here): the location APIs of a client.
package com.google.android.gms.location;

import android.Manifest;
import android.content.pm.PackageManager;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;

public final class LocationServices {

    public static final Api API = new Api();
    public static final GeofencingApi GeofencingApi = new GeofencingApi();
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    private LocationServices() {
    }

    /**
     * Success, or why a location call cannot be served on this client. Geofencing needs fine
     * location; fused fixes need fine or coarse.
     */
    static Status check(GoogleApiClient client, boolean coarseIsEnough) {
        if (!client.isConnected()) {
            // An unconnected client gets a failed status here; Play services throw
            // IllegalStateException for such a call.
            return new Status(17, "API_NOT_CONNECTED");
        }
        if (!granted(client, Manifest.permission.ACCESS_FINE_LOCATION)
                && !(coarseIsEnough && granted(client, Manifest.permission.ACCESS_COARSE_LOCATION))) {
            return new Status(1004, "INSUFFICIENT_LOCATION_PERMISSION");
        }
        return new Status(Status.SUCCESS, "SUCCESS");
    }

    private static boolean granted(GoogleApiClient client, String permission) {
        return client.getContext().checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
