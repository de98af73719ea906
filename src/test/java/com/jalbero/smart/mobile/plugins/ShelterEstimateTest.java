/*
 * Tests GetShelterEstimateTime along three ways of getting a location: a fix already known, a GPS
 * fix that arrives after the call, and the fused location service. A fourth test covers the
 * failure answer when the fused path also fails. Calls that wait for a location are started with
 * exec and read with awaitResult after the fix is simulated.
 */
package com.jalbero.smart.mobile.plugins;

import android.Manifest;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;

import com.jalbero.smart.mobile.AppTestBase;
import com.jalbero.smart.mobile.Page;
import com.jalbero.smart.mobile.android.ioref.geoLocation.FusedLocationService;

import org.junit.Test;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The shelter estimate for the device's location. */
public class ShelterEstimateTest extends AppTestBase {

    @Test
    public void freshLocationGetsTheEstimateOfItsArea() throws Exception {
        Page page = Page.open(new Intent());
        knownFix(31.525, 34.595);

        String result = page.awaitResult(page.exec("GetShelterEstimateTime", "get", "[]"));

        // The answer is an object, not a string, so it starts with "S01 {". The test then waits
        // for the device to reach the server.
        assertTrue(result, result.startsWith("S01 {") && result.contains("\"areaId\":1401") && result.contains("\"estimateTime\":15"));
        await("the device synced for its fences", () -> !server.devices().isEmpty());
    }

    @Test
    public void withoutAFreshLocationItLocatesFirst() throws Exception {
        grantLocation();
        Page page = Page.open(new Intent());

        String callback = page.exec("GetShelterEstimateTime", "get", "[]");
        simulateFix(LocationManager.GPS_PROVIDER, 31.250, 34.790, 10, 0);

        String result = page.awaitResult(callback);
        assertTrue(result, result.contains("\"areaId\":1301") && result.contains("\"estimateTime\":60"));
    }

    @Test
    public void whenLocatingFailsTheFusedFixIsUsed() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        installPlayServices();
        Page page = Page.open(new Intent());

        String callback = page.exec("GetShelterEstimateTime", "get", "[]");
        // Runs the FusedLocationService the plugin started, then idles the main looper so
        // callbacks posted there run. Finally it feeds a network fix, the only provider enabled in
        // this test.
        runService(FusedLocationService.class, nextStartedService(FusedLocationService.class));
        shadowOf(Looper.getMainLooper()).idle();
        simulateFix(LocationManager.NETWORK_PROVIDER, 31.780, 35.210, 30, 0);

        String result = page.awaitResult(callback);
        assertTrue(result, result.contains("\"areaId\":1201"));
    }

    @Test
    public void aFailedFusedFixAnswersError() throws Exception {
        Page page = Page.open(new Intent());

        String callback = page.exec("GetShelterEstimateTime", "get", "[]");
        runService(FusedLocationService.class, nextStartedService(FusedLocationService.class));

        // No location grant, Play services or fix is set up here, so the fused attempt fails and
        // the pending call answers with status F19.
        assertTrue(page.awaitResult(callback).startsWith("F19 "));
    }
}
