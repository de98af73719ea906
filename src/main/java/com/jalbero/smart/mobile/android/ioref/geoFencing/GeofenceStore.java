/*
 * Keeps the registered geofences as one JSON array of fence objects, mirrored in SharedPreferences
 * under the key "fences". A lazily created singleton loads the array once from preferences. After
 * that, addFence appends to the array and rewrites it in full, and clear empties it and removes
 * the key. Readers get the live array or a list of the "geofenceId" values.
 */
package com.jalbero.smart.mobile.android.ioref.geoFencing;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.jalbero.smart.mobile.android.ioref.SmartCordovaActivity;
import com.jalbero.smart.mobile.android.ioref.SmartMobileApplication;
import com.jalbero.smart.mobile.android.ioref.util.AppLogger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeofenceStore {
	private static GeofenceStore instance = null;
	/**
	 * Stays null if the stored text fails to parse; size reports 0 in that case.
	 */
	private JSONArray fences = null;
	private final SharedPreferences prefs;
	private static final String PREFS_NAME = SmartCordovaActivity.class.getSimpleName();

	private GeofenceStore() {
		this.prefs = SmartMobileApplication.getInstance().getApplicationContext().getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		// Sentinel default that tells a missing key apart from any stored value, so the first run
		// starts with an empty array.
		String notFound = "notFound";
		String temp = this.prefs.getString("fences", notFound);

		if (temp.equals(notFound)) {
			this.fences = new JSONArray();
		} else {
			try {
				this.fences = new JSONArray(temp);
			} catch (JSONException e) {
				AppLogger.error("ioref", "exception on GeofenceStore: " + e.getMessage());
				e.printStackTrace();
			}
		}
	}

	/**
	 * The instance is created on the first call and reused after that.
	 */
	public static GeofenceStore getInstance() {
		if (instance == null)
			instance = new GeofenceStore();
		return instance;
	}

	public int size() {
		return this.fences != null ? this.fences.length() : 0;
	}

	public JSONArray getFences() {
		return this.fences;
	}

	/**
	 * Each "geofenceId" must be a String or the cast throws; on a JSONException the ids collected
	 * so far are returned.
	 */
	public List<String> getFenceIds() {
		List<String> result = new ArrayList<String>();
		try {
			for (int i = 0; i < this.fences.length(); i++) {
				JSONObject fence = this.fences.getJSONObject(i);
				result.add((String) fence.get("geofenceId"));
			}
		} catch (JSONException je) {
			AppLogger.error("ioref", "exception on getFencesIds: " + je.getMessage());
		}
		return result;
	}

	/**
	 * The whole array is serialized again on each add, and commit() writes it synchronously.
	 */
	public void addFence(JSONObject fence) {
		this.fences.put(fence);
		Editor prefsEditor = this.prefs.edit();
		prefsEditor.putString("fences", fences.toString());
		prefsEditor.commit();
	}

	public void clear() {
		AppLogger.debug("ioref","GeofenceStore - clearGeofence");
		this.fences = new JSONArray();
		Editor prefsEditor = this.prefs.edit();
		prefsEditor.remove("fences");
		prefsEditor.commit();
	}

}
