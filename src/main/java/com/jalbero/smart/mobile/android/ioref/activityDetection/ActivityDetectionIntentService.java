/*
 * Receives activity-recognition results on the IntentService worker thread. When the most probable
 * activity is being in a vehicle, it starts RefreshLocationService. Other results are ignored.
 */
package com.jalbero.smart.mobile.android.ioref.activityDetection;

import android.app.IntentService;
import android.content.Intent;

import com.jalbero.smart.mobile.android.ioref.SmartMobileApplication;
import com.jalbero.smart.mobile.android.ioref.geoLocation.RefreshLocationService;
import com.jalbero.smart.mobile.android.ioref.util.AppLogger;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

public class ActivityDetectionIntentService extends IntentService {

    public ActivityDetectionIntentService() {
        super("ActivityDetectionIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ActivityRecognitionResult.hasResult(intent)) {
            ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
            DetectedActivity mostProbableActivity = result.getMostProbableActivity();
            int confidence = mostProbableActivity.getConfidence();
            // Both checks are needed. For example, confidence 70 starts the service without GPS
            // and confidence 90 requests GPS, while 60 or less starts nothing.
            if ((mostProbableActivity.getType() == DetectedActivity.IN_VEHICLE) && confidence > 60) {
                AppLogger.debug("ioref", "Activity detection - IN_VEHICLE confidence: " + confidence);

                Intent locationIntent = new Intent(SmartMobileApplication.getInstance().getApplicationContext(), RefreshLocationService.class);

                locationIntent.putExtra("useGPS", confidence > 85);
                locationIntent.putExtra("restartOnStart", false);
                SmartMobileApplication.getInstance().getApplicationContext().startService(locationIntent);
            }
        }
    }
}
