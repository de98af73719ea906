// Stand-in for Google Play services (not available here): the location APIs of a client.
package com.google.android.gms.location;

import android.Manifest;
import android.content.pm.PackageManager;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;

public final class LocationServices {

    public static final Api API = new Api("LocationServices.API");
    public static final GeofencingApi GeofencingApi = new GeofencingApi();
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    private LocationServices() {
    }

    /** Success, or why a location call cannot be served on this client. */
    static Status check(GoogleApiClient client) {
        if (!client.isConnected()) {
            return new Status(17, "API_NOT_CONNECTED");
        }
        if (client.getContext().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return new Status(1004, "GEOFENCE_INSUFFICIENT_LOCATION_PERMISSION");
        }
        return new Status(Status.SUCCESS, "SUCCESS");
    }
}
