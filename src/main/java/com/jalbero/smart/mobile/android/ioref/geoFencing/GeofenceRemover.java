package com.jalbero.smart.mobile.android.ioref.geoFencing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.jalbero.smart.mobile.android.ioref.R;
import com.jalbero.smart.mobile.android.ioref.SmartMobileApplication;
import com.jalbero.smart.mobile.android.ioref.util.AppLogger;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationServices;

import java.util.List;

/**
 * Singleton that removes geofences in three steps. A remove call records the mode and target and
 * connects the client; onConnected performs the removal; the result handler broadcasts the outcome
 * and disconnects.
 */
public class GeofenceRemover implements GoogleApiClient.ConnectionCallbacks,GoogleApiClient.OnConnectionFailedListener {
	
	private static GeofenceRemover instance = null;
	
	private GoogleApiClient client;
	private GeofenceConstants.RequestMode removeMode;

	private Context context;
	private List<String> geofenceIds;
	private boolean inProgress;
	private PendingIntent pendingIntent;
    /**
     * Radius used to re-register fences after a successful removal by id. setRadius must be called
     * before removeById.
     */
    private float radius;

	public static GeofenceRemover getInstance()
    {
		if ( instance == null )
        {
			// Built with the application context, not an Activity.
			instance = new GeofenceRemover(SmartMobileApplication.getInstance().getApplicationContext());
		}
		return instance;
	}

    public void setRadius(float r)
    {
        radius = r;
    }

	private GeofenceRemover(Context context) {
		this.context = context;
		geofenceIds = null;
		client = null;
		inProgress = false;
	}

	public void removeById(List<String> geofenceIds) {
		// A null or empty list is rejected before any state is changed.
		if (geofenceIds == null || geofenceIds.size() == 0) {
			throw new IllegalArgumentException();
		}
		
		if (inProgress) {
			AppLogger.debug("ioref","on removeGeofencesById GeofenceRemover inprogress");
			throw new UnsupportedOperationException();
		}
		
		removeMode = GeofenceConstants.RequestMode.LIST;
		// Kept by reference and read only once the client has connected.
		this.geofenceIds = geofenceIds;
		inProgress = true;
		
		connectClient();
	}
	
	public void removeByIntent(PendingIntent pendingIntent) {
		if (inProgress) {
			AppLogger.debug("ioref","on removeGeofencesByIntent GeofenceRemover inprogress");
			throw new UnsupportedOperationException();
		}
		
		removeMode = GeofenceConstants.RequestMode.INTENT;
		this.pendingIntent = pendingIntent;
		inProgress = true;
		
		connectClient();
	}
	
	private void performRemoval()
    {
		try {
			// removeMode was set by the remove call just before connecting, and it picks which
			// result handler runs.
			switch (removeMode) {
				case INTENT:
					
					 // Remove the PendingIntent from Location Services and register a callback
					
					LocationServices.GeofencingApi
									.removeGeofences(client, pendingIntent)
									.setResultCallback(
											new ResultCallback() {

												@Override
												public void onResult(Result result) {
													handleStatus((Status)result);
												}

												public void handleStatus(Status status) {
													onRemoveByIntentResult(status);
												}
										});
									break;
					
				case LIST:
					
					 // Remove the geofences and register a callback
					
					LocationServices.GeofencingApi
									.removeGeofences(client, geofenceIds)
									.setResultCallback(
											new ResultCallback() {

												@Override
												public void onResult(Result result) {
													handleStatus((Status)result);
												}

												public void handleStatus(Status status) {
													onRemoveByIdResult(status);
												}
										});
									break;
			}
		} catch (IllegalStateException e) {
			AppLogger.error("ioref", e.getMessage());
		}
	}
	
	private void connectClient() {
		getClient().connect();
	}
	
	private GoogleApiClient getClient() {
		if (client == null ) {
			client = new GoogleApiClient.Builder(context)
				.addApi(LocationServices.API)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.build();
		}
		return client;
	}
	
	
     // When the request to remove geofences by PendingIntent returns, handle the result
     // @param status the status returned by Location Services
    
