package com.jalbero.smart.mobile.android.ioref.activityDetection;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.jalbero.smart.mobile.android.ioref.util.AppLogger;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

/**
 * Start and stop both send the same initial request. The success callback then either sets the
 * two-minute interval or removes updates, depending on stopRequested.
 */
public class ActivityRequester implements OnFailureListener, OnSuccessListener<Void> {

    private final Context context;

    private PendingIntent pendingIntent;

    public ActivityRecognitionClient client;

    private boolean inProgress;

    /**
     * Decides in onConnected whether updates are removed or requested. Whichever of startUpdates
     * or stopUpdates ran last wins.
     */
    private boolean stopRequested;

    /**
     * Instantiate a ActivityRequester object, using the
     * specified Context.
     *
     * @param context The application context.
     */
    public ActivityRequester(Context context) {
        this.context = context;
        pendingIntent = null;
        client = null;
        // Start with no request in progress
        setInProgress(false);
    }

    /**
     * Fires when the initial request made in requestUpdates succeeds.
     */
    @Override
    public void onSuccess(Void aVoid) {
        onConnected(aVoid);
    }

    /**
     * Set the "in progress" flag from a caller.
     *
     * @param flag Turn the in progress flag on or off.
     */
    public void setInProgress(boolean flag) {
        inProgress = flag;
    }

    /**
     * Get the current in progress status.
     *
     * @return True if an Activity Recognition update request is in progress.
     */
    public boolean isInProgress() {
        return inProgress;
    }

    /**
     * Get the PendingIntent used for activity recognition updates.
     *
     * @return The PendingIntent that starts the detection service
     */
    public PendingIntent getPendingIntent() {
        return buildPendingIntent();
    }

    /**
     * Request activity recognition updates based on the current
     * detection interval.
     */
    public void startUpdates() {
        stopRequested = false;

        // If a request is not already underway
        if (!isInProgress()) {
            AppLogger.debug("ioref", "on Activity recognition getActivityUpdates");
            // Indicate that a request is in progress
            setInProgress(true);

            requestUpdates();
        } else {
            AppLogger.debug("ioref", "on Activity recognition  in progress");
        }
    }

    /**
     * Turn off activity recognition updates
     */
    public void stopUpdates() {
        // Stop goes through the same request path as start. onConnected reads this flag and
        // removes the updates instead of scheduling them.
        stopRequested = true;

        // If a request is not already underway
        if (!isInProgress()) {
            AppLogger.debug("ioref", "on Activity recognition getActivityUpdates");
            // Indicate that a request is in progress
            setInProgress(true);

            requestUpdates();
        } else {
            AppLogger.debug("ioref", "on Activity recognition  in progress");
        }
    }

    /**
     * An interval of 0 asks for results as often as possible. inProgress is cleared in onConnected
     * or onFailure, so a later start or stop call sends a new request.
     */
    private void requestUpdates() {
        AppLogger.debug("ioref", "request to connect activity client for register activity recognition");

        // On success, onConnected starts or removes the periodic updates
        getClient().requestActivityUpdates(0, buildPendingIntent())
                .addOnSuccessListener(this)
                .addOnFailureListener(this);
    }

    /**
     * The client is created on first use and reused afterwards.
     */
    public ActivityRecognitionClient getClient() {
        if (client == null) {
            client = ActivityRecognition.getClient(context);
        }
        return client;
    }

    public void onConnected(Void bundle) {
        AppLogger.debug("ioref", "ActivityRequester - onConnected");
        if (stopRequested)
        {
            getClient().removeActivityUpdates(getPendingIntent());
        } else {
            // 2 * 60 * 1000 = 120000 ms, which is two minutes.
            getClient().requestActivityUpdates(2 * 60 * 1000, getPendingIntent());
        }
        setInProgress(false);
    }

    /**
     * Return the existing PendingIntent if there is one;
     * otherwise, return a new PendingIntent.
     *
     * @return A PendingIntent used to request activity recognition updates
     */
    private PendingIntent buildPendingIntent() {
        PendingIntent result;
        /*
         * Return the existing intent if it exists
         */
        if (pendingIntent != null) {
            result = pendingIntent;

            /*
             * If no intent exists, create a new one using the context that
             * was supplied in the constructor.
             */
        } else {
            // The same service intent with request code 0 resolves to the same system
            // PendingIntent. That lets the remove call match the earlier request, while
            // FLAG_UPDATE_CURRENT refreshes its extras.
            Intent intent = new Intent(context, ActivityDetectionIntentService.class);

            result = PendingIntent.getService(
                    context,
                    0,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }
        // Return the PendingIntent
        return result;
    }

    /**
     * Clearing the flag lets the next start or stop call send a new request.
     */
    @Override
    public void onFailure(Exception e) {
        // Turn off the in progress flag
        setInProgress(false);
        AppLogger.errorWithThrowable("ioref", "ActivityRequester - onFailure because: " + e.getMessage(), e);
    }
}
