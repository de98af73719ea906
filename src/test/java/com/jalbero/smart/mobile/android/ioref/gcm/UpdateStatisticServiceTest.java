/*
 * Checks that UpdateStatisticService sends each receipt to the server as an entry of
 * messageStatsInfo, holding the messageId and receivedTime taken from the start intent. Receipts
 * that arrive while a request is still running are gathered into the next request rather than sent
 * one by one. With the main server stopped, the receipt reaches the DR server.
 */
package com.jalbero.smart.mobile.android.ioref.gcm;

import android.content.Intent;

import com.jalbero.smart.mobile.AppTestBase;

import org.json.JSONArray;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Message-receipt statistics. */
public class UpdateStatisticServiceTest extends AppTestBase {

    private static Intent statistic(String id, long time) {
        return new Intent().putExtra("MESSAGE_ID_KEY", id).putExtra("RECEIVED_TIME_KEY", time);
    }

    /**
     * Joins the messageId values of one batch with commas and leaves no trailing comma, giving for
     * example "8,9".
     */
    private static String ids(JSONArray stats) throws Exception {
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < stats.length(); i++) {
            ids.append(stats.getJSONObject(i).getString("messageId")).append(i + 1 < stats.length() ? "," : "");
        }
        return ids.toString();
    }

    @Test
    public void statisticIsSentWithTheMessageIdAndTime() throws Exception {
        runService(UpdateStatisticService.class, statistic("7", 1765800000000L));

        await("the statistic", () -> server.statistics().size() == 1);
        JSONArray stats = server.statistics().get(0).getJSONArray("messageStatsInfo");
        assertEquals("7", stats.getJSONObject(0).getString("messageId"));
        assertEquals(1765800000000L, stats.getJSONObject(0).getLong("receivedTime"));
    }

    @Test
    public void statisticsArrivingWhileARequestRunsGoInTheNextBatch() throws Exception {
        // All three starts run while the test holds the lock on server. The first receipt goes out
        // alone, and the two that follow arrive while that request runs.
        synchronized (server) {
            UpdateStatisticService service = runService(UpdateStatisticService.class, statistic("7", 1));
            // onStartCommand is called directly with start ids 2 and 3, as Android would do for
            // later starts of a running service.
            service.onStartCommand(statistic("8", 2), 0, 2);
            service.onStartCommand(statistic("9", 3), 0, 3);
        }

        await("two batches", () -> server.statistics().size() == 2);
        assertEquals("7", ids(server.statistics().get(0).getJSONArray("messageStatsInfo")));
        // The two later receipts travel together, in arrival order, as the second and last
        // request.
        assertEquals("8,9", ids(server.statistics().get(1).getJSONArray("messageStatsInfo")));
    }

    @Test
    public void withTheServerDownTheStatisticGoesToTheNextServer() throws Exception {
        // With the main server stopped, the same single receipt must still be delivered, at the DR
        // server.
        server.stop();

        runService(UpdateStatisticService.class, statistic("7", 1));

        await("the statistic at the DR server", () -> drServer.statistics().size() == 1);
    }
}
