/*
 * Checks how SubdomainCache.parseConfig turns a registration answer into a MessageItem. Each
 * subdomain becomes an http URL, placed ahead of the servers the app already knows, and the cache
 * keeps the same list as its subdomains. fenceRadius and accountKey are copied out, and
 * fenceRadius is accepted either as a string or as a number. With no subdomains the known servers
 * remain, and an answer without accountKey is refused with JSONException.
 */
package com.jalbero.smart.mobile.android.ioref.d;

import com.jalbero.smart.mobile.AppTestBase;
import com.jalbero.smart.mobile.android.ioref.SmartMobileApplication;
import com.jalbero.smart.mobile.android.ioref.model.MessageItem;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;

/** SubdomainCache.parseConfig: the server list built from a registration answer. */
public class SubdomainCacheTest extends AppTestBase {

    private static MessageItem parse(String json) throws JSONException {
        return SubdomainCache.getInstance().parseConfig(new JSONObject(json));
    }

    @Test
    public void subdomainsComeFirstThenTheManifestServers() throws Exception {
        // fenceRadius is the string "750" here and still comes back as 750f, while the other tests
        // send it as a plain number.
        MessageItem config = parse("{\"fenceRadius\":\"750\",\"subdomains\":[\"a.example:1\",\"b.example:2\"],\"version\":\"2\",\"accountKey\":\"k\"}");

        assertEquals(Arrays.asList("http://a.example:1", "http://b.example:2", "http://localhost:18080", "http://localhost:18081"), config.getServerUrls());
        // JSONArray.toString escapes each slash as \/, which is why the expected text has the
        // escaped form.
        assertEquals("[\"http:\\/\\/a.example:1\",\"http:\\/\\/b.example:2\",\"http:\\/\\/localhost:18080\",\"http:\\/\\/localhost:18081\"]",
                SubdomainCache.getInstance().getSubdomains().toString());
        assertEquals(750f, config.getFenceRadius(), 0f);
        assertEquals("k", config.getAccountKey());
    }

    @Test
    public void withoutSubdomainsTheManifestServersRemain() throws Exception {
        assertEquals(Arrays.asList("http://localhost:18080", "http://localhost:18081"),
                parse("{\"fenceRadius\":500,\"subdomains\":[],\"version\":\"2\",\"accountKey\":\"k\"}").getServerUrls());

        // Once activeServerUrl is set and the answer has no subdomains key at all, the list holds
        // only that one URL rather than both known servers.
        SmartMobileApplication.activeServerUrl = "http://localhost:18081";
        assertEquals(Arrays.asList("http://localhost:18081"), parse("{\"fenceRadius\":500,\"version\":\"2\",\"accountKey\":\"k\"}").getServerUrls());
    }

    @Test(expected = JSONException.class)
    public void anAnswerWithoutAccountKeyIsRefused() throws Exception {
        // The answer is otherwise complete, so the missing accountKey alone must make parsing fail
        // instead of yielding a config without a key.
        parse("{\"fenceRadius\":500,\"subdomains\":[],\"version\":\"2\"}");
    }
}
