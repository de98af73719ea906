/*
 * Runs the app's start path once and prints the outcome instead of asserting, so it passes
 * whenever no step throws.
 */
package com.jalbero.smart.mobile.android.ioref;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.startup.InitializationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import serverstub.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app the way Android does, with Robolectric as the host: the stand-in server and
 * its DR instance at the manifest's server_url and dr_server_url, then the manifest's
 * Application, WorkManager's initialisation provider and the launcher activity. Prints what the
 * app's own state shows. Run with: mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // metaData is null when the manifest has no meta-data, and getString would then throw; the
        // ports therefore follow the manifest URLs instead of being fixed here.
        Bundle settings = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA).metaData;
        List<StandInServer> servers = new ArrayList<StandInServer>();
        for (String key : new String[]{"server_url", "dr_server_url"}) {
            // URI.getPort returns -1 for a URL without an explicit port, and that value is what
            // the server would then be given.
            StandInServer server = new StandInServer(URI.create(settings.getString(key)).getPort(), new ArrayList<String>(), new File("stubs/server/areas.json"));
            server.start();
            servers.add(server);
        }
        // The servers are stopped even if setup throws, freeing the ports for other test classes
        // in the same run. Unlike the AppTestBase tests, no static state is reset afterwards.
        try {
            Robolectric.setupContentProvider(InitializationProvider.class);
            SmartCordovaActivity activity = Robolectric.buildActivity(SmartCordovaActivity.class).setup().get();
            WebView webView = (WebView) activity.findViewById(100);

            System.out.println("Loaded page:   " + shadowOf(webView).getLastLoadedUrl());
            System.out.println("Language:      " + SessionPreferences.language);
            System.out.println("Server list:   " + SessionPreferences.getServerUrls(app));
            System.out.println("Active server: " + SmartMobileApplication.activeServerUrl);
        } finally {
            for (StandInServer server : servers) {
                server.stop();
            }
        }
    }
}
