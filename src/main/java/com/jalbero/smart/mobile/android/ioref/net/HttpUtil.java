/*
 * Sends HTTP requests from the app and returns the response body as a string, turning every
 * failure into a NetworkException. doJsonHttpCall checks connectivity with isNetworkAvailable,
 * builds the request for the chosen verb, adds the caller's headers, and encodes POST parameters
 * either as a URL-encoded form or, for URLs containing "/panic/bin", as a multipart body with
 * images and files. It then picks a client by URL scheme and a session preference. For https that
 * is getTrustStoreClient, which caches one client per HttpUtil instance in cachedClient, or
 * getDeviceTrustClient, which builds a new one each call. Plain http gets a client with only
 * createParams' timeouts.
 */
package com.jalbero.smart.mobile.android.ioref.net;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.jalbero.smart.mobile.android.ioref.R;
import com.jalbero.smart.mobile.android.ioref.SessionPreferences;
import com.jalbero.smart.mobile.android.ioref.SmartMobileApplication;
import com.jalbero.smart.mobile.android.ioref.util.AppLogger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public final class HttpUtil {
	private static String logTag = AppLogger.buildTag("HTTPUtil");

	/* MIME types */
	private static String jsonContentType = "application/json";
	private static String formContentType = "application/x-www-form-urlencoded; charset=utf-8";

	/**
	 * Http Methods accepted by {@link #doJsonHttpCall}
	 * 
	 */
	public enum HttpMethod {
		POST, DELETE, PUT, GET
	}

	/**
	 * A single hostname verifier accepting every host, shared by all Instances
	 */
	public static final HostnameVerifier allowAllHostnameVerifier = new HostnameVerifier() {
		@Override
		public boolean verify(String hostname, SSLSession session) {
			return true;
		}
	};

	/**
	 * Set only after getTrustStoreClient loads the bundled trust store successfully, and reused by
	 * later calls on the same instance. A failed load leaves it null, so the next call tries the
	 * load again.
	 */
	private DefaultHttpClient cachedClient;

	/**
	 * @param context
	 * @return whether an Active Data Connection is present
	 */
	public static boolean isNetworkAvailable(Context context) {
		// Any exception here, such as a missing ConnectivityManager, is logged and reported as no
		// network rather than thrown.
		try {
			ConnectivityManager cm =
					(ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = cm.getActiveNetworkInfo();

			// A null NetworkInfo means there is no active network. Otherwise the network must also
			// be available and either connected or still connecting.
			if (networkInfo != null && networkInfo.isAvailable()
					&& networkInfo.isConnectedOrConnecting()) {
				return true;
			}

		} catch (Exception ex) {
			AppLogger.error(logTag, ex.getMessage());
		}

		return false;
	}

	/**
	 * Performs the Http call and returns the raw String Response
	 * 
	 * @throws NetworkException
	 */
	
	@SuppressWarnings("deprecation")
	public String doJsonHttpCall(final Context context, final String serviceUrl, final HttpMethod method,
			Bundle headers, JSONObject parameters, UsernamePasswordCredentials credentials) throws NetworkException {

		HttpResponse response = null;
		HttpRequestBase req = null;
		HttpGet getReq = null;
		HttpEntity entity = null;
		DefaultHttpClient httpClient = null;
		int serverResponseCode = 0;

		try {

			// Every request gets this form content type except multipart POSTs.
			String contentType = formContentType;
			String result = null;

			// This is thrown inside the try, so the NetworkException catch below rethrows it
			// unchanged with its "No Network" message.
			if (!isNetworkAvailable(context)) {
				throw new NetworkException("No Network");
			}

			// The URL is parsed up front so the scheme can choose the client later. A malformed
			// URL fails here as an IOException and is mapped to the generic unavailable message.
			URL u = new URL(serviceUrl);

			switch (method) {
			case PUT:
				req = new HttpPut(serviceUrl);
				break;

			case DELETE:
				req = new HttpDelete(serviceUrl);
				break;

			case POST:
				req = new HttpPost(serviceUrl);

				break;

			case GET:

				// For GET the JSON parameters go into the query string. Credentials are applied
				// only in this branch, where BasicScheme builds an Authorization header from them.
				if (parameters != null) {
					String urlWithParams = buildUrlWithParams(serviceUrl, parameters);
					getReq = new HttpGet(urlWithParams);

					if (credentials != null) {

						getReq.addHeader(new BasicScheme().authenticate(credentials, getReq));
					}
				} else {
					getReq = new HttpGet(serviceUrl);
				}
				req = getReq;

				break;
			}

			AppLogger.debug("smart-mobile", "HTTPUtil - doJsonHTTPCall requesting URL:"+ serviceUrl.toString());

			/*
			 * Add Additional Headers
			 */
			for (String key : headers.keySet()) {
				// headers must be non-null, because a null Bundle throws here and the final catch
				// reports it as errorNetworkUnavailable. Values are stringified with
				// String.valueOf, so a null value is sent as "null".
				req.addHeader(key,String.valueOf(headers.get(key)));
			}

			/*
			 * Create Form for POST
			 */
			if (parameters != null && method.equals(HttpMethod.POST)) {

				List<NameValuePair> nameVP = new ArrayList<NameValuePair>(1);
				AppLogger.debug("smart : ", parameters.toString());

				// Each String becomes a text part and each Bitmap a JPEG at quality 80, named
				// image0.jpg, image1.jpg and so on in iteration order. Each File becomes a
				// video/mp4 part, and values of any other type are left out.
				if(serviceUrl.contains("/panic/bin")){

					MultipartEntity multiPart = new MultipartEntity(org.apache.http.entity.mime.HttpMultipartMode.BROWSER_COMPATIBLE); 
					int imageCount = 0;

					for (@SuppressWarnings("unchecked")Iterator<String> iter = parameters.keys();iter.hasNext();) {
						String key = iter.next();

						if(parameters.get(key) instanceof String){
							multiPart.addPart(key, new StringBody((String) parameters.get(key)));
						}
						else if(parameters.get(key) instanceof Bitmap){

							Bitmap bitmap = (Bitmap) parameters.get(key);

							ByteArrayOutputStream bos = new ByteArrayOutputStream();
							bitmap.compress(CompressFormat.JPEG, 80, bos);
							byte[] data = bos.toByteArray();

							multiPart.addPart(key, new ByteArrayBody(data, "image/jpeg", "image"+imageCount+".jpg"));
							imageCount++;
						}
						else if(parameters.get(key) instanceof File){

							File file = (File)parameters.get(key);

							ContentBody fileBody = new FileBody(file, "video/mp4");
							multiPart.addPart(key, fileBody);

						}
					}

					entity = multiPart;
				}
				else{
					for (@SuppressWarnings("unchecked")Iterator<String> iter = parameters.keys();iter.hasNext();) {
						String key = iter.next();


						nameVP.add(new BasicNameValuePair(key, parameters
								.get(key).toString()));
						// The entity is rebuilt on every pass, so the last one holds all the
						// pairs. An empty parameters object leaves entity null.
						entity = new UrlEncodedFormEntity(nameVP,"utf-8");
					}
				}

				((HttpEntityEnclosingRequest) req).setEntity(entity);

				AppLogger.debug(logTag, "params:" + parameters.toString());

				// Multipart bodies skip this header, so the form type does not override the
				// entity's own multipart type.
				if(!serviceUrl.contains("/panic/bin")){
					((HttpEntityEnclosingRequest) req).setHeader("Content-type",contentType);
				}
			} else {
				// GET, PUT, DELETE and POST without parameters carry no body but still get the
				// form content type.
				req.setHeader("Content-type", contentType);
			}

			/*
			 * Create Http Client
			 */
			if (u.getProtocol().toLowerCase(Locale.getDefault()).equals("https")) {

				if(!SessionPreferences.isSslEnabled(context)) {
					httpClient = getDeviceTrustClient();
				}
				else{
					httpClient = getTrustStoreClient();
				}
			}
			else {
				httpClient = new DefaultHttpClient(createParams());
			}

			/*
			 * Execute Http Request Based on verb
			 */
			switch (method) {
			case GET:
				response = httpClient.execute(getReq);
				break;

			case POST:
			case PUT:
			case DELETE:
				response = httpClient.execute(req);
				break;
			}

			serverResponseCode = response.getStatusLine().getStatusCode();
			// The body is read before the status check so it can be logged and attached to the
			// exception on failure.
			result = EntityUtils.toString(response.getEntity(), "utf-8");

			/*
			 * Check Http Response Status Code
			 */
			switch (serverResponseCode) {
			// Only 200 counts as success. Any other code, including 201 or 204, is logged and
			// thrown with its status code.
			case HttpStatus.SC_OK:
				break;
			default:
				AppLogger.error(logTag, "HTTP Code:" + serverResponseCode);
				if (req != null) {
					AppLogger.error(logTag,"headers:" + req.getAllHeaders());
					AppLogger.error(logTag,"params:" + req.getParams());
				}
				AppLogger.error(logTag, "result:" + result);

				throw new NetworkException(response.getStatusLine().toString(),result, serverResponseCode);
			}

			return result;

		} catch (ClientProtocolException cpe) {
			// Protocol, I/O and any other failures are all reduced to the localized
			// errorNetworkUnavailable message, which drops the cause and any status code.
			throw new NetworkException(context.getString(R.string.errorNetworkUnavailable));
		} catch (IOException ioe) {
			throw new NetworkException(context.getString(R.string.errorNetworkUnavailable));
		}
		catch (NetworkException ef){
			// Rethrown as is, so status-code failures and the no-network case keep their details
			// instead of getting the generic message.
			throw ef;

		}catch (Exception e) {
			throw new NetworkException(context.getString(R.string.errorNetworkUnavailable));

		}
	}

	/**
	 * Returns a cached DefaultHttpClient Instance trusting the bundled trust store
	 * 
	 * @return
	 */
	public DefaultHttpClient getTrustStoreClient() {

		if (cachedClient != null) {
			return cachedClient;
		}
		AppLogger.debug("net-client", "----SSL----LOADING----TRUST----FILE----");

		// Built first to hold the timeout params shared with the cached client. It is also what
		// gets returned if loading the trust store fails.
		DefaultHttpClient client = new DefaultHttpClient(createParams());
		SchemeRegistry registry = new SchemeRegistry();

		try {

			KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());

			// The trust store is read from a raw resource through the application singleton, not
			// the caller's context. The stream is closed even when loading fails.
			InputStream is = SmartMobileApplication.getInstance().getResources().openRawResource(R.raw.smart_trust_store);

			try {
				char trustPass[] = "TRUST_STORE_PASSWORD".toCharArray();

				trustStore.load(is, trustPass);
			} finally {
				is.close();
			}

			SSLSocketFactory factory = new SSLSocketFactory(trustStore);
			// Only https on port 443 is registered, which fits because doJsonHttpCall picks this
			// client only for https URLs.
			Scheme https = new Scheme("https", factory, 443);
			registry.register(https);
			// SingleClientConnManager manages a single connection, which the cached client reuses
			// across calls.
			SingleClientConnManager manager =new SingleClientConnManager(client.getParams(), registry);
			cachedClient = new DefaultHttpClient(manager, client.getParams());
			return cachedClient;

		} catch (Exception e) {
			AppLogger.error("net-client", e.getMessage());
		}

		return client;
	}

	/**
	 * Returns a DefaultHttpClient Instance trusting the device's certificate authorities
	 * 
	 * @return
	 */
	public DefaultHttpClient getDeviceTrustClient() {
		DefaultHttpClient client;

		try {

			// An empty key store is handed to the factory. The trust decision comes from the
			// device trust managers inside TrustAllSslSocketFactory.
			KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
			trustStore.load(null, null);

			SSLSocketFactory sf = new TrustAllSslSocketFactory(trustStore);
			sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

			HttpParams hpm = new BasicHttpParams();
			HttpProtocolParams.setVersion(hpm, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(hpm, "UTF-8");

			// 15000 ms, the same 15-second limits that createParams uses.
			HttpConnectionParams.setConnectionTimeout(hpm, 15000);
			HttpConnectionParams.setSoTimeout(hpm, 15000);

			// register http and https
			SchemeRegistry registry = new SchemeRegistry();
			// Both schemes are registered, though doJsonHttpCall uses this client only for https.
			registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			registry.register(new Scheme("https", sf, 443));

			// ThreadSafeClientConnManager lets one client serve concurrent requests. Unlike
			// getTrustStoreClient, a new client is built on every call.
			ClientConnectionManager ccm = new ThreadSafeClientConnManager(hpm, registry);

			client = new DefaultHttpClient(ccm, hpm);

		} catch (Exception e) {
			// Any setup error falls back to a plain client with the 15-second timeouts.
			client = new DefaultHttpClient(createParams());
		}

		return client;
	}

	
	@SuppressWarnings("deprecation")
	public HttpParams createParams() {
		HttpParams params = new BasicHttpParams();

		// Both the socket read timeout and the connect timeout are 15000 ms.
		HttpConnectionParams.setSoTimeout(params, 15000);
		HttpConnectionParams.setConnectionTimeout(params, 15000);

		return params;
	}

	@SuppressWarnings({ "unchecked", "deprecation" })
	protected String buildUrlWithParams(String serviceUrl, JSONObject data) throws JSONException {

		if (!serviceUrl.endsWith("?")) {
			serviceUrl += "?";
		}

		final List<NameValuePair> nvps = new LinkedList<NameValuePair>();
		Iterator<String> iter = data.keys();

		while (iter.hasNext()) {
			String k = iter.next();

			nvps.add(new BasicNameValuePair(k, data.getString(k)));
		}
		// Names and values are form-encoded as UTF-8 and joined with "&".
		String paramString = URLEncodedUtils.format(nvps,"utf-8");
		serviceUrl += paramString;
		return serviceUrl;
	}
}
