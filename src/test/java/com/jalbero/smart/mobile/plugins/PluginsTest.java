/*
 * Covers the smaller page plugins, each called by its config.xml name through Page.exec: message
 * lists, about info, the login skip, and two channels that keep delivering results. One-shot calls
 * are read with awaitResult. Channels are read through page.results, whose entries come in the
 * order the events fired.
 */
package com.jalbero.smart.mobile.plugins;

import android.content.Intent;
import android.os.Build;
import android.os.Looper;

import com.jalbero.smart.mobile.AppTestBase;
import com.jalbero.smart.mobile.Page;
import com.jalbero.smart.mobile.android.ioref.MessageStore;
import com.jalbero.smart.mobile.android.ioref.SessionPreferences;
import com.jalbero.smart.mobile.android.ioref.geoFencing.GeofenceLocationRequesterService;
import com.jalbero.smart.mobile.android.ioref.geoFencing.GeofenceManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The page's smaller plugins, by their config.xml names. */
public class PluginsTest extends AppTestBase {

    @Test
    public void getApplicationMessagesAnswersAllNewsUpdateAndAlertLists() throws Exception {
        Page page = Page.open(new Intent());
        // Adds three messages, one of each type. Only the alert gets a last argument, which comes
        // back as its feedback.
        MessageStore.getInstance().addMessage("1", "2026-12-15T10:00:00+0000", "1", "News", "n", null);
        MessageStore.getInstance().addMessage("2", "2026-12-15T10:00:00+0000", "2", "Update", "u", null);
        MessageStore.getInstance().addMessage("3", "2026-12-15T10:00:00+0000", "3", "Alert", "a", "1");

        String result = page.awaitResult(page.exec("GetApplicationMessages", "get", "[]"));

        assertTrue(result.startsWith("S01 s"));
        // After the five-character prefix "S01 s", the answer is an array of four lists: all
        // messages, then news, updates and alerts. Index 0 therefore holds all three.
        JSONArray lists = new JSONArray(result.substring(5));
        assertEquals(3, lists.getJSONArray(0).length());
        assertEquals("1", lists.getJSONArray(1).getJSONObject(0).getString("id"));
        assertEquals("2", lists.getJSONArray(2).getJSONObject(0).getString("id"));
        assertEquals("1", lists.getJSONArray(3).getJSONObject(0).getString("feedback"));
    }

    @Test
    public void getAboutInfoAnswersAccountKeyAndVersions() throws Exception {
        // Stored before the page opens, so the plugin finds it in the same preferences file.
        app.getSharedPreferences("SmartCordovaActivity", 0).edit().putString("ACCOUNT_KEY", "account-1").commit();
        Page page = Page.open(new Intent());

        String result = page.awaitResult(page.exec("GetAboutInfo", "get", "[]"));

        JSONObject about = new JSONObject(result.substring(4));
        assertEquals("account-1", about.getString("accountKey"));
        assertEquals(Build.VERSION.RELEASE, about.getString("deviceVersion"));
        assertEquals("1.0.0 (BUILD-57)", about.getString("appVersion"));
    }

    @Test
    public void loginSkipRunsTheFirstRunSetupAndEndsTheWizard() throws Exception {
        // Location is granted first so the first-run setup can start the geofence service. skip is
        // not awaited, and its effects are checked directly.
        grantLocation();
        Page page = Page.open(new Intent());

        page.exec("Login", "skip", "[]");

        assertTrue(SessionPreferences.isLoginWizardEnded(app));
        assertNotNull(nextStartedService(GeofenceLocationRequesterService.class));
        assertEquals("-1", MessageStore.getInstance().newsMessages.getJSONObject(0).getString("id"));
        assertEquals("F07 saction not found", page.awaitResult(page.exec("Login", "other", "[]")));
    }

    @Test
    public void nativeToJsEventsCarriesRegistrationAndNewMessages() throws Exception {
        Page page = Page.open(new Intent());

        // register opens a channel whose results are S11 events, one per native event: the
        // registration first, then the message added after it.
        String events = page.exec("NativeToJsEvents", "register", "[]");
        MessageStore.getInstance().addMessage("1", "2026-12-15T10:00:00+0000", "5", "News", "n", null);

        assertEquals("S11 {\"eventType\":\"NATIVE_EVENT_ON_REGISTER\",\"args\":[]}", page.results(events).get(0));
        assertEquals("S11 {\"eventType\":\"NATIVE_EVENT_NEW_MESSAGE\",\"args\":[]}", page.results(events).get(1));
    }

    @Test
    public void geoLocationChannelGetsTheLocationOfNewFences() throws Exception {
        grantLocation();
        installPlayServices();
        Page page = Page.open(new Intent());
        // Play services and a known fix are in place before watching, so a fence registered then
        // is reported with those coordinates. Idling the main looper runs the work posted there,
        // such as the stub client's callbacks.
        knownFix(32.07, 34.78);

        String channel = page.exec("GeoLocation", "watch", "[]");
        GeofenceManager.getInstance().registerFenceAt(500, 32.07, 34.78);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("S11 {\"lat\":32.07,\"lon\":34.78}", page.results(channel).get(0));
    }
}
