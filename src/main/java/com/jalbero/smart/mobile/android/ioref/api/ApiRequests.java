/*
 * Wraps the app's server calls. Each method builds a ServerRequest for one RequestContext with the
 * given JSON body, root URL and HTTP method, then passes it to the dispatcher. The request is
 * keyed by the enum constant's name, and the caller's callback is passed along. Results reach the
 * caller only through that callback, not as return values.
 */
package com.jalbero.smart.mobile.android.ioref.api;

import android.content.Context;

import com.jalbero.smart.mobile.android.ioref.SmartMobileApplication;
import com.jalbero.smart.mobile.android.ioref.net.HttpUtil;
import com.jalbero.smart.mobile.android.ioref.net.RequestDispatcher;
import com.jalbero.smart.mobile.android.ioref.net.ServerRequest;
import com.jalbero.smart.mobile.android.ioref.net.ListenerContract;

import org.json.JSONObject;

public class ApiRequests {

    private ListenerContract client;
    private RequestDispatcher dispatcher;

    /**
     * The dispatcher is obtained once here with this listener and the application context, and
     * every request method below reuses it.
     */
    public ApiRequests(SmartMobileApplication smartMobileApplication) {
        client = new ListenerContract(smartMobileApplication, "");
        dispatcher = RequestDispatcher.getInstance(client, smartMobileApplication.getApplicationContext());
    }

    /**
     * The ctx argument is not used; the profile JSON is sent by POST.
     */
    public void sendInfo(Context ctx, String rootUrl, JSONObject smartProfile, ListenerContract.Callback callback) {

        ServerRequest serverRequest = new ServerRequest(false, ListenerContract.RequestContext.METHOD_INFO, smartProfile, null, rootUrl, HttpUtil.HttpMethod.POST);
        dispatcher.sendRequest (ListenerContract.RequestContext.METHOD_INFO.name(),  serverRequest, callback);
    }

    public void registerLocation(Context ctx, String rootUrl, JSONObject smartProfile, ListenerContract.Callback callback) {
        ServerRequest serverRequest = new ServerRequest(false, ListenerContract.RequestContext.METHOD_REGISTERLOCATION, smartProfile, null, rootUrl, HttpUtil.HttpMethod.POST);
        dispatcher.sendRequest( ListenerContract.RequestContext.METHOD_REGISTERLOCATION.name(),  serverRequest, callback);
    }

    /**
     * This and getSegments send their location JSON with GET, while every other call here uses
     * POST.
     */
    public void getEstimateTime(Context ctx, String rootUrl, JSONObject location, ListenerContract.Callback callback) {
        ServerRequest serverRequest = new ServerRequest(false, ListenerContract.RequestContext.GET_ESTIMATE_TIME, location, null, rootUrl, HttpUtil.HttpMethod.GET);
        dispatcher.sendRequest( ListenerContract.RequestContext.GET_ESTIMATE_TIME.name(),  serverRequest, callback);
    }

    public void getSegments(Context ctx, String rootUrl, JSONObject location, ListenerContract.Callback callback) {
        ServerRequest serverRequest = new ServerRequest(false, ListenerContract.RequestContext.GET_SEGMENTS, location, null, rootUrl, HttpUtil.HttpMethod.GET);
        dispatcher.sendRequest( ListenerContract.RequestContext.GET_SEGMENTS.name(),  serverRequest, callback);
    }

    public void updateStatistics(Context ctx, String rootUrl, JSONObject params, ListenerContract.Callback callback) {

        ServerRequest serverRequest = new ServerRequest(false, ListenerContract.RequestContext.UPDATE_STATISTICS, params, null, rootUrl, HttpUtil.HttpMethod.POST);
        dispatcher.sendRequest(ListenerContract.RequestContext.UPDATE_STATISTICS.name(),  serverRequest, callback);

    }

    /**
     * Unlike the methods above, this one takes no Context; otherwise it follows the same POST
     * pattern.
     */
    public void sendFeedback(String rootUrl, JSONObject params, ListenerContract.Callback callback) {

        ServerRequest serverRequest = new ServerRequest(false, ListenerContract.RequestContext.SEND_FEEDBACK, params, null, rootUrl, HttpUtil.HttpMethod.POST);
        dispatcher.sendRequest(ListenerContract.RequestContext.SEND_FEEDBACK.name(),  serverRequest, callback);

    }
}
