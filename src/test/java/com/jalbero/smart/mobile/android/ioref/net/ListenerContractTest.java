/*
 * Runs ListenerContract and HttpUtil against a local HttpServer on port 18090. Each test sets the
 * server's status and body, and the server records the path, method and X-Device header of every
 * request. Outcome collects how each call ended, showing which answers count as success, which as
 * errors, and what message an error carries. The dispatcher tests use the hold flag and the
 * release latch to keep requests open at the server. While one request is held, a second request
 * under the same key waits in the queue, and a forced one starts at once. One test creates a
 * self-signed key with keytool and checks that HTTPS to it is refused.
 */
package com.jalbero.smart.mobile.android.ioref.net;

import com.jalbero.smart.mobile.AppTestBase;
import com.jalbero.smart.mobile.android.ioref.SmartMobileApplication;
import android.os.Bundle;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/** ListenerContract's response handling and RequestDispatcher's queue, against a server answering set bodies. */
public class ListenerContractTest extends AppTestBase {

    private HttpServer http;
    /**
     * The test thread writes status and body, and the server's pool threads read them, hence
     * volatile.
     */
    private volatile int status = 200;
    private volatile String body = "";
    /**
     * paths and methods are appended together under the lock on paths, so the same index in both
     * describes one request.
     */
    private final List<String> paths = new ArrayList<String>();
    private final List<String> methods = new ArrayList<String>();
    /**
     * Counts requests as they reach the handler, before any hold. This shows how many requests the
     * dispatcher has let out.
     */
    private final AtomicInteger arrivals = new AtomicInteger();
    /**
     * Opened only once. While hold is set, every request blocks on it until a test or the teardown
     * counts it down.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private volatile boolean hold;

    @Before
    public void answeringServer() throws Exception {
        http = HttpServer.create(new InetSocketAddress("localhost", 18090), 0);
        // A cached pool lets a held request wait without blocking the others. The forced
        // dispatcher request must arrive while the first is still held.
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/", exchange -> {
            synchronized (paths) {
                paths.add(exchange.getRequestURI().toString());
                // Records the method with the X-Device value, which reads "null" when the header
                // is absent.
                methods.add(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("X-Device"));
            }
            arrivals.incrementAndGet();
            try {
                if (hold) {
                    release.await();
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // For an empty body, -1 tells HttpServer that no body follows, since a length of 0
            // would mean a chunked body of unknown length.
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        http.start();
    }

    @After
    public void stopAnsweringServer() {
        // Counting down first frees any handler still held, before the server stops.
        release.countDown();
        http.stop(0);
    }

    /** Records how each call ended: "ok <response>" or "error <message>". */
    private static class Outcome implements ListenerContract.Callback {
        /**
         * The callback methods and count are synchronized because the dispatcher tests await count
         * from the test thread while calls end elsewhere.
         */
        final List<String> ends = new ArrayList<String>();

        @Override
        public synchronized void onSuccess(JSONObject response, Object state, ListenerContract.RequestContext requestContext, JSONObject requestParams) {
            ends.add("ok " + response);
        }

        @Override
        public synchronized void onError(NetworkException e, Object state, ListenerContract.RequestContext requestContext, JSONObject requestParams) {
            ends.add("error " + e.getMessage());
        }

        synchronized int count() {
            return ends.size();
        }
    }

    /**
     * Sets the answer the server will give, then posts a METHOD_INFO call with an empty
     * DEVICE_INFO.
     */
    private String call(int status, String body) throws Exception {
        this.status = status;
        this.body = body;
        return invoke(ListenerContract.RequestContext.METHOD_INFO, "{\"DEVICE_INFO\":{}}", HttpUtil.HttpMethod.POST);
    }

    private String invoke(ListenerContract.RequestContext service, String params, HttpUtil.HttpMethod method) throws Exception {
        Outcome outcome = new Outcome();
        new ListenerContract((SmartMobileApplication) app, "").invoke(app, "http://localhost:18090", service,
                new JSONObject(params), "", outcome, null, method, null);
        // Reads the first end right after invoke returns, so the test relies on invoke calling
        // back before it returns.
        return outcome.ends.get(0);
    }

    @Test
    public void emptyNullAndArrayAnswersCountAsSuccess() throws Exception {
        // An empty body, "null", an empty array and ["SUCCESS"] all come back as an empty object.
        assertEquals("ok {}", call(200, ""));
        assertEquals("ok {}", call(200, "null"));
        assertEquals("ok {}", call(200, "[]"));
        assertEquals("ok {}", call(200, "[\"SUCCESS\"]"));
        // METHOD_INFO posts to this path.
        assertEquals("/smart-dist/services/anonymous/info/android", paths.get(0));
    }

    @Test
    public void successFlagDecides() throws Exception {
        assertEquals("ok {\"fenceRadius\":5}", call(200, "{\"fenceRadius\":5}"));
        assertEquals("ok {\"Success\":true,\"a\":1}", call(200, "{\"Success\":true,\"a\":1}"));
        assertEquals("error bad device", call(200, "{\"Success\":false,\"Error\":{\"ErrorDesc\":\"bad device\"}}"));
        // With Success false and no ErrorDesc, the message falls back to "server error...".
        assertEquals("error server error...", call(200, "{\"Success\":false,\"Error\":{}}"));
        // Any array other than an empty one or ["SUCCESS"] is reported as unparseable.
        assertTrue(call(200, "[\"FAILED\"]").startsWith("error could not parse json response"));
    }

