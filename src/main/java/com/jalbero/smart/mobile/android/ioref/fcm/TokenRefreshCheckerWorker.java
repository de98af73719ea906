/*
 * Runs as periodic background work that asks Firebase for the current instance id token, logs the
 * previously saved id, and passes the fetched token to SessionPreferences.updateToken. doWork
 * blocks on Tasks.await until the fetch finishes and reports success in every case, so WorkManager
 * does not retry a failed fetch and waits for the next period.
 */
package com.jalbero.smart.mobile.android.ioref.fcm;

import android.content.Context;
import android.util.Log;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.jalbero.smart.mobile.android.ioref.SessionPreferences;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

/**
 * Fetches the current Firebase instance id token and stores it through SessionPreferences.
 */
public class TokenRefreshCheckerWorker extends Worker {

    private static final String  logTag = TokenRefreshCheckerWorker.class.getSimpleName();

    public TokenRefreshCheckerWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public ListenableWorker.Result doWork() {

        Log.e( logTag , "Worker started..." );

        Task<InstanceIdResult> task =   FirebaseInstanceId.getInstance().getInstanceId();

        // Listeners added without an executor run on the main thread, so the token may be saved
        // after await has already returned.
        task.addOnSuccessListener( new OnSuccessListener() {

            @Override
            public void onSuccess(Object o) {
                saveFetchedToken( (InstanceIdResult)o );
            }

            public void saveFetchedToken( InstanceIdResult instanceIdResult ) {

                Context context = TokenRefreshCheckerWorker.this.getApplicationContext();

                String token =  instanceIdResult.getToken() ;

                Log.i( logTag , "Saved token:"+SessionPreferences.getRegistrationId( context ) );
                Log.i( logTag , "Firebase fetched token:"+token );

                SessionPreferences.updateToken( token , context );

            }
        })
                .addOnFailureListener( new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Log.e( logTag , "Firebase failed to fetch token because of: "+e.getMessage() , e ) ;
                    }
                });

        // await throws on a failed fetch or an interrupt; both are logged, and the worker still
        // returns success.
        try {

            Tasks.await( task );

        } catch (Exception e) {

            Log.i( logTag , "Firebase wait interrupted because of: "+e.getMessage() , e);
        }

        return Result.success();
    }
}
