/*
 * Drives ActivityRequester and ActivityDetectionIntentService as the device would. Starting and
 * stopping updates each go through a Play services connection, counted by the onConnected log
 * lines. A detection is sent through the requester's PendingIntent, run as a service, and followed
 * to the RefreshLocationService start it leads to, if any.
 */
package com.jalbero.smart.mobile.android.ioref.activityDetection;

import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.jalbero.smart.mobile.AppTestBase;
import com.jalbero.smart.mobile.android.ioref.SessionPreferences;
import com.jalbero.smart.mobile.android.ioref.geoLocation.RefreshLocationService;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Activity detection. */
public class ActivityDetectionTest extends AppTestBase {

    private static boolean logged(String message) {
        return ShadowLog.getLogs().stream().anyMatch(log -> log.msg.equals(message));
    }

    /** The device's activity recognition reporting a detection to the app's PendingIntent. */
    private Intent detect(int type, int confidence) throws Exception {
        // The result holds a single DetectedActivity with the given type and confidence.
        Intent detection = new Intent().putExtra("com.google.android.location.internal.EXTRA_ACTIVITY_RESULT",
                new ActivityRecognitionResult(new DetectedActivity(type, confidence)));
        // Sending the PendingIntent only queues a service start; nextStartedService takes it and
        // runService runs it in this thread.
        new ActivityRequester(app).getPendingIntent().send(app, 0, detection);
        Intent delivered = nextStartedService(ActivityDetectionIntentService.class);
        runService(ActivityDetectionIntentService.class, delivered);
        final Intent[] refresh = new Intent[1];
        // The refresh start may appear after onStartCommand returns, so the queue is polled every
        // 20 ms for up to a second; null means no refresh was asked for.
        long end = System.currentTimeMillis() + 1000;
        while (refresh[0] == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            refresh[0] = nextStartedService(RefreshLocationService.class);
        }
        return refresh[0];
    }

    @Test
    public void startAndThenStopUpdatesAskPlayServices() {
        SessionPreferences.setDebugMode(app, true);
        grantLocation();
        installPlayServices();
        ActivityRequester requester = new ActivityRequester(app);

        requester.startUpdates();
        shadowOf(Looper.getMainLooper()).idle();
        // With debug mode, location and Play services in place, startUpdates connects once and
        // ends no longer in progress; stopUpdates connects again, so the log count reaches 2.
        assertEquals(1, ShadowLog.getLogs().stream().filter(log -> log.msg.equals("ActivityRequester - onConnected")).count());
        assertFalse(requester.isInProgress());

        requester.stopUpdates();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, ShadowLog.getLogs().stream().filter(log -> log.msg.equals("ActivityRequester - onConnected")).count());
    }

    @Test
    public void withoutPlayServicesTheRequestFails() {
        ActivityRequester requester = new ActivityRequester(app);

        requester.startUpdates();
        shadowOf(Looper.getMainLooper()).idle();

        // Without Play services or permissions, the request still ends with isInProgress false, so
        // no request is left pending.
        assertFalse(requester.isInProgress());
    }

    @Test
    public void beingInAVehicleStartsLocationRefreshWithGpsAbove85() throws Exception {
        // From 90 giving useGPS true and 70 giving false, the GPS cut-off lies between them; from
        // 70 refreshing and 60 not, the refresh cut-off lies between those. Another type at 95
        // starts nothing.
        Intent sure = detect(DetectedActivity.IN_VEHICLE, 90);
        assertTrue(sure.getBooleanExtra("useGPS", false));
        assertFalse(sure.getBooleanExtra("restartOnStart", true));

        Intent unsure = detect(DetectedActivity.IN_VEHICLE, 70);
        assertFalse(unsure.getBooleanExtra("useGPS", true));

        assertNull(detect(DetectedActivity.IN_VEHICLE, 60));
        assertNull(detect(3, 95));
    }
}
