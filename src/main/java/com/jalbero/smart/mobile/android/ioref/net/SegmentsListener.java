/*
 * Handles the result of a segments request for a Cordova plugin call. On success it stores the
 * response as city data for the current language and returns it through callbackContext. On error
 * it retries on the next cached subdomain until the list runs out.
 */
package com.jalbero.smart.mobile.android.ioref.net;

import android.util.Log;

import com.jalbero.smart.mobile.android.ioref.SessionPreferences;
import com.jalbero.smart.mobile.android.ioref.SmartCordovaActivity;
import com.jalbero.smart.mobile.android.ioref.d.SubdomainCache;
import com.jalbero.smart.mobile.android.ioref.util.StringUtils;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;

public class SegmentsListener implements ListenerContract.Callback {

	/**
	 * Kept across retries because the listener passes itself to the next request. It is never
	 * reset, so one instance serves one request chain.
	 */
	private int retryIndex = 0;
	/**
	 * Must be set before either callback runs, since both send their result through it.
	 */
	public CallbackContext callbackContext = null;

	@Override
	public void onSuccess(JSONObject result, Object requestTag, ListenerContract.RequestContext requestContext, JSONObject params) {
		Log.d("smart-mobile", "GetSegmentsListener completed");

		if(!StringUtils.isNullOrEmpty(result.toString())){

			SessionPreferences.saveCity(SmartCordovaActivity.current.getApplicationContext(), SessionPreferences.language, result);
		}

		PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, result);
		callbackContext.sendPluginResult(pluginResult);
	}

	@Override
	public void onError(NetworkException exception, Object requestTag, ListenerContract.RequestContext requestContext, JSONObject params) {

		JSONArray subdomains = SubdomainCache.getInstance().getSubdomains();

		try {

			retryIndex++;

			// With three subdomains, errors move the request to index 1 and then 2. The third
			// error makes retryIndex 3 and sends ERROR.
			if (retryIndex < subdomains.length()) {
				ServerApi.getInstance().getSegmentsRequest(params, this, subdomains.getString(retryIndex));
			} else {
				PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR);
				callbackContext.sendPluginResult(pluginResult);
			}

		} catch (Exception ex) {
			// Failures while retrying, such as a bad subdomain entry, end the chain with ERROR.
			// The log shows the original network error's message.
			Log.d("smart-mobile", "GetSegmentsListener error : " + exception.getMessage());
			PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR);
			callbackContext.sendPluginResult(pluginResult);
		}
	}
}
