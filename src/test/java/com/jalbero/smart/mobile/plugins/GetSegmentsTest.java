/*
 * Checks that GetSegments answers the segment list from the server on the first call. With both
 * servers stopped, it must give the identical answer again, which can only come from what was
 * kept.
 */
package com.jalbero.smart.mobile.plugins;

import android.content.Intent;

import com.jalbero.smart.mobile.AppTestBase;
import com.jalbero.smart.mobile.Page;
import com.jalbero.smart.mobile.android.ioref.SessionPreferences;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Segments for the language, from the server, then from the cache. */
public class GetSegmentsTest extends AppTestBase {

    @Test
    public void segmentsComeFromTheServerThenFromTheCache() throws Exception {
        Page page = Page.open(new Intent());

        String first = page.awaitResult(page.exec("GetSegments", "getSegments", "[]"));

        // substring(4) drops the four-character status prefix, leaving the JSON object. Index 3 is
        // the fourth segment.
        JSONObject segments = new JSONObject(first.substring(4));
        assertEquals("שדרות", segments.getJSONArray("segments").getJSONObject(3).getString("name"));
        assertTrue(SessionPreferences.isCityLoaded(app, "iw_IL"));

        server.stop();
        drServer.stop();
        assertEquals(first, page.awaitResult(page.exec("GetSegments", "getSegments", "[]")));
    }

    @Test
    public void unknownActionIsInvalid() throws Exception {
        Page page = Page.open(new Intent());

        assertEquals("F07 saction not found", page.awaitResult(page.exec("GetSegments", "other", "[]")));
    }
}