	public void onRemoveByIntentResult(Status status) {
        // If removing the geofences was successful
	
           Intent broadcastIntent = new Intent();
           if(status.isSuccess())
           {
               // Write a message to the log
               Log.d("Geofence Detection", context.getString(R.string.remove_geofences_intent_success));
               
               // Broadcast Intent for receivers in this app.
               broadcastIntent.setAction("com.example.android.geofence.ACTION_GEOFENCES_DELETED");
               broadcastIntent.putExtra("com.example.android.geofence.EXTRA_GEOFENCE_STATUS",
                       context.getString(R.string.remove_geofences_intent_success));
           
               
           } 
           else{
               // If removing the geofences failed
               Log.e("Geofence Detection", context.getString(R.string.remove_geofences_intent_failure,
                       status.getStatusCode()));
               
               broadcastIntent.setAction("com.example.android.geofence.ACTION_GEOFENCES_ERROR");
               broadcastIntent.putExtra("com.example.android.geofence.EXTRA_GEOFENCE_STATUS",
                       context.getString(R.string.remove_geofences_intent_failure,status.getStatusCode()));
               
               
           }
         // Sent locally, to receivers in this process only, on both success and failure.
         LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
		finishRemoval();
	}
	
   
    /**
     * When the request to remove geofences by request IDs returns, handle the result.
     *
     * @param status the status returned by Location Services
     */
	
	public void onRemoveByIdResult(Status status) {
		
		AppLogger.debug( "ioref","onRemoveGeofencesByRequestIdsResult");
		
		Intent broadcastIntent = new Intent();
		// If removing the geofences was successful
		if(status.isSuccess()){
			
			String msg = status.getStatusMessage();
			 broadcastIntent.setAction("com.example.android.geofence.ACTION_GEOFENCES_DELETED")
				     .addCategory("com.example.android.geofence.CATEGORY_LOCATION_SERVICES")
				     .putExtra("com.example.android.geofence.EXTRA_GEOFENCE_STATUS", msg);
			
		
            // On success, fences are registered again around the current location using the radius
            // from setRadius, and then the store is cleared.
            GeofenceManager.getInstance().registerFenceFromLocation( radius );
			//clear the store
            GeofenceStore.getInstance().clear();

		}else{
			//if removing the geofences failed.
			String msg = context.getString(R.string.remove_geofences_id_failure,status.getStatusCode(),
                    status.getStatusMessage());
			//log an error
			Log.e("Geofence Detection", msg);
			
			// Set the action and error message for the broadcast intent
            broadcastIntent.setAction("com.example.android.geofence.ACTION_GEOFENCES_ERROR")
                    .addCategory("com.example.android.geofence.CATEGORY_LOCATION_SERVICES")
                    .putExtra("com.example.android.geofence.EXTRA_GEOFENCE_STATUS", msg);
		
				
		}
		 LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent); 
		 finishRemoval();
	}
	
	/**
     * Called when the client finishes a removal request, successful or not.
     * Disconnects the client and cancels the pending intent of an intent removal.
     */
	private void finishRemoval(){
		inProgress = false;
		// Disconnects after every result, so the next removal connects again and reaches
		// onConnected.
		getClient().disconnect();
		// Only an intent removal sets pendingIntent. Cancelling it keeps the removed PendingIntent
		// from being reused.
		if(removeMode == GeofenceConstants.RequestMode.INTENT){
			pendingIntent.cancel();
		}
	}
	
	
	@Override
	public void onConnected(Bundle arg0) {		
		Log.d("Geofence Detection", context.getString(R.string.connected));
        performRemoval();		
	}

	@Override
	public void onConnectionSuspended(int cause) {
		inProgress = false;
		
		Log.d("Geofence Detection", context.getString(R.string.disconnected));
		// With the client dropped, getClient builds a new one on the next request.
		client = null;		
		
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		inProgress = false;		
		// If the error has a resolution and an Activity to start it from, start a Google Play
		// services activity to resolve it
		if(result.hasResolution() && context instanceof Activity){
			
			try {
				// 9000 is the request code the Activity gets back in onActivityResult.
				result.startResolutionForResult((Activity)context, 9000);
			} catch (IntentSender.SendIntentException e) {
				AppLogger.error("ioref", "exception in onConnectionFailed: " + e.getMessage());
				e.printStackTrace();
			}
		}else{
			// If no resolution is available, broadcast the error code
			Intent errorBroadcastIntent = new Intent("com.example.android.geofence.ACTION_CONNECTION_ERROR");
			errorBroadcastIntent.addCategory("com.example.android.geofence.CATEGORY_LOCATION_SERVICES")
			                    .putExtra("com.example.android.geofence.EXTRA_CONNECTION_ERROR_CODE",
			                    result.getErrorCode());
			LocalBroadcastManager.getInstance(context).sendBroadcast(errorBroadcastIntent);
		}
		
	}

}
