package com.jalbero.smart.mobile.android.ioref.net;

import android.util.Log;

import com.jalbero.smart.mobile.android.ioref.d.SubdomainCache;
import com.jalbero.smart.mobile.android.ioref.net.ListenerContract.RequestContext;
import com.jalbero.smart.mobile.android.ioref.net.ListenerContract.Callback;
import com.jalbero.smart.mobile.android.ioref.util.AppLogger;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handles the response and triggers the appropriate callback based on the response.
 */
public class FeedbackListener implements Callback {

    private CallbackContext callback;
    /**
     * Counts failed attempts and doubles as the index of the next subdomain to try.
     */
    private int failureCount = 0;

    public FeedbackListener(CallbackContext callback) {
        this.callback = callback;
    }

    @Override
    public void onSuccess (JSONObject response, Object state, RequestContext requestContext, JSONObject requestParams) {
        callback.success("");
    }

    @Override
    public void onError(NetworkException error, Object state, RequestContext requestContext, JSONObject requestParams) {

        AppLogger.debug("smart-mobile", "SendFeedback Error!!!");


        JSONArray subdomains = SubdomainCache.getInstance().getSubdomains();

        try{
            // Retry on the next server in the list until all were tried
            failureCount++;
                    // Example: with 3 subdomains, the first two errors retry on subdomains 1 and
                    // 2, and the third reports failure. The request JSON is resent as the body.
                    if (failureCount < subdomains.length()) {
                        ServerApi.getInstance().sendFeedbackRequest(requestParams, this, subdomains.getString(failureCount));
                    } else {
                        callback.error("");
                    }
            } catch (Exception e) {

                Log.d("smart-mobile", "SendFeedbackListener error : " + error.getMessage());
                callback.error("");
        }

   } 

}
