package com.jalbero.smart.mobile.android.ioref.net;

import android.content.Context;
import android.os.Bundle;

import com.jalbero.smart.mobile.android.ioref.SmartMobileApplication;
import com.jalbero.smart.mobile.android.ioref.util.AppLogger;

import java.text.MessageFormat;

import org.apache.http.auth.UsernamePasswordCredentials;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A helper class for calling the remote web service.
 * 
 * One should instantiate this class passing a context and the remote service url 
 * and use it later to call various remote operations.
 *
 */
public class ListenerContract {
	
	private static final String TAG = AppLogger.buildTag("WebServices");
	
    private String serviceUrl; 

    private HttpUtil transport; 

    SmartMobileApplication application;

    //!@brief Enumerate class contains all server operations path
     /**
     * 
     * <p>
     * Use a RequestContext to identify which operation you want to preform when
     * calling {@link ListenerContract#invoke}
     * 
     */
    public enum RequestContext {

    	
		/**
		 * METHOD_MESSAGE and GET_MESSAGES share the "message" path and build the same URL. Only
		 * the constant passed back to the callback tells them apart.
		 */
		METHOD_INFO("info"),
    	METHOD_MESSAGE("message"), 
		METHOD_REGISTERLOCATION("registerlocation"),
		GET_MESSAGES("message"),
        GET_ESTIMATE_TIME("area/info"),
        UPDATE_STATISTICS("stats"),
        SEND_FEEDBACK("feedback"), GET_SEGMENTS("segments"),
      
		;

        String path;
        
        RequestContext(String path){
        	this.path = path;
        }
    }

    /**
     * 
     * @param application
     * @param serviceUrl
     */
    public ListenerContract(SmartMobileApplication application, String serviceUrl) {
        this.serviceUrl = serviceUrl;
        this.transport = new HttpUtil(); 
        this.application = application;
    }

    /**
     * Builds the web service url from the passed in params.
     * 
     * @param serviceUrl	The base web service url (e.g. prod)
     * @param requestContext The specific operation to preform (e.g. get messages)
     * @return  one string representing well formated url of web service call path.
     */
    private static String buildUrl(String serviceUrl, RequestContext requestContext) {
		return MessageFormat.format("{0}/{1}/{2}/{3}", serviceUrl, "smart-dist/services/anonymous", requestContext.path, "android");
    }

    /**
     * Initiates an operations call to the remote web service.
     * 
     * @param requestContext
     *            The operation to preform
     * @param requestParams
     *            input paramters of the operation in JSON format
     * @param callback
     *            A class implementing the
     *            {@link ListenerContract.Callback} class,
     *            will be called upon successful or failure of the operation
     * @param state
     *            An object that will be passed back to the callback.
     */
    public void invoke(Context applicationContext, String methodType, RequestContext requestContext, JSONObject requestParams, String arg, Callback callback, Object state, HttpUtil.HttpMethod httpMethod,UsernamePasswordCredentials creds) {
        // execute runs on the calling thread, so the callback fires before invoke returns. The
        // exception is an unchecked exception, which escapes without any callback.
        execute(applicationContext, methodType, requestContext, requestParams, callback, state, httpMethod, creds);
    }
    
    final String responseStartTag = "<ResponseJSON>";
    final String responseEndTag = "</ResponseJSON>";
    
