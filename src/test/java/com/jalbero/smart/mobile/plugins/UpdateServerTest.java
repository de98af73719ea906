/*
 * Tests the UpdateServer plugin against the fake servers. deviceInfo registers the device with its
 * token and segments and keeps what the server returns. With messages turned off no token is sent,
 * and with no reachable server the call gives an error. registerLocation sends the page's
 * coordinates.
 */
package com.jalbero.smart.mobile.plugins;

import android.content.Intent;
import android.content.SharedPreferences;

import com.jalbero.smart.mobile.AppTestBase;
import com.jalbero.smart.mobile.Page;
import com.jalbero.smart.mobile.android.ioref.SessionPreferences;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class UpdateServerTest extends AppTestBase {

    @Test
    public void deviceInfoRegistersTheDeviceAndKeepsTheServerAnswer() throws Exception {
        SharedPreferences prefs = app.getSharedPreferences("SmartCordovaActivity", 0);
        prefs.edit().putString("registration_id", "token-1").commit();
        Page page = Page.open(new Intent());

        // A segment may come as an object with a segment field or as a bare number. Both end up in
        // one list, [1101,1201], at the server and in preferences.
        String callback = page.exec("UpdateServer", "deviceInfo", "[{\"segment\":1101},1201]");

        assertEquals("S01 sOK", page.awaitResult(callback));
        // The account key is waited for, as it may be written after the call answers. It must
        // equal the one the server record holds.
        await("the account key", () -> prefs.contains("ACCOUNT_KEY"));
        JSONObject device = server.devices().values().iterator().next();
        assertEquals("token-1", device.getString("token"));
        assertEquals("[1101,1201]", device.getJSONArray("segments").toString());
        assertEquals(device.getString("accountKey"), prefs.getString("ACCOUNT_KEY", ""));
        assertEquals("[1101,1201]", prefs.getString("segments", ""));
        // The two server addresses kept, in order.
        assertEquals("[http://localhost:18080, http://localhost:18081]", SessionPreferences.getServerUrls(app).toString());
    }

    @Test
    public void deviceInfoWithMessagesTurnedOffSendsNoToken() throws Exception {
        app.getSharedPreferences("SmartCordovaActivity", 0).edit().putString("registration_id", "token-1")
                .putString("reciveMessages", "off").commit();
        Page page = Page.open(new Intent());

        assertEquals("S01 sOK", page.awaitResult(page.exec("UpdateServer", "deviceInfo", "[]")));

        assertEquals("", server.devices().values().iterator().next().getString("token"));
    }

    @Test
    public void deviceInfoAnswersErrorWhenNoServerAnswers() throws Exception {
        server.stop();
        drServer.stop();
        Page page = Page.open(new Intent());

        assertEquals("F09 sError", page.awaitResult(page.exec("UpdateServer", "deviceInfo", "[]")));
    }

    @Test
    public void registerLocationSendsThePageLocation() throws Exception {
        Page page = Page.open(new Intent());

        // The coordinates arrive as strings and reach the server as the number 32.07. The call is
        // not awaited, so the test waits for the device record.
        page.exec("UpdateServer", "registerLocation", "[{\"lon\":\"34.78\",\"lat\":\"32.07\"}]");

        await("the location at the server", () -> !server.devices().isEmpty());
        assertEquals(32.07, server.devices().values().iterator().next().getDouble("latitude"), 1e-9);
    }

    @Test
    public void unknownActionIsInvalid() throws Exception {
        Page page = Page.open(new Intent());

        // An unknown action here answers F07 with an empty message.
        assertEquals("F07 s", page.awaitResult(page.exec("UpdateServer", "nothing", "[]")));
    }
}
