/*
 * Covers how the app gets a location and passes it on. GeofenceLocationRequesterService takes a
 * fix, registers it with the server, starts RefreshLocationService tracking from it and registers
 * the fence pair. When it cannot get a fix, it hands over to FusedLocationService instead.
 * RefreshLocationService registers the device again after it moves. FusedLocationService reports
 * through the local broadcast "fused.location.received", with either the Location or a Failed
 * flag. On a timeout it can also add a safety fence. GpsTracker reports failures to its listeners.
 */
package com.jalbero.smart.mobile.android.ioref.geoLocation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.jalbero.smart.mobile.AppTestBase;
import com.jalbero.smart.mobile.Page;
import com.jalbero.smart.mobile.android.ioref.geoFencing.GeofenceLocationRequesterService;
import com.jalbero.smart.mobile.android.ioref.geoFencing.GeofenceStore;

import org.json.JSONObject;
import org.junit.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Location registration, tracking and the fused fix. */
public class LocationTest extends AppTestBase {

    /**
     * Returns the first device record at the test server. The tests call it only after waiting for
     * a record to exist.
     */
    private JSONObject registeredDevice() {
        return server.devices().values().iterator().next();
    }

    /**
     * Registers a local receiver for "fused.location.received" and returns the list it fills in
     * arrival order. It is called before the service starts so that no broadcast is missed.
     */
    private List<Intent> fusedBroadcasts() {
        final List<Intent> received = new ArrayList<Intent>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter("fused.location.received"));
        return received;
    }

    @Test
    public void requesterRegistersTheFixAndTheFencesAndStartsTrackingWhenMoving() throws Exception {
        grantLocation();
        installPlayServices();
        Page.open(new Intent());
        runService(GeofenceLocationRequesterService.class, new Intent().putExtra("startRefresh", false));

        // One fix at 31.525, 34.595 feeds three results: the device latitude at the server, the
        // lat extra of the tracking start, and the stored fence pair.
        simulateFix(LocationManager.GPS_PROVIDER, 31.525, 34.595, 10, 4);

        await("the device's location at the server", () -> !server.devices().isEmpty() && registeredDevice().has("latitude"));
        assertEquals(31.525, registeredDevice().getDouble("latitude"), 1e-9);
        Intent tracking = nextStartedService(RefreshLocationService.class);
        assertEquals(31.525, tracking.getDoubleExtra("lat", 0), 1e-9);
        assertFalse(tracking.getBooleanExtra("useGPS", false));
        await("the fence pair", () -> GeofenceStore.getInstance().size() == 2);
        // The first stored fence, ioref1, has radius 500.0.
        assertEquals("500.0", GeofenceStore.getInstance().getFences().getJSONObject(0).getString("radius"));
    }

    @Test
    public void requesterFallsBackToTheFusedServiceWithoutAFix() {
        Page.open(new Intent());

        // Location permission was never granted here, so no fix can come and the fused service is
        // started instead.
        runService(GeofenceLocationRequesterService.class, new Intent());

        assertNotNull(nextStartedService(FusedLocationService.class));
    }

    @Test
    public void requesterFallsBackToTheFusedServiceWhenNoScreenHasOpenedSinceBoot() {
        grantLocation();

        // Permission is granted, but no page has been opened, and that alone also sends the
        // request to the fused service.
        runService(GeofenceLocationRequesterService.class, new Intent().putExtra("startRefresh", false));

        assertNotNull(nextStartedService(FusedLocationService.class));
    }

    @Test
    public void aLowAccuracyRequestFails() {
        grantLocation();
        Page.open(new Intent());
        List<String> failures = new ArrayList<String>();
        GpsTracker.LocationCallback listener = new GpsTracker.LocationCallback() {
            @Override
            public void onLocation(Location location) {
            }

            @Override
            public void onFailure(String reason) {
                failures.add(reason);
            }
        };

        GpsTracker.getInstance().addListener(listener);
        GpsTracker.getInstance().startLocating(false);

        // The failure is already in the list when startLocating returns, so it is delivered during
        // that call, with reason "noGps".
        assertEquals("[noGps]", failures.toString());
    }

    @Test
    public void trackingRegistersTheDeviceWhenItLeavesItsArea() throws Exception {
        grantLocation();
        runService(RefreshLocationService.class, new Intent().putExtra("lat", 32.070).putExtra("lon", 34.780));

        simulateFix(LocationManager.NETWORK_PROVIDER, 32.079, 34.780, 50, 0);
        // Tracking starts from 32.070. The main looper is advanced 31 seconds between the two
        // fixes, and the server ends up with the second fix's latitude, 32.081.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        simulateFix(LocationManager.NETWORK_PROVIDER, 32.081, 34.780, 50, 0);

        await("the new location at the server", () -> !server.devices().isEmpty());
        assertEquals(32.081, registeredDevice().getDouble("latitude"), 1e-9);
    }

    @Test
    public void trackingWithoutLocationPermissionHandsOverToTheFusedService() {
        // No permission was granted, so tracking passes straight to FusedLocationService.
        runService(RefreshLocationService.class, new Intent());

        assertNotNull(nextStartedService(FusedLocationService.class));
    }

    @Test
    public void fusedFixIsBroadcastAndRegistered() throws Exception {
        grantLocation();
        installPlayServices();
        List<Intent> broadcasts = fusedBroadcasts();
        runService(FusedLocationService.class, new Intent());
        // Idling runs the service's setup on the main looper before the fix is simulated.
        shadowOf(Looper.getMainLooper()).idle();

        simulateFix(LocationManager.NETWORK_PROVIDER, 31.250, 34.790, 30, 0);
        shadowOf(Looper.getMainLooper()).idle();

        // The first broadcast carries the fix as the "LOCATION" parcelable extra.
        assertEquals(31.250, ((Location) broadcasts.get(0).getParcelableExtra("LOCATION")).getLatitude(), 1e-9);
        await("the fix at the server", () -> !server.devices().isEmpty());
        assertEquals(34.790, registeredDevice().getDouble("longitude"), 1e-9);
    }

    @Test
    public void fusedTimeoutBroadcastsTheFailureAndGrowsASafetyFence() throws Exception {
        grantLocation();
        installPlayServices();
        // Seeds the store with a pair, so the safety fence added on failure grows from it as the
        // third fence, iorefSafety2.
        GeofenceStore.getInstance().addFence(new JSONObject("{\"geofenceId\":\"ioref1\",\"latitude\":\"32.07\",\"longitude\":\"34.78\",\"radius\":\"500.0\"}"));
        GeofenceStore.getInstance().addFence(new JSONObject("{\"geofenceId\":\"iorefSafety\",\"latitude\":\"32.07\",\"longitude\":\"34.78\",\"radius\":\"1000.0\"}"));
        List<Intent> broadcasts = fusedBroadcasts();
        runService(FusedLocationService.class, new Intent().putExtra("registerSafetyOnFailed", true));

        // Advancing 21 seconds with no fix brings on the timeout. This yields a Failed broadcast
        // and, because registerSafetyOnFailed is set, a new safety fence.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));

        assertTrue(broadcasts.get(0).getBooleanExtra("Failed", false));
        await("the safety fence", () -> GeofenceStore.getInstance().size() == 3);
        assertEquals("iorefSafety2", GeofenceStore.getInstance().getFences().getJSONObject(2).getString("geofenceId"));
    }

    @Test
    public void fusedServiceWithoutPlayServicesBroadcastsTheFailure() {
        List<Intent> broadcasts = fusedBroadcasts();
        runService(FusedLocationService.class, new Intent());
        shadowOf(Looper.getMainLooper()).idle();

        // Without Play Services the failure is broadcast after a single idle, without any wait.
        assertTrue(broadcasts.get(0).getBooleanExtra("Failed", false));
    }
}
