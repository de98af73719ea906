/*
 * Exercises the geofence code on a device with location permission and Play Services.
 * GeofenceManager registers a pair: ioref1 at the given radius and iorefSafety at double it.
 * GeofenceStore keeps both with their centre and radius, and reloads them when rebuilt.
 * GeofenceRemover removes fences and then registers the pair again at the radius set on it, and it
 * refuses a second removal while one runs. Each registerSafetyFence call adds a larger safety
 * fence, stopping at forty fences in all. Registrations finish through callbacks on the main
 * looper, so each step is followed by idling it before the store is read.
 */
package com.jalbero.smart.mobile.android.ioref.geoFencing;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.location.Geofence;
import com.jalbero.smart.mobile.AppTestBase;
import com.jalbero.smart.mobile.Page;
import com.jalbero.smart.mobile.android.ioref.SessionPreferences;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The fence pair, its replacement on a new radius, safety fences, the store and the receiver. */
public class GeofenceTest extends AppTestBase {

    @Before
    public void deviceWithPlayServices() {
        grantLocation();
        installPlayServices();
    }

    private static String fences() throws Exception {
        JSONArray fences = GeofenceStore.getInstance().getFences();
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < fences.length(); i++) {
            JSONObject fence = fences.getJSONObject(i);
            text.append(fence.getString("geofenceId")).append('@').append(fence.getString("radius")).append(' ');
        }
        return text.toString().trim();
    }

    @Test
    public void fencePairIsRegisteredAndStored() throws Exception {
        GeofenceManager.getInstance().registerFenceAt(500, 32.07, 34.78);
        // This call comes before the looper has run the first registration. The stored pair keeps
        // the first call's radius and latitude, so the second call was dropped.
        GeofenceManager.getInstance().registerFenceAt(700, 31.0, 35.0);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("ioref1@500.0 iorefSafety@1000.0", fences());
        assertEquals("32.07", GeofenceStore.getInstance().getFences().getJSONObject(0).getString("latitude"));
        // The registering flag is cleared once the callbacks have run. A later registration would
        // otherwise be dropped as well.
        assertFalse(GeofenceManager.getInstance().registering);
    }

    @Test
    public void radiusZeroMeansTheDefaultRadius() throws Exception {
        // A radius of 0 falls back to 1000, and the safety fence doubles it to 2000.
        GeofenceManager.getInstance().registerFenceAt(0, 32.07, 34.78);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("ioref1@1000.0 iorefSafety@2000.0", fences());
    }

    @Test
    public void newRadiusRemovesTheFencesAndRegistersThemAgain() throws Exception {
        knownFix(32.07, 34.78);
        GeofenceManager.getInstance().registerFenceAt(500, 32.07, 34.78);
        shadowOf(Looper.getMainLooper()).idle();

        // The radius is set before removeById, and the pair registered after the removal uses it:
        // 800, and 1600 for the safety fence.
        GeofenceRemover.getInstance().setRadius(800);
        GeofenceRemover.getInstance().removeById(GeofenceStore.getInstance().getFenceIds());
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("ioref1@800.0 iorefSafety@1600.0", fences());
    }

    @Test
    public void aRemovalAskedForWhileAnotherRunsIsRefused() throws Exception {
        GeofenceManager.getInstance().registerFenceAt(500, 32.07, 34.78);
        shadowOf(Looper.getMainLooper()).idle();
        knownFix(32.07, 34.78);

        GeofenceRemover.getInstance().setRadius(800);
        // The looper has not run yet, so this removal is still in progress when the next one is
        // asked for.
        GeofenceRemover.getInstance().removeById(GeofenceStore.getInstance().getFenceIds());
        try {
            // The second request throws UnsupportedOperationException instead of running over the
            // first. The first still completes at the new radius.
            GeofenceRemover.getInstance().removeById(Arrays.asList("ioref1"));
            fail("a second removal ran over the first");
        } catch (UnsupportedOperationException expected) {
        }
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("ioref1@800.0 iorefSafety@1600.0", fences());
        // Once the first removal has finished, a new removal is accepted without an exception.
        GeofenceRemover.getInstance().removeById(GeofenceStore.getInstance().getFenceIds());
    }

    @Test
    public void anEmptyBatchEndsSoTheNextCanRun() throws Exception {
        GeofenceRequester requester = new GeofenceRequester(app);

        // An empty batch must still end, so isInProgress is false after idling. A batch that never
        // ends would block the next one.
        requester.addGeofences(new ArrayList<Geofence>(), new JSONArray());
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(requester.isInProgress());
    }

    @Test
    public void aServerAnswerOnAWorkerThreadRegistersTheFencesAtTheNextFix() throws Exception {
        Page.open(new Intent());
        // The call runs on a plain thread that exits at once. The fences only appear after a later
        // fix arrives, at 600 and 1200.
        Thread worker = new Thread(() -> GeofenceManager.getInstance().registerFenceFromLocation(600));
        worker.start();
        worker.join();

        simulateFix(LocationManager.GPS_PROVIDER, 31.525, 34.595, 10, 0);

        await("the fence pair", () -> GeofenceStore.getInstance().size() == 2);
        assertEquals("ioref1@600.0 iorefSafety@1200.0", fences());
    }

    @Test
    public void safetyFencesGrowFromTheLastFenceUpToForty() throws Exception {
        GeofenceManager.getInstance().registerFenceAt(500, 32.07, 34.78);
        shadowOf(Looper.getMainLooper()).idle();

        GeofenceManager.getInstance().registerSafetyFence();
        shadowOf(Looper.getMainLooper()).idle();
        // One call after the pair adds iorefSafety2 at 1500, beyond the last fence's 1000.
        assertEquals("ioref1@500.0 iorefSafety@1000.0 iorefSafety2@1500.0", fences());

        // Adds iorefSafety3 through iorefSafety39 at radius 500*(i+1), for example 2000 when i is
        // 3. These 37 fences plus the first three make forty.
        for (int i = 3; i < 40; i++) {
            GeofenceStore.getInstance().addFence(new GeofenceSpec("iorefSafety" + i, 32.07, 34.78, 500 * (i + 1), -1, 2).toJson());
        }
        GeofenceManager.getInstance().registerSafetyFence();
        shadowOf(Looper.getMainLooper()).idle();
        // With forty fences stored, registerSafetyFence adds nothing more.
        assertEquals(40, GeofenceStore.getInstance().size());
    }

    @Test
    public void withNoStoredFenceTheSafetyFenceIsAPairAtTheLastKnownLocation() throws Exception {
        // With an empty store, the safety call falls back to the whole pair at the default 1000
        // and 2000.
        knownFix(31.25, 34.79);

        GeofenceManager.getInstance().registerSafetyFence();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("ioref1@1000.0 iorefSafety@2000.0", fences());
    }

    @Test
    public void storedFencesAreKeptAcrossRestartsAndFarLocationsAreOutside() throws Exception {
        GeofenceManager.getInstance().registerFenceAt(500, 32.07, 34.78);
        shadowOf(Looper.getMainLooper()).idle();

        // Clearing the static instance makes the next getInstance build a new store, which must
        // load the pair saved before.
        setStatic(GeofenceStore.class.getName(), "instance", null);

        assertEquals(Arrays.asList("ioref1", "iorefSafety"), GeofenceStore.getInstance().getFenceIds());
        Location near = new Location("gps");
        near.setLatitude(32.10);
        near.setLongitude(34.78);
        Location far = new Location("gps");
        far.setLatitude(32.20);
        far.setLongitude(34.78);
        // near lies 0.03 degrees of latitude from the centre and far lies 0.13 degrees from it.
        // Only near counts as within the fences.
        assertTrue(GeofenceManager.getInstance().isWithinFence(near));
        assertFalse(GeofenceManager.getInstance().isWithinFence(far));
    }

    @Test
    public void transitionsReachTheGeofenceReceiver() throws Exception {
        SessionPreferences.setDebugMode(app, true);

        // Sends the registrar's pending intent the way a transition would. With debug mode
        // switched on first, the receiver writes the log line the check looks for.
        GeofenceManager.getInstance().registrar.getPendingIntent().send();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.equals("GeofenceReceiver -> onReceive")));
    }
}
