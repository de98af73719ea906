// Stand-in for Firebase (not available here): makes this install's push token once, keeps it,
// and hands a new token to the app's messaging service as Firebase does. Without Play services
// on the device there is no token.
package com.google.firebase.iid;

import android.app.ActivityThread;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessagingService;

import java.io.IOException;
import java.util.UUID;

public class FirebaseInstanceId {

    private final Context context;

    private FirebaseInstanceId(Context context) {
        this.context = context;
    }

    /** The token lives in the app's storage, so each instance reads it afresh. */
    public static FirebaseInstanceId getInstance() {
        // A new instance on each call here, while Firebase's getInstance returns one per default
        // FirebaseApp.
        return new FirebaseInstanceId(ActivityThread.currentApplication());
    }

    public Task<InstanceIdResult> getInstanceId() {
        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS) {
            return Tasks.forException(new IOException("MISSING_INSTANCEID_SERVICE"));
        }
        final String token = token();
        return Tasks.forResult((InstanceIdResult) new InstanceIdResult() {
            @Override
            public String getToken() {
                return token;
            }
        });
    }

    private String token() {
        synchronized (FirebaseInstanceId.class) {
            SharedPreferences prefs = context.getSharedPreferences("firebase-instance-id", Context.MODE_PRIVATE);
            String token = prefs.getString("token", null);
            if (token == null) {
                // A random 32-hex-character id made on the device here, unknown to any push
                // service; Firebase gets its tokens from its servers.
                token = UUID.randomUUID().toString().replace("-", "");
                prefs.edit().putString("token", token).commit();
                sendNewToken(token);
            }
            return token;
        }
    }

    private void sendNewToken(String token) {
        Intent service = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).setPackage(context.getPackageName());
        ResolveInfo info = context.getPackageManager().resolveService(service, 0);
        if (info != null) {
            context.startService(new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN)
                    .setClassName(context.getPackageName(), info.serviceInfo.name)
                    .putExtra(FirebaseMessagingService.EXTRA_TOKEN, token));
        }
    }
}
