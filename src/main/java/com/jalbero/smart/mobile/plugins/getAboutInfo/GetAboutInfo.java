/*
 * Answers any action with a JSON object holding the stored "ACCOUNT_KEY" (empty string when
 * absent), the Android release string and SmartMobileApplication.appVersion.
 */
package com.jalbero.smart.mobile.plugins.getAboutInfo;

import android.content.Context;
import android.os.Build;

import com.jalbero.smart.mobile.android.ioref.SmartMobileApplication;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetAboutInfo extends CordovaPlugin {

	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) {

		JSONObject result = new JSONObject();

		try {
			String accountKey = SmartMobileApplication.getInstance()
					.getSharedPreferences("SmartCordovaActivity", Context.MODE_PRIVATE)
					.getString("ACCOUNT_KEY", "");
			result.put("accountKey", accountKey);
			result.put("deviceVersion", Build.VERSION.RELEASE);
			result.put("appVersion", SmartMobileApplication.appVersion);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		// OK is sent even if a put failed, in which case the object holds only the fields added
		// before the exception; action and args are ignored.
		callbackContext.sendPluginResult(new PluginResult(
				PluginResult.Status.OK, result));
		return true;
	}
}