    /**
     * 
     * @param context 			The android context
     * @param methodType		the base web service url
     * @param requestContext	the operation to preform (e.g. get messages)
     * @param requestParams		input paramters of the operation in JSON format
     * @param callback			A class implementing the {@link ListenerContract.Callback} class, will be called upon successful or failure of the operation
     * @param state				An object that will be passed back to the callback.
     * @param httpMethod		Which type of http submit to preform
     * @param creds				The user credentials object (username and password)
     */
    private void execute(final Context context, String methodType, final RequestContext requestContext, JSONObject requestParams, final Callback callback, final Object state, HttpUtil.HttpMethod httpMethod, UsernamePasswordCredentials creds) {
        try {
         
			// The base URL comes from methodType, not from the serviceUrl field.
			String completePathUrl = buildUrl(methodType, requestContext);
            
          
            Bundle httpParams = new Bundle();
          
            switch (requestContext) {
                case GET_MESSAGES:
                case GET_ESTIMATE_TIME:
                case GET_SEGMENTS:
                case UPDATE_STATISTICS:
                case SEND_FEEDBACK:
                    break;
            
            }

            // These start and end timestamps bracket the HTTP call, so the log shows its duration.
            AppLogger.info(TAG, "call start:" + System.currentTimeMillis());
            
            String response = transport.doJsonHttpCall(context, completePathUrl, httpMethod, httpParams, requestParams, creds);
		
            AppLogger.debug(TAG, "response : " + response);
            AppLogger.info(TAG, "call end:" + System.currentTimeMillis());
            handleResponse(context, requestContext, callback, state, response, requestParams);
        } catch (NetworkException e) {
            callback.onError(e, state, requestContext, requestParams);
        } catch (JSONException e) {
            callback.onError(new NetworkException("could not parse json response : " + e.getMessage()), state, requestContext, requestParams);
        }
    }
    
    
    private void handleResponse(Context context,final RequestContext requestContext, final Callback callback, final Object state, String response, JSONObject requestParams) throws JSONException{
    	try {

    		// An empty body, "null" or "[]" counts as success and is delivered as an empty
    		// JSONObject, not an error.
    		if (response.length() == 0){
    			callback.onSuccess(new JSONObject(), state, requestContext, requestParams);
    		} 	else 	if (com.jalbero.smart.mobile.android.ioref.util.StringUtils.isNullOrEmpty(response)){
        		callback.onSuccess(new JSONObject(), state, requestContext, requestParams);
    		} else if (response.equals("[]")){
    			callback.onSuccess(new JSONObject(), state, requestContext, requestParams);
    		} else if (response.equals("null") || response.equals("[]")){
        		callback.onSuccess(new JSONObject(), state, requestContext, requestParams);
        	} else {
       		
				JSONObject responseJSON = new JSONObject(response);
				
        		// isNull is true for a missing key as well as a JSON null. A response without a
        		// Success flag therefore counts as success.
        		if (responseJSON.isNull("Success")) {
        			callback.onSuccess(responseJSON, state, requestContext, requestParams);
	            } else {
	                // A non-boolean Success value throws here. Control then goes to the array
	                // fallback, whose parse fails, so execute reports onError.
	                if (responseJSON.getBoolean("Success")) {
	                	callback.onSuccess(responseJSON, state, requestContext, requestParams);
	                } else {
	                    // An Error object is required whenever Success is false. If it is missing,
	                    // the same fallback chain ends in onError.
	                    JSONObject errObj = responseJSON.getJSONObject("Error");
	                    String errorDesc = "server error...";
	                    if (!errObj.isNull("ErrorDesc")) {
	                        errorDesc = errObj.getString("ErrorDesc");
	                    }
	                    callback.onError(new NetworkException(errorDesc), state, requestContext, requestParams);
	                }
	            }
        	}
    	} catch (JSONException e) {
    		
    		//in case of Array
    		JSONArray array = new JSONArray(response);
    		// Only the string "SUCCESS" as the first element counts as success. Any other array
    		// reports the original object-parse message.
    		if (array.get(0).equals("SUCCESS")){
            	callback.onSuccess(new JSONObject(), state, requestContext, requestParams);
    		}else{
    			callback.onError(new NetworkException("could not parse json response : " + e.getMessage()), state, requestContext, requestParams);
    		}
    	}
    }
    /**
     * A callback interface, that should be implemented by classes that
     * want to get notified about possible web service calls.
     * 
     */
    public interface Callback {
        // the json object contains the server response
        public void onSuccess(JSONObject response, Object state, RequestContext requestContext, JSONObject requestParams);
        // the exception object contains the error message
        public void onError(NetworkException e, Object state, RequestContext requestContext, JSONObject requestParams);
    }
}
