/*
 * Opens SmartCordovaActivity with Robolectric and speaks Cordova's JavaScript-to-native bridge
 * from the test. The constructor sends gap_init through the WebView's chrome client to get the
 * bridge secret, then looks up the _cordovaNative interface. exec calls a plugin under a generated
 * callback id; results drains the bridge's queued replies and filters them by id; awaitResult
 * waits on the main looper until one arrives. Every reply, exec's direct return included, is split
 * into the messages list, which only grows, so a callback's results accumulate over the page's
 * life.
 */
package com.jalbero.smart.mobile;

import android.content.Intent;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import com.jalbero.smart.mobile.android.ioref.SmartCordovaActivity;

import org.apache.cordova.ExposedJsApi;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The launch page's side of Cordova's bridge, driven as cordova.js drives it: gap_init through
 * the web chrome client's prompt, then exec and retrieveJsMessages on _cordovaNative.
 */
public class Page {

    public final ActivityController<SmartCordovaActivity> controller;
    public final SmartCordovaActivity activity;
    public final WebView webView;
    private final ExposedJsApi bridge;
    /**
     * The number the activity answered gap_init with; every exec and retrieveJsMessages call
     * passes it back.
     */
    private final int secret;
    private final List<String> messages = new ArrayList<String>();
    /**
     * Counts exec calls across all services, so ids stay unique per page: the first call to a
     * service X gets X1, and the next call to a service Y gets Y2.
     */
    private int callbacks;

    /** Android starting the launcher activity with this Intent; the page then opens the bridge. */
    public static Page open(Intent intent) {
        return new Page(Robolectric.buildActivity(SmartCordovaActivity.class, intent).setup());
    }

    private Page(ActivityController<SmartCordovaActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
        this.webView = (WebView) activity.findViewById(100);
        // The prompt's confirm callback does nothing; the activity's answer is read back from the
        // result object afterwards.
        JsPromptResult prompt = new JsPromptResult(result -> { });
        shadowOf(webView).getWebChromeClient().onJsPrompt(webView, "file:///android_asset/www/index.html", "", "gap_init:0", prompt);
        // parseInt throws if the activity did not answer the prompt with a number, so a bridge
        // that never opened fails the constructor.
        this.secret = Integer.parseInt(prompt.getStringResult());
        this.bridge = (ExposedJsApi) shadowOf(webView).getJavascriptInterface("_cordovaNative");
    }

    /** cordova.exec(service, action, args); returns the callback id. */
    public String exec(String service, String action, String argsJson) throws Exception {
        String callbackId = service + (++callbacks);
        unpack(bridge.exec(secret, service, action, callbackId, argsJson));
        return callbackId;
    }

    /** The results sent to the callback so far, each as "S01 sOK": status part, then payload. */
    public List<String> results(String callbackId) throws Exception {
        // retrieveJsMessages with false is called until it returns null, and each batch is
        // unpacked before filtering, so results always sees everything queued so far.
        for (String packed; (packed = bridge.retrieveJsMessages(secret, false)) != null; ) {
            unpack(packed);
        }
        List<String> results = new ArrayList<String>();
        for (String message : messages) {
            // The limit of 3 keeps spaces inside the payload: "S01 Foo1 sOK" splits into S01, Foo1
            // and sOK, and for callback Foo1 it yields "S01 sOK".
            String[] parts = message.split(" ", 3);
            if (parts.length == 3 && parts[1].equals(callbackId)) {
                results.add(parts[0] + " " + parts[2]);
            }
        }
        return results;
    }

    /** Messages come packed as "<length> <message>" each, exec's answer included. */
    private void unpack(String packed) {
        // Stops at the end or at a '*' where a length would begin. For "3 abc5 hello" it adds
        // "abc" then "hello", with at moving from 0 to 5 to 12.
        for (int at = 0; packed != null && at < packed.length() && packed.charAt(at) != '*'; ) {
            int space = packed.indexOf(' ', at);
            int length = Integer.parseInt(packed.substring(at, space));
            messages.add(packed.substring(space + 1, space + 1 + length));
            at = space + 1 + length;
        }
    }

    /** The first result sent to the callback, waiting for it as the page would. */
    public String awaitResult(String callbackId) throws Exception {
        // Each poll drains the bridge again; the first matching message is returned even if more
        // have arrived.
        AppTestBase.await("a result for " + callbackId, () -> !results(callbackId).isEmpty());
        return results(callbackId).get(0);
    }
}
