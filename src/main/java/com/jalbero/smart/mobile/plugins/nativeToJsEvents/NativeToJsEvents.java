/*
 * Keeps one long-lived JavaScript callback so native code can push events to the web layer.
 * Calling execute with any action stores its callback in a static field and at once sends
 * NATIVE_EVENT_ON_REGISTER; sendEvent then posts {eventType, args} objects to it.
 */
package com.jalbero.smart.mobile.plugins.nativeToJsEvents;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NativeToJsEvents extends CordovaPlugin {
	private static CallbackContext callbackContext = null;

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
		// A later execute replaces the stored callback, so events reach only the most recent
		// caller; before the first call, sendEvent drops events.
		NativeToJsEvents.callbackContext = callbackContext;
		sendEvent("NATIVE_EVENT_ON_REGISTER", new JSONArray());
		return true;
	}

    public static void sendEvent(String eventType, JSONArray args) {
        if (callbackContext != null) {
			JSONObject event = new JSONObject();
			try {
				event.put("eventType", eventType);
				event.put("args", args);
	            PluginResult result = new PluginResult(PluginResult.Status.OK, event);
	            result.setKeepCallback(true);    // keep for later use
	            callbackContext.sendPluginResult(result);
			} catch (JSONException ex) {
				ex.printStackTrace();
	            PluginResult result = new PluginResult(PluginResult.Status.ERROR, ex.getMessage());
	            result.setKeepCallback(true);
	            callbackContext.sendPluginResult(result);
			}
        }
    }
}
