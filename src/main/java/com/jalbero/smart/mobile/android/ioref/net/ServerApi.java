/*
 * Builds the JSON bodies for device registration, location registration, statistics, feedback,
 * shelter estimate and segment lookups, and hands each one to the application's service helper
 * together with a listener. Most calls check NetworkStatus first and go to
 * SmartMobileApplication.activeServerUrl, while feedback goes to serverUrl. Shared state is the
 * lazily created singleton, a device GUID loaded once in the constructor, and a one-element array
 * holding the hash code of the server instance name, which every body carries. Location
 * registration is throttled by a timestamp kept in the "SmartCordovaActivity" preferences.
 */
package com.jalbero.smart.mobile.android.ioref.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.jalbero.smart.mobile.android.ioref.Constants;
import com.jalbero.smart.mobile.android.ioref.SessionPreferences;
import com.jalbero.smart.mobile.android.ioref.SmartMobileApplication;
import com.jalbero.smart.mobile.android.ioref.geoFencing.GeofenceManager;
import com.jalbero.smart.mobile.android.ioref.net.ListenerContract.Callback;
import com.jalbero.smart.mobile.android.ioref.util.AppLogger;
import com.jalbero.smart.mobile.plugins.getShelterEstimateTime.GetShelterEstimateTime;

import java.util.Date;
import java.util.UUID;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton class wrapping the network calls to the server. 
 * Checks network availability and invokes a network call to the server.
 */
public class ServerApi {
	static ServerApi instance;

	protected SmartMobileApplication app;
	Context context;
	private String deviceGuid;

    /**
     * Holds one element, the hashCode of serverInstanceName. Device, location and statistics
     * bodies send the whole array, while shelter and segment bodies send only element 0.
     */
    private JSONArray instanceArray = new JSONArray();


	public static ServerApi getInstance() {
		// The constructor reads SmartMobileApplication.getInstance(), so the first call needs the
		// application instance to exist already.
		if (instance == null) {
			instance = new ServerApi();
		}
		return instance;
	}

	private ServerApi() {
        this.app = SmartMobileApplication.getInstance();
        this.context = this.app.getApplicationContext();
        instanceArray.put(SmartMobileApplication.serverInstanceName.hashCode());
		// Must run after context is set, because loadDeviceGuid reads preferences and the content
		// resolver through it.
		deviceGuid = loadDeviceGuid();
	}

	/**
	 * 	Registers this device for notifications based on the given token id
	 * @param segment The user segment.
	 * @param tokenId Push registration id.
	 * @return True if the network was available and the request was sent.
	 */

