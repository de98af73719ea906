/*
 * Checks SessionPreferences' stored server list and city store against the app context. The list
 * keeps the given order, and its first entry is the first server. An empty list reads back as a
 * single empty string, which getFirstServerUrl returns and hasServerUrls counts as no servers.
 */
package com.jalbero.smart.mobile.android.ioref;

import com.jalbero.smart.mobile.AppTestBase;

import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** SessionPreferences: the server list and the loaded cities. */
public class SessionPreferencesTest extends AppTestBase {

    @Test
    public void serverListIsKeptInOrder() {
        SessionPreferences.setServerUrls(app, new ArrayList<String>(Arrays.asList("http://b", "http://a")));

        assertEquals(Arrays.asList("http://b", "http://a"), SessionPreferences.getServerUrls(app));
        assertEquals("http://b", SessionPreferences.getFirstServerUrl(app));
        assertTrue(SessionPreferences.hasServerUrls(app));

        SessionPreferences.setServerUrls(app, new ArrayList<String>());
        assertEquals(Arrays.asList(""), SessionPreferences.getServerUrls(app));
        assertEquals("", SessionPreferences.getFirstServerUrl(app));
        assertFalse(SessionPreferences.hasServerUrls(app));
    }

    @Test
    public void citiesAreMarkedLoadedUntilCleared() throws Exception {
        // saveCity alone marks iw_IL as loaded. Marking en_US twice leaves it simply loaded, and a
        // locale never saved reads as not loaded, with null from getCity.
        SessionPreferences.saveCity(app, "iw_IL", new JSONObject("{\"segments\":[]}"));
        SessionPreferences.markCityLoaded(app, "en_US");
        SessionPreferences.markCityLoaded(app, "en_US");

        assertTrue(SessionPreferences.isCityLoaded(app, "iw_IL"));
        assertTrue(SessionPreferences.isCityLoaded(app, "en_US"));
        assertFalse(SessionPreferences.isCityLoaded(app, "ar_IL"));
        assertEquals("{\"segments\":[]}", SessionPreferences.getCity(app, "iw_IL").toString());
        assertNull(SessionPreferences.getCity(app, "ar_IL"));

        // The mark of iw_IL is removed too, even though its city JSON was saved with saveCity.
        SessionPreferences.clearLoadedCities(app);
        assertFalse(SessionPreferences.isCityLoaded(app, "iw_IL"));
    }
}
