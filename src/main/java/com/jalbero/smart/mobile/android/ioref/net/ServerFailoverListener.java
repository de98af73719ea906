/*
 * Delivers shelter estimate responses to GetShelterEstimateTime and, on error, resends the request
 * to the next cached subdomain. It reports ERROR once every subdomain has been tried or a retry
 * cannot be started.
 */
package com.jalbero.smart.mobile.android.ioref.net;

import com.jalbero.smart.mobile.android.ioref.d.SubdomainCache;
import com.jalbero.smart.mobile.plugins.getShelterEstimateTime.GetShelterEstimateTime;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;

public class ServerFailoverListener implements ListenerContract.Callback {

        /**
         * Advanced before each retry and never reset, so an instance handles a single failover
         * chain. With two subdomains, only index 1 is retried.
         */
        private int serverIndex = 0;

        @Override
        public void onSuccess(JSONObject result, Object requestTag, ListenerContract.RequestContext requestContext, JSONObject params) {
            GetShelterEstimateTime.sendResponse(result);
        }

        @Override
        public void onError(NetworkException exception, Object requestTag, ListenerContract.RequestContext requestContext, JSONObject params) {

            JSONArray subdomains = SubdomainCache.getInstance().getSubdomains();

            try {

                serverIndex++;

                if (serverIndex < subdomains.length()) {
                    ServerApi.getInstance().sendShelterEstimateRequest(params, this, subdomains.getString(serverIndex));
                } else {
                    GetShelterEstimateTime.sendStatus(PluginResult.Status.ERROR);
                }

            } catch (Exception ex) {
                // Exceptions while reading the list or sending the retry end the chain with ERROR.
                GetShelterEstimateTime.sendStatus(PluginResult.Status.ERROR);
            }
        }
    }
