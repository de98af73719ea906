package com.jalbero.smart.mobile.android.ioref.net;

import android.content.Context;

import com.jalbero.smart.mobile.android.ioref.R;
import com.jalbero.smart.mobile.android.ioref.net.ListenerContract.RequestContext;
import com.jalbero.smart.mobile.android.ioref.net.ListenerContract.Callback;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONObject;

/**
 * Concurrently dispatches server calls as worker thread instances.
 * Pending requests are queued while excessive requests are running.
 */
public class RequestDispatcher {

	private static RequestDispatcher instance = null;

	private ListenerContract client;
	private Context context;

	/**
	 * Holds every submitted request, running or queued, until it finishes. activeRequests.size() -
	 * pendingRequests.size() is therefore the number started and not yet finished.
	 */
	private Map<ServerRequest, RequestWorker > activeRequests = new HashMap<ServerRequest, RequestWorker>();
	private Map<String, Set<ServerRequest>> requestsByKey = new HashMap<String, Set<ServerRequest>>();

	private ConcurrentLinkedQueue<ServerRequest> pendingRequests = new ConcurrentLinkedQueue<>();

	private RequestDispatcher(ListenerContract client, Context context) {
		this.client = client;
		this.context = context;
	}

	/**
	 * Each worker is a Thread, so a given request must be started at most once.
	 */
	private synchronized void  startRequest(ServerRequest request) {
		RequestWorker worker = activeRequests.get(request);
		worker.running = true;
		worker.start();
	}

	private synchronized void enqueueRequest(ServerRequest request) {
		pendingRequests.add(request);
	}

	/**
	 * Called on the worker thread, before the caller's listener runs. Example: with 2 active and 1
	 * queued, one finishes, giving 1 - 1 = 0, so the queued request starts.
	 */
	private synchronized void onRequestFinished(ServerRequest request, RequestWorker worker) {
		activeRequests.remove(request);
		requestsByKey.get(worker.getKey()).remove(request);
		if (activeRequests.size() - pendingRequests.size() == 0 && pendingRequests.size() > 0) {
			startRequest(pendingRequests.poll());
		}
	}

	/**
	 * Singleton accessor.
	 * @param client Actual rest client used to make server calls.
	 * @param context Android context for retrieving localized error messages.
	 * @return Singleton instance.
	 */
	public static synchronized RequestDispatcher getInstance(ListenerContract client, Context context) {
		// client and context are taken only from the first call. Later arguments are ignored.
		if (instance == null) {
			instance = new RequestDispatcher(client, context);
		}
		return instance;
	}

	/**
	 * Enqueues the execution of a request with the mandatory params.
	 * @param key A general category that separates between different request types.
	 * @param request A {@link ServerRequest} object holding all of the params for the call.
	 * @param listener Callback to invoke once complete.
	 * @return The given request object.
	 */
	public ServerRequest sendRequest(String key, ServerRequest request, Callback listener) {
		return sendRequest(key, request, listener, false);
	}

	/**
	 * Enqueues the execution of a request with all params.
	 * @param key A general category that separates between different request types.
	 * @param request A {@link ServerRequest} object holding all of the params for the call.
	 * @param listener Callback to invoke once complete.
	 * @param startNow If set to false the call will be added to a queue and only executed
	 *                 when possible. If set to true the call will immediately be executed concurrently
	 *                 with any currently executing calls.
	 * @return The given request object.
	 */
	public synchronized ServerRequest sendRequest(String key, ServerRequest request, Callback listener, boolean startNow) {
		// A null request is reported to the listener as a network-unavailable error, and null is
		// returned.
		if (request == null) {
			listener.onError(new NetworkException(context.getString(R.string.errorNetworkUnavailable)), null, null, null);
			request = null;
		} else {
			RequestWorker worker = new RequestWorker(key, request, listener);
			activeRequests.put(request, worker);
			Set<ServerRequest> set = requestsByKey.get(key);
			if (set == null) {
				set = new HashSet<ServerRequest>();
				requestsByKey.put(key, set);
			}
			set.add(request);

			// The new request is already counted, so without startNow it runs only when nothing
			// else is in flight. Example: with one running, a new arrival gives 2 - 0 = 2, so it
			// is queued.
			if (startNow || activeRequests.size() - pendingRequests.size() <= 1) {
				startRequest(request);
			} else {
				enqueueRequest(request);
			}
		}
		return request;
	}
	
	private class RequestWorker extends Thread {
		

		private final String key;
		private final ServerRequest request;
		private final Callback listener;
		private Exception error = null;
		public boolean running = false;
		/**
		 * Inside the anonymous listener, this refers to the listener, so the worker is reached
		 * through self.
		 */
		private RequestWorker self;

		public RequestWorker(String requestName, ServerRequest request, Callback listener) {
			this.key = requestName;
			this.request = request;
			this.listener = listener;
			self = this;
		}

		public String getKey() {
			return key;
		}

		
		@Override
		public void run() {
			
			running = true;
			client.invoke(
					context,
					request.getUrl(),
					request.getRequestContext(),
					request.getBody(),
					"",
					new ListenerContract.Callback() {
						@Override
						public void onError(NetworkException error, Object tag, RequestContext requestContext, JSONObject requestParams) {
							// Bookkeeping runs first, so the next queued request starts even if
							// the caller's listener throws.
							onRequestFinished(request, self);
							listener.onError(error, tag, requestContext, requestParams);
						}

						@Override
						public void onSuccess(JSONObject response, Object tag, RequestContext requestContext, JSONObject requestParams) {
							onRequestFinished(request, self);
							listener.onSuccess(response, tag, requestContext, requestParams);
						}
					},
					request.getTag(),
					request.getMethod(),
					request.getCredentials());
		}
	}
}