		public boolean registerDevice(JSONArray segment, String tokenId, Boolean setSegment, JSONObject smsIvrEmailStateJson, boolean updateGeoFence, CallbackContext callbackContext, JSONObject extras) {
		// True only means the network looked available and the request was handed to the service
		// helper, not that the server accepted it.
		boolean bSuccess = false;

		if (NetworkStatus.getInstance().isNetworkAvailable()) {

			JSONObject sendJsonObject = new JSONObject();

			JSONObject sendDeviceInfoObject = new JSONObject();
			try {
				sendDeviceInfoObject.put("tokenId", tokenId);

				sendDeviceInfoObject.put("deviceGUID", this.deviceGuid);
				sendDeviceInfoObject.put("deviceModel", Build.MODEL);
				sendDeviceInfoObject.put("deviceName", "");
				sendDeviceInfoObject.put("deviceType", "ANDROID");
				sendDeviceInfoObject.put("deviceVendor", Build.MANUFACTURER);
				sendDeviceInfoObject.put("osVersion", Build.VERSION.RELEASE);
				sendDeviceInfoObject.put("status", "ACTIVE");
				sendDeviceInfoObject.put("clientType", "ANDROID");
				sendDeviceInfoObject.put("firstInfo", "true");
				sendDeviceInfoObject.put("instance" , this.instanceArray);

				// accountKey is added only when the user is logged in with a user name that is
				// neither empty nor the text "null"; the statistics and feedback bodies use the
				// device GUID instead in that case.
				if (SessionPreferences.isLoggedIn(context)&& !SessionPreferences.getCredentials(context).getUserName().isEmpty() && !SessionPreferences.getCredentials(context).getUserName().equals("null")){
					sendDeviceInfoObject.put("accountKey", SessionPreferences.getCredentials(context).getUserName());
				}

				JSONArray segments = new JSONArray();
				if (segment != null && segment.length() > 0)
				{
					// Each element may be an object with an int "segment" field or a bare number.
					// getJSONObject throws JSONException on a number, and the catch then reads it
					// with getInt. Example: [{"segment":7}, 12, {}] gives [7, 12], because the
					// empty object is skipped.
					for (int i = 0; i < segment.length(); i++)
					{

						try
						{

							JSONObject obj = segment.getJSONObject(i);
							if (obj.length() > 0)
							{
								try
								{

									segments.put(obj.getInt("segment"));

								} catch (Exception e)
								{
									e.printStackTrace();
								}
							}
						} catch (JSONException e)
						{
							segments.put(segment.getInt(i));
						}
					}
					// The list is also stored in extras as a string, so when a callback is given,
					// InfoCallListener saves it to preferences on success.
					extras.put("segments", segments.toString());
					AppLogger.debug("ioref", "Send segments: " + segments.toString());
				} else {
					segments = null;
				}

				// With no segments the value is null, and org.json's put with null removes the
				// key, so the body then carries no segment field.
				if (setSegment) {
					sendDeviceInfoObject.put("segment", segments);
				}

				if (smsIvrEmailStateJson != null)
				{
					sendDeviceInfoObject.put("isSendSms", smsIvrEmailStateJson.getBoolean("isSendSms"));
					if (!smsIvrEmailStateJson.isNull("mobile"))
					sendDeviceInfoObject.put("mobile", smsIvrEmailStateJson.getString("mobile"));
					sendDeviceInfoObject.put("isSendIvr", smsIvrEmailStateJson.getBoolean("isSendIvr"));
					if (!smsIvrEmailStateJson.isNull("phone"))
					sendDeviceInfoObject.put("phone", smsIvrEmailStateJson.getString("phone"));
					sendDeviceInfoObject.put("isSendEmail", smsIvrEmailStateJson.getBoolean("isSendEmail"));
					sendDeviceInfoObject.put("panicEnabled", smsIvrEmailStateJson.getBoolean("panicEnabled"));
				}

				sendDeviceInfoObject.put("version", app.getAppVersion());

				JSONArray notificationTypesObj = new JSONArray();
				notificationTypesObj.put(1);
				notificationTypesObj.put(2);
				notificationTypesObj.put(3);
				notificationTypesObj.put(4);
				notificationTypesObj.put(5);

				sendDeviceInfoObject.put("type", notificationTypesObj);

				sendDeviceInfoObject.put("language", SessionPreferences.language);
				sendJsonObject.put("DEVICE_INFO", sendDeviceInfoObject);

			} catch (JSONException e) {
				e.printStackTrace();
			}

			// With a callback the listener also receives extras to save; without one it only
			// updates servers and geofences.
			InfoCallListener listener = null;
			if (callbackContext != null){
			 listener = new InfoCallListener(context, updateGeoFence, callbackContext, extras);
			} else {
			listener = new InfoCallListener(context, updateGeoFence);
			}
			app.getServiceHelper().sendInfo(context, SmartMobileApplication.activeServerUrl, sendJsonObject, listener);

			bSuccess = true;
		}

		return bSuccess;
	}

	/**
	 * Sends a message view statistics to the server.
	 * @param listener Callback to invoke once the call completes.
	 */
	public void  sendStatistics(JSONArray messageStatsInfoArray, Callback listener) {
		// When the network is down nothing is sent, and the listener is never called.
		if (NetworkStatus.getInstance().isNetworkAvailable()) {

			JSONObject sendJsonObject = new JSONObject();
			JSONObject sendMessageStatisticsObject = new JSONObject();

			try {
				sendMessageStatisticsObject.put("deviceGUID", this.deviceGuid);

				if (SessionPreferences.isLoggedIn(context)&& !SessionPreferences.getCredentials(context).getUserName().isEmpty()&& !SessionPreferences.getCredentials(context).getUserName().equals("null")){
					sendMessageStatisticsObject.put("accountKey", SessionPreferences.getCredentials(context).getUserName());
				}else {
					sendMessageStatisticsObject.put("accountKey", this.deviceGuid);
				}

				sendMessageStatisticsObject.put("version", app.getAppVersion());
				sendMessageStatisticsObject.put("clientType", "ANDROID");

				sendMessageStatisticsObject.put("messageStatsInfo", messageStatsInfoArray);
                sendMessageStatisticsObject.put("instance" , this.instanceArray);
				sendJsonObject.put("STATS_REQUEST", sendMessageStatisticsObject);

			} catch (JSONException e) {
                AppLogger.error("ioref", "updateStatistic: " +  e.getMessage());
			}

			sendStatisticsRequest(sendJsonObject, listener, SmartMobileApplication.activeServerUrl);

		}
	}


