package com.jalbero.smart.mobile.android.ioref.d;

import android.content.Context;

import com.jalbero.smart.mobile.android.ioref.SmartMobileApplication;
import com.jalbero.smart.mobile.android.ioref.SessionPreferences;
import com.jalbero.smart.mobile.android.ioref.model.MessageItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton created lazily on the first getInstance call; creation has no locking.
 */
public class SubdomainCache extends Store<MessageItem> {
	
	
/*
 * Holds the server urls built from the subdomains of the config.
 */
	private JSONArray subdomains ;

	private static SubdomainCache instance = null;

	
	private SubdomainCache() {
		Context context = SmartMobileApplication.getInstance().getApplicationContext();
		// Starts from the URLs saved in preferences, or an empty list if none are saved.
		if (SessionPreferences.hasServerUrls(context)){
			this.subdomains = new JSONArray(SessionPreferences.getServerUrls(context));
		} else {
			this.subdomains = new JSONArray();		
		}
	}

	public MessageItem parseConfig(JSONObject jsonData) throws JSONException {
		Context context = SmartMobileApplication.getInstance()
				.getApplicationContext();
		MessageItem msgItem = new MessageItem();
		
		// A non-numeric fenceRadius throws NumberFormatException. This happens before the try, so
		// nothing is changed.
		msgItem.setFenceRadius(Float.parseFloat(jsonData.getString("fenceRadius")));
		
		try{
		// Instances only come from getInstance, so this is the same field the lines below read.
		SubdomainCache.getInstance().subdomains = jsonData.getJSONArray("subdomains");
		JSONArray urls = new JSONArray();
		
		if(subdomains.length() == 0 )
		{
		
			urls.put( SmartMobileApplication.serverUrl);
			msgItem.getServerUrls().add(SmartMobileApplication.serverUrl);
			
			if (!SmartMobileApplication.drServerUrl.isEmpty()) {
				urls.put( SmartMobileApplication.drServerUrl);
				msgItem.getServerUrls().add(SmartMobileApplication.drServerUrl);
			}
		}
		else
		{
			for(int i = 0; i < subdomains.length(); ++i) {
			// Example: subdomains ["a","b"] give [protocol+"a", protocol+"b", serverUrl,
			// drServerUrl]. The server URLs follow the same order.
			urls.put(i,SessionPreferences.getProtocol()+ subdomains.getString(i));	
			msgItem.getServerUrls().add(i, SessionPreferences.getProtocol()+ subdomains.getString(i));
			}
			
			urls.put(subdomains.length(), SmartMobileApplication.serverUrl);
			msgItem.getServerUrls().add(subdomains.length(), SmartMobileApplication.serverUrl);
			
			if (!SmartMobileApplication.drServerUrl.isEmpty()) {
				urls.put(subdomains.length()+1, SmartMobileApplication.drServerUrl);
			    msgItem.getServerUrls().add(subdomains.length()+1, SmartMobileApplication.drServerUrl);
			}	
		}
		
		// After a successful parse, getSubdomains returns full URLs, not the raw subdomain names.
		subdomains = urls;

		
		} catch (Exception ex){ //no usable subdomains in the JSON
			// If the failure came after the assignment above, subdomains keeps the raw unprefixed
			// array and the server URLs may already hold some entries.
			msgItem.getServerUrls().add(SmartMobileApplication.activeServerUrl);
		}
		
		// version and accountKey are required. If either is missing, the caller gets a
		// JSONException after subdomains has already changed.
		msgItem.setVersion(jsonData.getString("version"));
		msgItem.setAccountKey(jsonData.getString("accountKey"));
		
				
		
		
		return msgItem;
		
	}

	public static SubdomainCache getInstance() {
		if(instance == null){
			instance = new SubdomainCache();
		}

		return instance;
	}


	/**
	 * Returns the cached server urls
	 * 
	 * @return JSONArray containing the server urls
	 */
	public JSONArray getSubdomains() {
		return subdomains;
	}

}
