/*
 * Holds shared constants for the geofencing code: a two-value request mode, a comma separator and
 * an empty string.
 */
package com.jalbero.smart.mobile.android.ioref.geoFencing;

public final class GeofenceConstants {

	public enum RequestMode {
		INTENT,
		LIST
	}

	public static final CharSequence SEPARATOR = ",";

	public static final String EMPTY = new String();

}