    /**
     * Takes the server URL as an argument, so an already built body can be sent to any server in
     * the list.
     */
    public void sendStatisticsRequest (JSONObject sendJsonObject, Callback listener, String activeServerUrl) {
        app.getServiceHelper().updateStatistics(context, activeServerUrl, sendJsonObject, listener);
    }
    /**
     * Requests the estimated shelter time for the given coordinates.
     */
    public void getShelterEstimateTime( String longitude ,  String latitude) {
        // When offline, the plugin gets an ERROR status at once instead of a request.
        if (!NetworkStatus.getInstance().isNetworkAvailable()) {
            GetShelterEstimateTime.sendStatus(PluginResult.Status.ERROR);
        } else {

            JSONObject sendJsonObject = new JSONObject();
            try {
                sendJsonObject.put("instance", this.instanceArray.get(0));
                sendJsonObject.put("long", longitude);
                sendJsonObject.put("lat", latitude);
                sendJsonObject.put("locale", SessionPreferences.language);
            } catch (JSONException e) {
                AppLogger.error("ioref", "getShelterEstimateTime: " + e.getMessage());
            }
            // Each request gets a new ServerFailoverListener to handle its outcome.
            sendShelterEstimateRequest(sendJsonObject, new ServerFailoverListener(), SmartMobileApplication.activeServerUrl);
        }
    }

    public void sendShelterEstimateRequest (JSONObject sendJsonObject, ServerFailoverListener listener, String activeServerUrl) {
        app.getServiceHelper().getEstimateTime(context, activeServerUrl, sendJsonObject, listener);
    }

     public void getSegments(final CallbackContext callbackContext) {
        if (!NetworkStatus.getInstance().isNetworkAvailable()) {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
        } else {

            JSONObject sendJsonObject = new JSONObject();
            try {
                sendJsonObject.put("instance", this.instanceArray.get(0));
                sendJsonObject.put("locale", SessionPreferences.language);
                // The callback context is set before the request goes out, so the response can
                // reach the plugin.
                SegmentsListener listener = new SegmentsListener();
                listener.callbackContext = callbackContext;
            getSegmentsRequest(sendJsonObject, listener, SmartMobileApplication.activeServerUrl);
            } catch (JSONException e) {
            AppLogger.error("ioref", "getSegments: " + e.getMessage());
            }
            
        }
    }
    public void getSegmentsRequest (JSONObject sendJsonObject, SegmentsListener listener, String activeServerUrl) {
        app.getServiceHelper().getSegments(context, activeServerUrl, sendJsonObject, listener);
    }

  
	/**
	 * Sends a feedback to the server.
	 * @param listener Callback to invoke once the call completes.
	 */
	public boolean sendFeedback(String messageId, int feedback, Location loc, FeedbackListener listener) {
		boolean bSuccess = false;

		if (NetworkStatus.getInstance().isNetworkAvailable()) {

			JSONObject sendJsonObject = new JSONObject();
			JSONObject sendMessageFeedbackObject = new JSONObject();
			try {
				if (SessionPreferences.isLoggedIn(context) && !SessionPreferences.getCredentials(context).getUserName().isEmpty()&& !SessionPreferences.getCredentials(context).getUserName().equals("null")){
					sendMessageFeedbackObject.put("accountKey", SessionPreferences.getCredentials(context).getUserName());
				}else {
					sendMessageFeedbackObject.put("accountKey", this.deviceGuid);
				}

				sendMessageFeedbackObject.put("messageId", messageId);
				sendMessageFeedbackObject.put("targetMessageFeedbackType", feedback);
				if (loc != null) {
				sendMessageFeedbackObject.put("latitude", loc.getLatitude());
				sendMessageFeedbackObject.put("longitude", loc.getLongitude());
				}

				sendJsonObject.put("MSG_FEEDBACK", sendMessageFeedbackObject);

			} catch (JSONException e) {
				AppLogger.error("ioref", "sendFeedback: " + e.getMessage());
			}

			// Feedback is addressed to SmartMobileApplication.serverUrl rather than the active
			// URL; FeedbackListener then retries across the SubdomainCache list.
			sendFeedbackRequest(sendJsonObject, listener, SmartMobileApplication.serverUrl);
			bSuccess = true;
		}
		return bSuccess;
	}

    public void sendFeedbackRequest (JSONObject sendJsonObject, FeedbackListener listener, String serverUrl) {
        app.getServiceHelper().sendFeedback(serverUrl, sendJsonObject, listener);
    }

	/**
	 * Registers the device location with the server, unless a recent enough location was already registered.
	 */

