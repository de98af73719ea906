/*
 * Handles the outcome of device-info and location registration calls. On success it parses the
 * server config through SubdomainCache and stores the returned server URL ring. It makes the first
 * URL active, writes the account key and the caller's string extras to the "SmartCordovaActivity"
 * preferences, and, when asked, refreshes geofences with the server's fence radius. On error it
 * walks the subdomain list in reExecuteInfoCall, resending the same body with this same listener
 * so its server index carries across attempts. Once the list is used up, it reports an error to
 * the optional Cordova callback and may register the default geofence.
 */
package com.jalbero.smart.mobile.android.ioref.net;

import android.content.Context;
import android.content.SharedPreferences;

import com.jalbero.smart.mobile.android.ioref.R;
import com.jalbero.smart.mobile.android.ioref.SessionPreferences;
import com.jalbero.smart.mobile.android.ioref.SmartMobileApplication;
import com.jalbero.smart.mobile.android.ioref.d.SubdomainCache;
import com.jalbero.smart.mobile.android.ioref.geoFencing.GeofenceManager;
import com.jalbero.smart.mobile.android.ioref.geoFencing.GeofenceRemover;
import com.jalbero.smart.mobile.android.ioref.geoFencing.GeofenceStore;
import com.jalbero.smart.mobile.android.ioref.model.MessageItem;
import com.jalbero.smart.mobile.android.ioref.net.ListenerContract.RequestContext;
import com.jalbero.smart.mobile.android.ioref.net.ListenerContract.Callback;
import com.jalbero.smart.mobile.android.ioref.util.AppLogger;
import com.jalbero.smart.mobile.android.ioref.util.StringUtils;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the response and triggers the appropriate callback based on the response.
 */
public class InfoCallListener implements Callback {

	/**
	 * Optional Cordova callback; it is null when the two-argument constructor is used, and every
	 * send below checks for null first.
	 */
	private CallbackContext callback;
	/**
	 * Caller-supplied pairs; on success only String values are copied into preferences, and an
	 * "appLanguage" entry also sets SessionPreferences.language.
	 */
	private JSONObject extras;

	Context context;

	/**
	 * When true, a success refreshes the geofences and a final failure registers the default
	 * fence.
	 */
	private boolean updateGeofence;
	/**
	 * Index of the server being tried in the SubdomainCache list. Retries pass this same object as
	 * their listener, so the count carries from one failed attempt to the next; a success sets it
	 * back to 0.
	 */
	private int serverIndex = 0;
    private MessageItem serverInfo;

	public InfoCallListener(Context context, boolean updateGeofence) {
		this.context = context;
		this.updateGeofence = updateGeofence;
	}

	public InfoCallListener(Context context, boolean updateGeofence, CallbackContext callback, JSONObject extras) {
		this.context = context;
		this.callback = callback;
		this.extras = extras;
		this.updateGeofence = updateGeofence;
	}

	@Override
	public void onSuccess (JSONObject response, Object state, RequestContext requestContext, JSONObject requestParams) {

		try {
			// OK is sent before the response is parsed, so a JSONException further down is only
			// logged and does not change the result the caller already received.
			if (this.callback != null){
				callback.sendPluginResult(new PluginResult(PluginResult.Status.OK));
				}

			AppLogger.debug("ioref", "on server response - server was update");
            // The server URLs are in ring order. The first becomes the active server, and
            // the retry index restarts at 0.
            serverInfo = SubdomainCache.getInstance().parseConfig(response);
            ArrayList<String> serverUrls = serverInfo.getServerUrls();
            SessionPreferences.setServerUrls(context, serverUrls);
			serverIndex = 0;
			AppLogger.debug("ioref", "on device info complete , serversUrls : "+SubdomainCache.getInstance().getSubdomains().toString());
			if (serverUrls.size()>0){
                String currentServer = serverUrls.get(0);
                // The shared active URL is overwritten only when it differs, so the log line marks
                // actual switches.
                if (!currentServer.equals(SmartMobileApplication.activeServerUrl)){
                    AppLogger.debug("ioref", "using the first server in the ring:" + currentServer);
                    SmartMobileApplication.activeServerUrl = currentServer;
                }
			}
			SharedPreferences prefs = SmartMobileApplication.getInstance().getSharedPreferences("SmartCordovaActivity", Context.MODE_PRIVATE);

			SharedPreferences.Editor editor = prefs.edit();

			// The account key from the parsed config goes out in the same commit as the extras.
			editor.putString("ACCOUNT_KEY", serverInfo.getAccountKey());
			if (extras != null){
			Iterator<?> keys = extras.keys();
			while( keys.hasNext() ){
				String key = (String)keys.next();
			if ( extras.get(key) instanceof String ){
				String str = (String)extras.get(key);
					editor.putString(key, str);
					if ("appLanguage".equals(key)){
						SessionPreferences.language = str;
					}
				}
			}
			}
			editor.commit();

			// Skipped while GeofenceManager is already registering. The server's fence radius is
			// saved as LastRequestedFenceRadius.
			if ( updateGeofence && !GeofenceManager.getInstance().registering ) {
				float fenceRadius = serverInfo.getFenceRadius();
				editor.putFloat("LastRequestedFenceRadius", fenceRadius);
				editor.commit();
					// If fences are already stored, they are removed first and the new radius is
					// handed to GeofenceRemover; if none are stored, registration starts directly
					// from the current location.
					if (GeofenceStore.getInstance().size() > 0) {
						AppLogger.debug("ioref", "server was updated , remove the current geofences before addings the new points");

						GeofenceRemover.getInstance().setRadius(fenceRadius);
						try {
							GeofenceRemover.getInstance().removeById(GeofenceStore.getInstance().getFenceIds());
						} catch (UnsupportedOperationException e) {
							// previous removal hasn't finished; it registers the fences with this radius
						}

					} else {
						AppLogger.debug("ioref", "server was updated , first time geoFence registration ");
						GeofenceManager.getInstance().registerFenceFromLocation(fenceRadius);
					}
				}

		} catch (JSONException e) {
			// A JSON failure stops the update at that step; anything already committed stays
			// written.
			AppLogger.error("Geofence Detection", e.getMessage());
		}
	}

