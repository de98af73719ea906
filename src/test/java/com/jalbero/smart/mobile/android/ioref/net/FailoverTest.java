/*
 * Each test stops the main server, so calls made from a page through the plugin bridge move on to
 * the DR server. Most tests then stop the DR server as well, so the call reaches the end of the
 * list and fails. Results are compared exactly as the page receives them: a status prefix followed
 * by the payload.
 */
package com.jalbero.smart.mobile.android.ioref.net;

import android.content.Intent;

import com.jalbero.smart.mobile.AppTestBase;
import com.jalbero.smart.mobile.Page;
import com.jalbero.smart.mobile.android.ioref.SmartMobileApplication;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The failover listeners: each call moves along the server list when a server is down, and fails at its end. */
public class FailoverTest extends AppTestBase {

    @Test
    public void deviceInfoMovesToTheDrServer() throws Exception {
        server.stop();
        Page page = Page.open(new Intent());

        // deviceInfo still answers OK with the main server down, because the call moves along the
        // list to the DR server.
        assertEquals("S01 sOK", page.awaitResult(page.exec("UpdateServer", "deviceInfo", "[]")));

        assertEquals(1, drServer.devices().size());
        // activeServerUrl now holds the DR server's URL, the one that answered.
        assertEquals("http://localhost:18080", SmartMobileApplication.activeServerUrl);
    }

    @Test
    public void feedbackMovesToTheDrServerThenFails() throws Exception {
        server.stop();
        Page page = Page.open(new Intent());
        // Two arguments: the message id, then the feedback value.
        String feedback = "[{\"messageId\":\"7\"},{\"feedback\":1}]";

        assertEquals("S01 s", page.awaitResult(page.exec("SendFeedback", "sendFeedback", feedback)));
        // The DR server recorded the feedback under message id "7".
        assertEquals("7", drServer.feedback().get(0).getString("messageId"));

        drServer.stop();
        assertEquals("F09 s", page.awaitResult(page.exec("SendFeedback", "sendFeedback", feedback)));
    }

    @Test
    public void segmentsMoveToTheDrServerThenFail() throws Exception {
        server.stop();
        Page page = Page.open(new Intent());

        assertTrue(page.awaitResult(page.exec("GetSegments", "getSegments", "[]")).startsWith("S01 {"));

        // Clears the cities-loaded flags that the first load set, so the second getSegments goes
        // to the network again rather than being served from the earlier load.
        app.getSharedPreferences("com.jalbero.smart.mobile.android-session", 0).edit().remove("CITIES_LOADED_FLAGS").commit();
        drServer.stop();
        assertEquals("F09 sError", page.awaitResult(page.exec("GetSegments", "getSegments", "[]")));
    }

    @Test
    public void shelterEstimateMovesToTheDrServerThenFails() throws Exception {
        server.stop();
        Page page = Page.open(new Intent());
        // A known fix gives the estimate a position. The DR server's answer for this point
        // contains areaId 1401.
        knownFix(31.525, 34.595);

        assertTrue(page.awaitResult(page.exec("GetShelterEstimateTime", "get", "[]")).contains("\"areaId\":1401"));

        drServer.stop();
        assertEquals("F19 sError", page.awaitResult(page.exec("GetShelterEstimateTime", "get", "[]")));
    }
}