	public void registerLocation(String  longitude ,String latitude, final String provider , boolean updateGeoFence) {
		
		// Checks the throttle before building anything; a skipped update sends no request.
		if (shouldUpdateLocation(provider)){
			
					JSONObject sendJsonObject = new JSONObject();
					JSONObject sendDeviceLocationObject = new JSONObject();
					try {
						sendDeviceLocationObject.put("instance" , this.instanceArray);
						sendDeviceLocationObject.put("deviceGUID", this.deviceGuid);
						sendDeviceLocationObject.put("latitude", latitude);
						sendDeviceLocationObject.put("longitude", longitude);
						sendJsonObject.put("DEVICE_LOCATION", sendDeviceLocationObject);

						if (SessionPreferences.isLoggedIn(context)&& !SessionPreferences.getCredentials(context).getUserName().isEmpty()&& !SessionPreferences.getCredentials(context).getUserName().equals("null")){
							sendDeviceLocationObject.put("accountKey", SessionPreferences.getCredentials(context).getUserName());
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}

					// The location is saved before the request is sent, so a call within ten
					// seconds is throttled even if this request fails.
					saveLastLocation(longitude, latitude, provider );
					AppLogger.debug("ioref", "REGISTER_LOCATION ----> " + latitude + "," +longitude );
                // This listener has no Cordova callback. On failure it walks the server list and
                // resends this DEVICE_LOCATION body to the location endpoint.
                InfoCallListener listener = new InfoCallListener(context, updateGeoFence);
					app.getServiceHelper().registerLocation(context, SmartMobileApplication.activeServerUrl, sendJsonObject, listener);
				}
		    	else {
					AppLogger.debug("ioref", "last register location is up to date");
					if (updateGeoFence) {
						// Even when the request is skipped, fences are refreshed using the radius
						// GeofenceManager has saved.
						GeofenceManager.getInstance().registerFenceFromLocation(GeofenceManager.getInstance().getSavedRadius());
					}
			}

	}
	
	private void saveLastLocation( String longitude ,String latitude, String provider ) {
		//store in SharedPrefferences
		SharedPreferences settings =
		         SmartMobileApplication.getInstance().getApplicationContext().getSharedPreferences("SmartCordovaActivity", Context.MODE_PRIVATE);
		// commit writes synchronously, so a shouldUpdateLocation call right after this sees the new
		// timestamp.
		SharedPreferences.Editor editor = settings.edit();
		
		// Stored in milliseconds since the epoch, the same unit shouldUpdateLocation compares
		// against.
		editor.putLong("lastRegisterLocationDate", new Date().getTime());
		editor.putString("lastRegisterLongitude", longitude);
		editor.putString("lastRegisterLatitude", latitude);
		editor.putString("lastRegisterProvider", provider );
		
		editor.commit();
	}
	
	// Returns false when the last registered location is less than 10 seconds old and came from gps, or the new one is from network.
	private boolean shouldUpdateLocation (String provider){
		boolean updateLocation = true; 
		
				SharedPreferences settings =
					         SmartMobileApplication.getInstance().getApplicationContext().getSharedPreferences("SmartCordovaActivity", Context.MODE_PRIVATE);
					
					// -1 means no location was ever registered, which always allows an update.
					Long lastRegisterLocationTime = settings.getLong("lastRegisterLocationDate", -1);
					String lastRegisterProvider = settings.getString("lastRegisterProvider", "network");
				
				if ( lastRegisterLocationTime != -1 )
				{
					try{
							
									Date now = new Date();
									
									Date lastRegisterDate = new Date(lastRegisterLocationTime);
									AppLogger.debug("ioref", "last register location: " + lastRegisterDate.toString() );
									long diff = now.getTime() - lastRegisterLocationTime;
									
									// Example: last registered 4 s ago from gps, new fix from gps,
									// 4000 < 10000 with last provider gps, so the update is
									// skipped. Last registered 4 s ago from network, new fix from
									// gps: neither provider test holds, so it updates. After 12 s
									// it always updates.
									if ( diff < 10000 &&  (  lastRegisterProvider.equals("gps") || provider.equals("network") ) ){
										updateLocation = false;
									}
							 
					}catch (Exception e) {
							AppLogger.error("ioref" , "exception on InvokeServerMethods: " + e.getMessage());
							e.printStackTrace();
					}
					
				}
	
		return updateLocation;
	}

	private String loadDeviceGuid()
	{

		String uniqueID = SessionPreferences.getDeviceUuid(context);
		// An empty stored value means no GUID was saved yet, so one is derived and saved once.
		if (uniqueID.isEmpty()) {
			String stringId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			stringId = stringId + SmartMobileApplication.serverInstanceName;
			// nameUUIDFromBytes gives a name-based UUID, so the same ANDROID_ID and instance name
			// always map to the same GUID.
			UUID uuid = UUID.nameUUIDFromBytes(stringId.getBytes());
			SessionPreferences.setDeviceUuid(context, uuid.toString());
			uniqueID = uuid.toString();

		}
		Log.i("iOref uuid:", uniqueID);
		return uniqueID;

	}

	public void registerDefaultGeoFence(){
		AppLogger.debug("ioref", "registerDefaultGeoFence");
		// Uses Constants.LARGE_DISTANCE as the radius; InfoCallListener calls this after every
		// server has failed.
		GeofenceManager.getInstance().registerFenceFromLocation(Constants.LARGE_DISTANCE.floatValue());
	}
}
