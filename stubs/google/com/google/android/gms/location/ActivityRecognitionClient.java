// Stand-in for Google Play services (not available here): takes activity update requests when
// Play services are on the device and the app holds the activity recognition permission. No
// detections are made here: the device's sensors are not.
package com.google.android.gms.location;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class ActivityRecognitionClient {

    private final Context context;

    ActivityRecognitionClient(Context context) {
        this.context = context;
    }

    /**
     * Both arguments go unused here, while Play services register the PendingIntent and deliver
     * detections to it at about the given interval.
     */
    public Task<Void> requestActivityUpdates(long detectionIntervalMillis, PendingIntent callbackIntent) {
        return answer();
    }

    public Task<Void> removeActivityUpdates(PendingIntent callbackIntent) {
        return answer();
    }

    private Task<Void> answer() {
        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS) {
            return Tasks.forException(new IllegalStateException("Google Play services are not available"));
        }
        if (Build.VERSION.SDK_INT >= 29
                && context.checkSelfPermission(Manifest.permission.ACTIVITY_RECOGNITION) != PackageManager.PERMISSION_GRANTED) {
            return Tasks.forException(new SecurityException("Activity recognition permission is missing"));
        }
        return Tasks.forResult(null);
    }
}
