/*
 * Carries a network failure message and, for HTTP status failures, the status code and the
 * response text.
 */
package com.jalbero.smart.mobile.android.ioref.net;

/**
 * 
 * Exceptions thrown by {@link HttpUtil} doJsonHttpCall when something goes wrong
 * during a Network Call.
 * 
 */
public class NetworkException extends Exception {

	/**
	 * Stays -1 when only a message is given.
	 */
	private int statusCode = -1;
	private String responseBody;

	public NetworkException(String msg) {
		super(msg);
	}

	public NetworkException(String responseBody, String msg, int statusCode) {
		super(msg);
		this.responseBody = responseBody;
		this.statusCode = statusCode;
	}
}
