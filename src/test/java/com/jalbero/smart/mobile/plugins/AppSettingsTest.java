/*
 * Exercises the AppSettings plugin through a page opened on the test app. Each test sends an
 * updateSettings call and checks the status string the page gets back. It then checks where the
 * setting landed: SharedPreferences, static SessionPreferences fields, the fake server's device
 * record, or the services Robolectric saw stopped and started.
 */
package com.jalbero.smart.mobile.plugins;

import android.content.Intent;
import android.content.SharedPreferences;

import com.jalbero.smart.mobile.AppTestBase;
import com.jalbero.smart.mobile.Page;
import com.jalbero.smart.mobile.android.ioref.SessionPreferences;
import com.jalbero.smart.mobile.android.ioref.geoFencing.GeofenceLocationRequesterService;
import com.jalbero.smart.mobile.android.ioref.geoLocation.RefreshLocationService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The page's settings. */
public class AppSettingsTest extends AppTestBase {

    private Page page;
    private SharedPreferences prefs;

    @Before
    public void openPage() {
        prefs = app.getSharedPreferences("SmartCordovaActivity", 0);
        // commit, not apply, so the token is on disk before Page.open and the plugin reads it when
        // it registers the device.
        prefs.edit().putString("registration_id", "token-1").commit();
        page = Page.open(new Intent());
    }

    /**
     * Builds the plugin's argument array. update("geoFence", "off", "") sends
     * [{"action":"geoFence"},{"state":"off"}], and a non-empty more that starts with a comma adds
     * further elements. JSONObject.quote escapes state, so a JSON text such as the vendors object
     * travels as one string value.
     */
    private String update(String setting, String state, String more) throws Exception {
        return page.awaitResult(page.exec("AppSettings", "updateSettings",
                "[{\"action\":\"" + setting + "\"},{\"state\":" + JSONObject.quote(state) + "}" + more + "]"));
    }

    /**
     * Takes whichever device the fake server holds first. It throws NoSuchElementException if none
     * registered yet, and with several devices the result would depend on map order.
     */
    private JSONObject device() {
        return server.devices().values().iterator().next();
    }

    @Test
    public void soundAndVibrateSettingsAreKeptAndApplied() throws Exception {
        // Each getBoolean default is the opposite of the expected value, so a missing key fails
        // the check. The static field is read by reflection under the name setting + "Enabled".
        for (String setting : new String[]{"notificationsSound", "notificationsVibrate", "guidelinesSound", "guidelinesVibrate"}) {
            assertEquals("S01 sOK", update(setting, "off", ""));
            assertFalse(setting, prefs.getBoolean(setting, true));
            assertFalse(setting, (Boolean) SessionPreferences.class.getField(setting + "Enabled").get(null));

            assertEquals("S01 sOK", update(setting, "on", ""));
            assertTrue(setting, prefs.getBoolean(setting, false));
            assertTrue(setting, (Boolean) SessionPreferences.class.getField(setting + "Enabled").get(null));
        }
    }

    @Test
    public void turningMessagesOffRegistersWithoutTokenAndOnWithIt() throws Exception {
        assertEquals("S01 sOK", update("reciveMessages", "off", ""));
        // The test waits for the stored value before reading the server record. Off registers an
        // empty token, and on registers the token-1 seeded in openPage.
        await("the setting kept", () -> "off".equals(prefs.getString("reciveMessages", "")));
        assertEquals("", device().getString("token"));

        assertEquals("S01 sOK", update("reciveMessages", "on", ""));
        await("the setting kept", () -> "on".equals(prefs.getString("reciveMessages", "")));
        assertEquals("token-1", device().getString("token"));
    }

    @Test
    public void changeLanguageRegistersTheNewLanguage() throws Exception {
        // The third array element carries the new language, which must reach the in-memory value,
        // the server record and the kept preference.
        assertEquals("S01 sOK", update("changeLanguage", "on", ",{\"language\":\"en_US\"}"));

        assertEquals("en_US", SessionPreferences.language);
        assertEquals("en_US", device().getString("language"));
        await("the language kept", () -> "en_US".equals(prefs.getString("appLanguage", "")));
    }

    @Test
    public void changeLanguageThatNoServerTakesGoesBack() throws Exception {
        // With both servers stopped the registration cannot succeed, so the call answers F09 and
        // the language stays at iw_IL, the value the app starts with here.
        server.stop();
        drServer.stop();

        assertEquals("F09 sError", update("changeLanguage", "on", ",{\"language\":\"en_US\"}"));

        assertEquals("iw_IL", SessionPreferences.language);
    }

    @Test
    public void otherVendorsAreRegisteredAndMalformedOnesRefused() throws Exception {
        String vendors = "{\"isSendSms\":true,\"mobile\":\"0500000000\",\"isSendIvr\":false,\"isSendEmail\":false,\"panicEnabled\":false}";

        assertEquals("S01 sOK", update("otherVendors", vendors, ""));
        await("the vendors kept", () -> vendors.equals(prefs.getString("otherVendors", "")));

        // A state that does not parse as JSON is refused and is not kept.
        assertEquals("F09 sError", update("otherVendors", "not json", ""));
    }

    @Test
    public void geoFenceOffStopsLocationAndOnStartsIt() throws Exception {
        assertEquals("S01 sOK", update("geoFence", "off", ""));
        assertFalse(SessionPreferences.geoFenceSetUp);
        assertFalse(SessionPreferences.isGeoFenceEnabled(app));
        Set<String> stopped = new HashSet<String>();
        // Drains every stop Robolectric recorded into a set, so the check does not depend on the
        // order in which the two location services were stopped.
        for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null; ) {
            stopped.add(intent.getComponent().getClassName());
        }
        assertTrue(stopped.contains(RefreshLocationService.class.getName()));
        assertTrue(stopped.contains(GeofenceLocationRequesterService.class.getName()));

        assertEquals("S01 sOK", update("geoFence", "on", ""));
        assertTrue(SessionPreferences.geoFenceSetUp);
        assertTrue(SessionPreferences.isGeoFenceEnabled(app));
        assertNotNull(nextStartedService(GeofenceLocationRequesterService.class));
    }

    @Test
    public void otherActionsAreInvalid() throws Exception {
        assertEquals("F07 sInvalid action", page.awaitResult(page.exec("AppSettings", "other", "[]")));
        // A known action with an empty argument array fails as an error, not as an invalid action.
        assertEquals("F09 sError", page.awaitResult(page.exec("AppSettings", "updateSettings", "[]")));
    }
}
