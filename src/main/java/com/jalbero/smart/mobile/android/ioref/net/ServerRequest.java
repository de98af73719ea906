/*
 * Holds one request's URL, HTTP method, body, tag and request context behind getters only, which
 * RequestDispatcher's worker reads when it calls the client.
 */
package com.jalbero.smart.mobile.android.ioref.net;

import com.jalbero.smart.mobile.android.ioref.net.ListenerContract.RequestContext;

import org.apache.http.auth.UsernamePasswordCredentials;
import org.json.JSONObject;

/**
 *	Holds the parameters required for initiating an asynchronous server request (see {@link RequestDispatcher}).
 */
public class ServerRequest {

	private boolean isAsync=false;
	/**
	 * POST is only the starting value; the constructor always overwrites it with its method
	 * argument.
	 */
	private HttpUtil.HttpMethod method = HttpUtil.HttpMethod.POST;
	/**
	 * No constructor argument sets this, so getCredentials returns null for every request built
	 * here.
	 */
	private UsernamePasswordCredentials credentials = null;

	private RequestContext requestContext;
	public RequestContext getRequestContext() {	return requestContext; }

	private JSONObject body;
	public JSONObject getBody() { return body; }

	private Object tag;
	public Object getTag() { return tag; }

	private String url;
	public String getUrl() { return url; }
	public HttpUtil.HttpMethod getMethod() { return method; }
	public UsernamePasswordCredentials getCredentials() { return credentials; }

	public ServerRequest(boolean isAsync, RequestContext requestContext, JSONObject body, Object tag, String url,  HttpUtil.HttpMethod method ) {
		this.isAsync = isAsync;
		this.requestContext = requestContext;
		this.body = body;
		this.tag = tag;
		this.url = url;
		this.method = method;
	}
}
