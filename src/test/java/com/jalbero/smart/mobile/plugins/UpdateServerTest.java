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

        String callback = page.exec("UpdateServer", "deviceInfo", "[{\"segment\":1101},1201]");

        assertEquals("S01 sOK", page.awaitResult(callback));
        await("the account key", () -> prefs.contains("ACCOUNT_KEY"));
        JSONObject device = server.devices().values().iterator().next();
        assertEquals("token-1", device.getString("token"));
        assertEquals("[1101,1201]", device.getJSONArray("segments").toString());
        assertEquals(device.getString("accountKey"), prefs.getString("ACCOUNT_KEY", ""));
        assertEquals("[1101,1201]", prefs.getString("segments", ""));
        assertEquals("[http://localhost:18080, http://localhost:18081]", SessionPreferences.getServerUrls(app).toString());
    }
}
