/*
 * Answers "getSegments" with the cached city JSON for the current language when it is loaded,
 * otherwise hands the callback to ServerApi to fetch segments; other actions get INVALID_ACTION.
 */
package com.jalbero.smart.mobile.plugins.getSegments;

import android.content.Context;

import com.jalbero.smart.mobile.android.ioref.SessionPreferences;
import com.jalbero.smart.mobile.android.ioref.net.ServerApi;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;

public class GetSegments extends CordovaPlugin {

	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) {
		Context context = cordova.getActivity().getApplicationContext();

		if (action.equals("getSegments")) {
			// The cache lookup is keyed by SessionPreferences.language, so after a language change
			// a city loaded under the old language is not reused.
			if(SessionPreferences.isCityLoaded(context,SessionPreferences.language)){
				JSONObject city = SessionPreferences.getCity(context, SessionPreferences.language);
				callbackContext.sendPluginResult(new PluginResult(
						PluginResult.Status.OK, city));
			}else{
				// No result is sent here; the callback context is passed to ServerApi.getSegments.
				ServerApi.getInstance().getSegments(callbackContext);
			}		

		} else {
			callbackContext.sendPluginResult(new PluginResult(
					PluginResult.Status.INVALID_ACTION, "action not found"));
		}
		return true;
	}
}