    @Test
    public void httpErrorAndNoServerAreErrors() throws Exception {
        // On an HTTP error status, the response body becomes the error message.
        assertEquals("error oops", call(500, "oops"));
        http.stop(0);
        // Once the server is stopped, a refused connection reads "Network unavailable".
        assertEquals("error Network unavailable", call(200, "{}"));
    }

    @Test
    public void getSendsTheParametersInTheQuery() throws Exception {
        invoke(ListenerContract.RequestContext.GET_SEGMENTS, "{\"locale\":\"iw_IL\"}", HttpUtil.HttpMethod.GET);

        // For GET, the parameters travel in the query string instead of the body.
        assertEquals("/smart-dist/services/anonymous/segments/android?locale=iw_IL", paths.get(0));
    }

    @Test
    public void getWithoutParametersOrWithHeadersPutAndDeleteReachTheServer() throws Exception {
        Bundle headers = new Bundle();
        headers.putString("X-Device", "d1");

        for (HttpUtil.HttpMethod method : new HttpUtil.HttpMethod[]{HttpUtil.HttpMethod.GET, HttpUtil.HttpMethod.PUT, HttpUtil.HttpMethod.DELETE}) {
            // Empty headers and null parameters: three calls to /a, one for each method.
            new HttpUtil().doJsonHttpCall(app, "http://localhost:18090/a", method, new Bundle(), null, null);
        }
        new HttpUtil().doJsonHttpCall(app, "http://localhost:18090/b", HttpUtil.HttpMethod.GET, headers, new JSONObject("{\"k\":1}"), null);

        assertEquals("[GET null, PUT null, DELETE null, GET d1]", methods.toString());
        // The parameter object {"k":1} becomes the query k=1 on the GET to /b.
        assertEquals("/b?k=1", paths.get(3));
    }

    @Test
    public void httpsWithTheSslPreferenceOffRefusesAServerThatNoAuthorityVouchesFor() throws Exception {
        File store = new File(System.getProperty("java.io.tmpdir"), "self-signed-" + System.nanoTime() + ".p12");
        // waitFor makes sure keytool has written the PKCS12 store before it is loaded. The store
        // holds an RSA key pair for CN=localhost.
        new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "server", "-keyalg", "RSA",
                "-dname", "CN=localhost", "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "secret").start().waitFor();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            keys.load(in, "secret".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "secret".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("localhost", 18091), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        https.start();
        try {
            // A server that no authority vouches for must fail like an unreachable one, with
            // NetworkException "Network unavailable".
            new HttpUtil().doJsonHttpCall(app, "https://localhost:18091/a", HttpUtil.HttpMethod.POST, new Bundle(), new JSONObject(), null);
            fail("a self-signed certificate was accepted");
        } catch (NetworkException e) {
            assertEquals("Network unavailable", e.getMessage());
        } finally {
            // Runs whether or not the call fails, so the port is freed and the temporary keystore
            // deleted.
            https.stop(0);
            store.delete();
        }
    }

    /**
     * A statistics POST to the answering server. Each call returns a new request, so repeated
     * sends do not share one object.
     */
    private ServerRequest request() {
        return new ServerRequest(false, ListenerContract.RequestContext.UPDATE_STATISTICS, new JSONObject(), null,
                "http://localhost:18090", HttpUtil.HttpMethod.POST);
    }

    @Test
    public void dispatcherQueuesARequestWhileAnotherRuns() throws Exception {
        // Set before the first send, so that request stays open at the server until release is
        // counted down.
        hold = true;
        RequestDispatcher dispatcher = RequestDispatcher.getInstance(new ListenerContract((SmartMobileApplication) app, ""), app);
        Outcome outcome = new Outcome();

        // Two sends under the key "stats". Only the first reaches the server, and 300 ms later the
        // count is still 1, so the second is queued.
        dispatcher.sendRequest("stats", request(), outcome);
        dispatcher.sendRequest("stats", request(), outcome);
        await("the first request", () -> arrivals.get() == 1);
        Thread.sleep(300);
        assertEquals(1, arrivals.get());

        // With the extra true argument, this third request starts at once despite the one still
        // held, bringing the arrivals to 2.
        dispatcher.sendRequest("stats", request(), outcome, true);
        await("the request started at once", () -> arrivals.get() == 2);

        // Opening the latch lets the held requests answer. The queued one then goes out, so there
        // are three arrivals and three outcomes.
        release.countDown();
        await("all three answered", () -> outcome.count() == 3);
        assertEquals(3, arrivals.get());
    }

    @Test
    public void dispatcherAnswersAMissingRequestWithNetworkUnavailable() {
        Outcome outcome = new Outcome();

        // A null request still gets an answer: onError with "Network unavailable", delivered
        // before sendRequest returns, since the result is read at once.
        RequestDispatcher.getInstance(new ListenerContract((SmartMobileApplication) app, ""), app).sendRequest("info", null, outcome);

        assertEquals("error Network unavailable", outcome.ends.get(0));
    }
}
