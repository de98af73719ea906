package com.jalbero.smart.mobile.android.ioref.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.jalbero.smart.mobile.android.ioref.SmartMobileApplication;

/**
 *	Class that gives information regarding the network status of the device.
 */
public class NetworkStatus  {

	private static NetworkStatus instance = null;
	private ConnectivityManager connectivityManager;


	/**
	 * Lazily created. The ConnectivityManager is fetched once from the application.
	 */
	public static NetworkStatus getInstance() {
		if (instance == null) {
			instance = new NetworkStatus();
		}
		return instance;
	}

	public NetworkStatus() {
		connectivityManager = (ConnectivityManager) SmartMobileApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	/**
	 * @return True if the network is accessible.
	 */
	public boolean isNetworkAvailable() {
		// Null means there is no default network. A network that is still connecting counts as
		// unavailable.
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}
}
