/*
 * Reacts to an app reinstall broadcast by queueing a one-time background job that runs the token
 * refresh checker worker.
 */
package com.jalbero.smart.mobile.android.ioref;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.jalbero.smart.mobile.android.ioref.fcm.TokenRefreshCheckerWorker;

// BroadcastReceiver to pick reinstallations of this app and refresh the Firebase token
public class ReInstallReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("ReInstallReceiver","Application reinstall completed. Refreshing Firebase token");
        OneTimeWorkRequest tokenSenderJob= new OneTimeWorkRequest.Builder(TokenRefreshCheckerWorker.class).build();
        // REPLACE cancels any pending job under the same unique name, so repeated broadcasts leave
        // only the newest request queued.
        WorkManager.getInstance().enqueueUniqueWork("TokenSenderOnReinstallApp", ExistingWorkPolicy.REPLACE, tokenSenderJob);
    }
}
