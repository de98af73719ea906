package com.jalbero.smart.mobile.android.ioref.api;

import android.content.Context;

import com.jalbero.smart.mobile.android.ioref.SmartMobileApplication;
import com.jalbero.smart.mobile.android.ioref.net.HttpUtil;
import com.jalbero.smart.mobile.android.ioref.net.RequestDispatcher;
import com.jalbero.smart.mobile.android.ioref.net.ServerRequest;
import com.jalbero.smart.mobile.android.ioref.net.WebServiceClient;

import org.json.JSONObject;

/**
 * Each method wraps one service method in a ServerRequest and passes it to the dispatcher, keyed
 * by that method's enum name. All requests use the same argument order: flag false, method,
 * payload, null, root URL and HTTP verb.
 */
public class ApiRequests {

    private WebServiceClient client;
    private RequestDispatcher dispatcher;

    /**
     * RequestDispatcher.getInstance is given the client built here together with the application
     * context.
     */
    public ApiRequests(SmartMobileApplication smartMobileApplication) {
        client = new WebServiceClient(smartMobileApplication, "");
        dispatcher = RequestDispatcher.getInstance(client, smartMobileApplication.getApplicationContext());
    }

    public void sendInfo(Context ctx, String rootUrl, JSONObject smartProfile, WebServiceClient.Callback callback) {

        ServerRequest serverRequest = new ServerRequest(false, WebServiceClient.ServiceMethod.METHOD_INFO, smartProfile, null, rootUrl, HttpUtil.HttpMethod.POST);
        dispatcher.sendRequest (WebServiceClient.ServiceMethod.METHOD_INFO.name(),  serverRequest, callback);
    }

    public void registerLocation(Context ctx, String rootUrl, JSONObject smartProfile, WebServiceClient.Callback callback) {
        ServerRequest serverRequest = new ServerRequest(false, WebServiceClient.ServiceMethod.METHOD_REGISTERLOCATION, smartProfile, null, rootUrl, HttpUtil.HttpMethod.POST);
        dispatcher.sendRequest( WebServiceClient.ServiceMethod.METHOD_REGISTERLOCATION.name(),  serverRequest, callback);
    }

    public void getEstimateTime(Context ctx, String rootUrl, JSONObject location, WebServiceClient.Callback callback) {
        // getEstimateTime and getSegments send with GET. Every other request here uses POST.
        ServerRequest serverRequest = new ServerRequest(false, WebServiceClient.ServiceMethod.GET_ESTIMATE_TIME, location, null, rootUrl, HttpUtil.HttpMethod.GET);
        dispatcher.sendRequest( WebServiceClient.ServiceMethod.GET_ESTIMATE_TIME.name(),  serverRequest, callback);
    }

    public void getSegments(Context ctx, String rootUrl, JSONObject location, WebServiceClient.Callback callback) {
        ServerRequest serverRequest = new ServerRequest(false, WebServiceClient.ServiceMethod.GET_SEGMENTS, location, null, rootUrl, HttpUtil.HttpMethod.GET);
        dispatcher.sendRequest( WebServiceClient.ServiceMethod.GET_SEGMENTS.name(),  serverRequest, callback);
    }

    public void updateStatistics(Context ctx, String rootUrl, JSONObject params, WebServiceClient.Callback callback) {

        ServerRequest serverRequest = new ServerRequest(false, WebServiceClient.ServiceMethod.UPDATE_STATISTICS, params, null, rootUrl, HttpUtil.HttpMethod.POST);
        dispatcher.sendRequest(WebServiceClient.ServiceMethod.UPDATE_STATISTICS.name(),  serverRequest, callback);

    }

    /**
     * Unlike the other methods, this one takes no Context.
     */
    public void sendFeedback(String rootUrl, JSONObject params, WebServiceClient.Callback callback) {

        ServerRequest serverRequest = new ServerRequest(false, WebServiceClient.ServiceMethod.SEND_FEEDBACK, params, null, rootUrl, HttpUtil.HttpMethod.POST);
        dispatcher.sendRequest(WebServiceClient.ServiceMethod.SEND_FEEDBACK.name(),  serverRequest, callback);

    }
}
