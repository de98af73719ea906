/*
 * Reports message receipt statistics to the server, one request at a time. Each start intent
 * becomes a JSON object holding the message id and received time. If no request is in flight the
 * object is sent alone; otherwise it waits in pendingStatistics. The success and error callbacks
 * clear the sending flag, then send the whole queue as one batch if anything waited, or stop the
 * service when nothing is left. On error the same payload is retried against the later entries of
 * the SubdomainCache list before the attempt is given up.
 */
package com.jalbero.smart.mobile.android.ioref.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.jalbero.smart.mobile.android.ioref.d.SubdomainCache;
import com.jalbero.smart.mobile.android.ioref.net.NetworkException;
import com.jalbero.smart.mobile.android.ioref.net.ServerApi;
import com.jalbero.smart.mobile.android.ioref.net.ListenerContract;
import com.jalbero.smart.mobile.android.ioref.util.AppLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateStatisticService extends Service implements ListenerContract.Callback {
	/**
	 * True while a sendStatistics request is outstanding; new statistics are queued instead of
	 * sent while it is set.
	 */
	private boolean sending = false;
	private JSONArray pendingStatistics = new JSONArray();
	/**
	 * Position in the SubdomainCache list of the server last tried for the current request; reset
	 * to 0 when a request finishes or every server has failed.
	 */
	private int failoverIndex = 0;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		AppLogger.debug("smart-mobile", "UpdateStatisticService onStartCommand");
		if (intent != null) {
			JSONObject statistic = new JSONObject();
			String messageId = intent.getStringExtra("MESSAGE_ID_KEY");
			// -1 marks an intent that carried no received time.
			long receivedTime = intent.getLongExtra("RECEIVED_TIME_KEY", -1);
			try {
				statistic.put("messageId", messageId);
				statistic.put("receivedTime", receivedTime);
				if (sending) {
					pendingStatistics.put(statistic);
				} else {
					sendSingleStatistic(statistic);
				}
			} catch (JSONException e) {
				// shouldn't ever get here
				AppLogger.error("smart-mobile","UpdateStatisticService: " + e.getMessage());
			}
		}
		// START_STICKY lets the system restart the service with a null intent, which the null
		// check above skips.
		return START_STICKY;
	}

	public void sendPendingStatistics() {
		this.sending = true;
		AppLogger.debug("smart-mobile", "UpdateStatisticService - sending update statistic for waiting messages: " + pendingStatistics.toString());
		ServerApi.getInstance().sendStatistics(pendingStatistics, this);
		// The field is replaced after the call so statistics arriving later collect in a new
		// queue.
		pendingStatistics = new JSONArray();
	}

	public void sendSingleStatistic(JSONObject statistic) {
		AppLogger.debug("smart-mobile", "UpdateStatisticService - sending update statistic for single message: " + statistic.toString());
		JSONArray statisticsArray = new JSONArray();
		statisticsArray.put(statistic);
		this.sending = true;
		ServerApi.getInstance().sendStatistics(statisticsArray, this);
	}

	@Override
	public void onSuccess(JSONObject response, Object tag,
			ListenerContract.RequestContext method, JSONObject requestPayload)
	{
		AppLogger.debug("smart-mobile", "UpdateStatistic completed");
		// Clearing the flag first lets sendPendingStatistics set it again for the batch, and the
		// failover index restarts so the batch begins with the first server.
		this.sending = false;
		if (pendingStatistics.length() > 0) {
			failoverIndex = 0;
			sendPendingStatistics();
		} else {
			stopSelf();
		}
	}

	@Override
	public void onError(NetworkException error, Object tag,
			ListenerContract.RequestContext method, JSONObject requestPayload)
	{
		SubdomainCache cache = SubdomainCache.getInstance();
		JSONArray subdomains = cache.getSubdomains();
		try {
			// Advance to the next server; e.g. with three subdomains the first failure retries
			// index 1, the second index 2, and the third gives up.
			failoverIndex++;
			if (failoverIndex < subdomains.length()) {
				AppLogger.debug("smart-mobile", "UpdateStatistic Failed - trying next server");
				// The retry resends the original request payload to the chosen subdomain.
				ServerApi.getInstance().sendStatisticsRequest(requestPayload, this, subdomains.getString(failoverIndex));
			} else {
				this.sending = false;
				failoverIndex = 0;
				if (pendingStatistics.length() > 0) {
					sendPendingStatistics();
				} else {
					stopSelf();
				}
				AppLogger.debug("smart-mobile", "UpdateStatistic Failed");
			}
		} catch (Exception e) {
			Log.d("smart-mobile", "UpdateStatistic error : "+e.getMessage());
		}
	};
}