	@Override
	public void onError(NetworkException error, Object state, RequestContext requestContext, JSONObject requestParams) {

		AppLogger.debug("ioref" , "on server response - server srror");
		final String message = error.getMessage();
		// Falls back to the localized generic error string when the exception carries no message.
		AppLogger.error("Geofence Detection", "Method Info Failed = " + (StringUtils.isNullOrEmpty(message) ? context.getResources().getString(R.string.error) : message));

		// Retries with the fields kept from construction, so the first request's callback and
		// extras follow every retry.
		reExecuteInfoCall(updateGeofence, callback, requestParams, extras);

	}

	/**
	 * Re-sends the last request to the next server in the ring. When the last server is reached,
	 * reports the failure and, if requested, registers the default geofence.
	 */
	public void reExecuteInfoCall( boolean updateGeofence , CallbackContext callbackContext, JSONObject requestParams, JSONObject extras) {

		
		
		JSONArray serversUrls = SubdomainCache.getInstance().getSubdomains();
		AppLogger.debug("ioref", "reExecuteInfoCall , serversUrls : "+serversUrls.toString());
		// With one server or none there is nothing to fail over to, so the code goes straight to
		// the failure branch below.
		if (serversUrls.length() > 1){
		
		try{
		AppLogger.debug("ioref", "Service listener - currentServerIndex : "+this.serverIndex);
		
		// Example with 3 servers: the first error moves the index from 0 to 1 and resends to
		// server 1, and the second moves it to 2 and resends to server 2. On the third error 2+1
		// >= 3 holds, so the failure branch runs.
		if ((this.serverIndex + 1) >= serversUrls.length() || serversUrls.get(this.serverIndex +
				1).equals("null")  )	{
			
			JSONObject pendingJson = new JSONObject();
			
		try {
			// Resets the index so the next cycle begins at the first server, which is also made
			// active again.
			this.serverIndex = 0 ;
			SmartMobileApplication.activeServerUrl = serversUrls.get(0).toString();
			pendingJson.put("recallMethod","");
			pendingJson.put("messageType", "noNetwork");
			if (extras != null){
			Iterator<?> keys = extras.keys();
				while( keys.hasNext() ){
					String key = (String)keys.next();
					if ( extras.get(key) instanceof String ){
						if ("appLanguage".equals(key)){
							if (!SessionPreferences.token.isEmpty()) {
								SessionPreferences.language = SessionPreferences.token;
							}
						}
					}
				}
			}

		} catch (Exception e) {
			AppLogger.error("ioref", "reExecuteLastCall - " + e.getMessage());
		}
		
		if (callbackContext != null){
			callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
			}
		
		AppLogger.debug("ioref", "Service listener - Failed to update server!!!");

		if (updateGeofence) {
			ServerApi.getInstance().registerDefaultGeoFence();
		}
		} else {
			// The index is advanced before it is read, so it always names the server the resend is
			// going to.
			serverIndex++;
    				String currentServer = serversUrls.get(this.serverIndex).toString();
					SmartMobileApplication.activeServerUrl = currentServer;
    				// requestParams is resent as the body. A DEVICE_LOCATION key selects the location
    				// endpoint; anything else goes to the device info endpoint.
    				if (!requestParams.has("DEVICE_LOCATION")) {
                        // Passing this as the listener lets the next onError or onSuccess see the
                        // updated serverIndex.
                        SmartMobileApplication.getInstance().getServiceHelper().sendInfo(context, currentServer, requestParams, this);
                    } else {
                        SmartMobileApplication.getInstance().getServiceHelper().registerLocation(context, currentServer, requestParams, this);

                    }
		}	
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		
		
		
		} 
		
		else {
			// Gives the same failure report as the exhausted-ring case, but leaves serverIndex and
			// the active server URL untouched.
			JSONObject pendingJson = new JSONObject();
			
			try {
				pendingJson.put("recallMethod","");
				pendingJson.put("messageType", "noNetwork");
				if (extras != null){
				Iterator<?> keys = extras.keys();
				while( keys.hasNext() ){
					String key = (String)keys.next();
						if ( extras.get(key) instanceof String ){
							if ("appLanguage".equals(key) && !SessionPreferences.token.isEmpty()){
								SessionPreferences.language = SessionPreferences.token;
							}
						}
					}
				}

			} catch (JSONException e) {
				AppLogger.error("ioref" , "reExecuteLastCall - " + e.getMessage());
			}

				if (callbackContext != null) {
					callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
				}
			
			AppLogger.debug("ioref", "Service listener - Failed to update server!!!");

			if (updateGeofence) {
				ServerApi.getInstance().registerDefaultGeoFence();
			}
		}
	}
}
