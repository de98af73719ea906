/*
 * Sends BOOT_COMPLETED to the app and checks the receiver's effects once the main looper has run.
 * With geofencing set up, it starts GeofenceLocationRequesterService without a refresh and, in
 * debug mode, records LOG_CAT_STARTED in the session preferences. With geoFenceSetUp false, it
 * does neither.
 */
package com.jalbero.smart.mobile.android.ioref;

import android.content.Intent;

import com.jalbero.smart.mobile.AppTestBase;
import com.jalbero.smart.mobile.android.ioref.geoFencing.GeofenceLocationRequesterService;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Boot. */
public class BootCompleteReceiverTest extends AppTestBase {

    private void boot() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // sendBroadcast only queues the delivery; idling the main looper is what hands it to the
        // app's receiver before the assertions run.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void bootRestartsLocationRequestsAndTheLogFileInDebugMode() {
        SessionPreferences.setDebugMode(app, true);

        boot();

        Intent started = nextStartedService(GeofenceLocationRequesterService.class);
        assertNotNull(started);
        assertFalse(started.getBooleanExtra("startRefresh", true));
        assertTrue(app.getSharedPreferences("com.jalbero.smart.mobile.android-session", 0).getBoolean("LOG_CAT_STARTED", false));
    }

    @Test
    public void withoutGeofencingBootStartsNoLocationRequests() {
        // The static is set directly rather than through preferences, and AppTestBase does not
        // list it among the statics it resets.
        SessionPreferences.geoFenceSetUp = false;

        boot();

        assertNull(nextStartedService(GeofenceLocationRequesterService.class));
        assertFalse(app.getSharedPreferences("com.jalbero.smart.mobile.android-session", 0).getBoolean("LOG_CAT_STARTED", false));
    }
}
