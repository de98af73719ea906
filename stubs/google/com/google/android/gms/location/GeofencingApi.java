// Stand-in for Google Play services (not available here): keeps the geofences added for each
// PendingIntent, as the device's geofencing service does.
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GeofencingApi {

    private final Map<PendingIntent, List<Geofence>> fences = new LinkedHashMap<PendingIntent, List<Geofence>>();

    /** A fence with the id of one already added replaces it. */
    public synchronized PendingResult<Status> addGeofences(GoogleApiClient client, List<Geofence> geofences, PendingIntent pendingIntent) {
        // The PendingIntent is only stored and never sent here, while Play services fire it on
        // transitions and fail past 100 fences per app with code 1001.
        Status status = LocationServices.check(client, false);
        if (status.isSuccess()) {
            List<String> ids = new ArrayList<String>();
            for (Geofence geofence : geofences) {
                ids.add(geofence.getRequestId());
            }
            removeIds(ids);
            List<Geofence> list = fences.get(pendingIntent);
            if (list == null) {
                list = new ArrayList<Geofence>();
                fences.put(pendingIntent, list);
            }
            list.addAll(geofences);
        }
        return new PendingResult<Status>(status);
    }

    public synchronized PendingResult<Status> removeGeofences(GoogleApiClient client, PendingIntent pendingIntent) {
        Status status = LocationServices.check(client, false);
        if (status.isSuccess()) {
            fences.remove(pendingIntent);
        }
        return new PendingResult<Status>(status);
    }

    public synchronized PendingResult<Status> removeGeofences(GoogleApiClient client, List<String> geofenceRequestIds) {
        Status status = LocationServices.check(client, false);
        if (status.isSuccess()) {
            removeIds(geofenceRequestIds);
        }
        return new PendingResult<Status>(status);
    }

    private void removeIds(List<String> ids) {
        for (List<Geofence> list : fences.values()) {
            for (Iterator<Geofence> it = list.iterator(); it.hasNext(); ) {
                if (ids.contains(it.next().getRequestId())) {
                    it.remove();
                }
            }
        }
    }
}
