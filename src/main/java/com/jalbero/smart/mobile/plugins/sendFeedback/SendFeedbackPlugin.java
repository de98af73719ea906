/*
 * Forwards a user's feedback on a message to the server, together with the GPS tracker's saved
 * location.
 */
package com.jalbero.smart.mobile.plugins.sendFeedback;

import com.jalbero.smart.mobile.android.ioref.geoLocation.GpsTracker;
import com.jalbero.smart.mobile.android.ioref.net.FeedbackListener;
import com.jalbero.smart.mobile.android.ioref.net.ServerApi;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class SendFeedbackPlugin extends CordovaPlugin {

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
		PluginResult pr;
		
		if (action.equals("sendFeedback")) {
			
			try {
				// Arguments come as two objects, e.g. [{"messageId":"m7"},{"feedback":1}]; the id
				// is read from index 0 and the number from index 1.
				String messageID = args.getJSONObject(0).getString("messageId");
				int feedback = args.getJSONObject(1).getInt("feedback");
				// The callback goes to FeedbackListener, so nothing is sent from here on success.
				ServerApi.getInstance().sendFeedback(messageID, feedback, GpsTracker.getInstance().getSavedLocation(), new FeedbackListener(callbackContext));
				
			} catch (JSONException e) {
				e.printStackTrace();
				// A missing key or wrong type ends here with JSON_EXCEPTION and a false return.
				pr = new PluginResult(PluginResult.Status.JSON_EXCEPTION, "Failed to parse json");
				callbackContext.sendPluginResult(pr);
				return false;
			}
		} else {
			pr = new PluginResult(PluginResult.Status.INVALID_ACTION, "action not found");
			callbackContext.sendPluginResult(pr);
			return false;
		}
		return true;
	}
}
