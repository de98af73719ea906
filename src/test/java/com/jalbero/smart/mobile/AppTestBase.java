/*
 * Sets up and tears down the shared host for every app test. Before each test it starts two
 * StandInServer instances on ports 18080 and 18081, both serving the same areas file. It also
 * gives media playback default info and reports the launcher activity as the top task. After each
 * test it waits for the app's request worker threads to end, stops both servers, and clears the
 * app's and WorkManager's static state through reflection, so the next test starts from the
 * Application alone. The helpers let subclasses grant location, install Play services, start
 * WorkManager, catch and run started services, and feed locations; await is the wait loop they and
 * Page share.
 */
package com.jalbero.smart.mobile;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import androidx.startup.InitializationProvider;

import com.jalbero.smart.mobile.android.ioref.SmartCordovaActivity;
import com.jalbero.smart.mobile.android.ioref.geoLocation.GpsTracker;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.Callable;

import serverstub.StandInServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of every test: the app as Robolectric starts it from the manifest, the
 * stand-in server and its DR instance at the manifest's addresses, and the app's singletons
 * dropped after each test, as a new process would have them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * The Application Robolectric built from the manifest for this test, already past onCreate;
     * every system service and shadow below is taken from it.
     */
    protected Application app;
    protected StandInServer server;
    protected StandInServer drServer;

    @Before
    public void startHost() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Ports 18080 and 18081 are the ones in the server_url and dr_server_url values that
        // AppStartupTest asserts, so the app's requests reach these servers. Each starts with an
        // empty ArrayList and reads areas.json relative to the working directory.
        server = new StandInServer(18080, new ArrayList<String>(), new File("stubs/server/areas.json"));
        drServer = new StandInServer(18081, new ArrayList<String>(), new File("stubs/server/areas.json"));
        server.start();
        drServer.start();
        // Without a provider, ShadowMediaPlayer has no info for a data source; this gives every
        // source a default MediaInfo so the app's players can be prepared.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo());
        // ActivityManager task queries made by the app during the test then return
        // SmartCordovaActivity as the top activity.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, SmartCordovaActivity.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
    }

    @After
    public void stopHost() throws Exception {
        // Live threads are matched by the class-name suffix of RequestDispatcher's worker. Waiting
        // first means no request is still in flight when the servers stop and RequestDispatcher's
        // instance is cleared below. await also idles the main looper meanwhile, so callbacks the
        // workers post can run.
        await("the app's server requests to end", () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> thread.getClass().getName().endsWith("RequestDispatcher$RequestWorker")));
        server.stop();
        drServer.stop();
        String root = "com.jalbero.smart.mobile.";
        // Each of these classes holds its singleton in a static field named instance; nulling it
        // makes the next getInstance create one again, which MessageStoreTest relies on to reload
        // stored lists.
        for (String name : new String[]{"android.ioref.MessageStore", "android.ioref.net.ServerApi", "android.ioref.d.SubdomainCache",
                "android.ioref.net.NetworkStatus", "android.ioref.net.RequestDispatcher", "android.ioref.geoFencing.GeofenceManager",
                "android.ioref.geoFencing.GeofenceStore", "android.ioref.geoFencing.GeofenceRemover", "android.ioref.geoLocation.GpsTracker"}) {
            setStatic(root + name, "instance", null);
        }
        setStatic(root + "android.ioref.SmartCordovaActivity", "current", null);
        setStatic(root + "android.ioref.SmartCordovaActivity", "started", false);
        setStatic(root + "android.ioref.SmartMobileApplication", "currentActivity", null);
        setStatic(root + "android.ioref.geoLocation.GeoLocation", "callbackContext", null);
        setStatic(root + "plugins.nativeToJsEvents.NativeToJsEvents", "callbackContext", null);
        setStatic(root + "plugins.getShelterEstimateTime.GetShelterEstimateTime", "pluginCallback", null);
        // These flags and the token are statics that outlive a test in the same JVM, and a test
        // such as storedSettingsAreReadAtStart turns some off, so they are set back before the
        // next test.
        for (String flag : new String[]{"receiveMessagesEnabled", "guidelinesSoundEnabled", "guidelinesVibrateEnabled",
                "notificationsSoundEnabled", "notificationsVibrateEnabled"}) {
            setStatic(root + "android.ioref.SessionPreferences", flag, true);
        }
        setStatic(root + "android.ioref.SessionPreferences", "token", "");
        // WorkManager and androidx.startup keep their own static singletons; clearing them lets
        // startWorkManager initialise again in a later test rather than find an instance tied to
        // the previous Application.
        setStatic("androidx.work.impl.WorkManagerImpl", "sDefaultInstance", null);
        setStatic("androidx.work.impl.WorkManagerImpl", "sDelegatedInstance", null);
        setStatic("androidx.startup.AppInitializer", "sInstance", null);
    }

    /**
     * Class.forName and getDeclaredField throw if a name here no longer matches the app's code,
     * which fails stopHost. Field.set unboxes a Boolean for the primitive boolean flags.
     */
    protected static void setStatic(String className, String field, Object value) throws Exception {
        Field f = Class.forName(className).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Runs the main looper until the condition holds, as the device's main thread would. */
    protected static void await(String what, Callable<Boolean> condition) throws Exception {
        // Polls for at most 15 seconds. Each round runs every due main-looper task, then checks
        // the condition, then sleeps 20 ms so background threads can progress. On timeout the test
        // fails with the given description.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("Timed out waiting for " + what);
    }

    /** The user granted location (and activity recognition) to the app, and network location is on. */
    protected void grantLocation() {
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACTIVITY_RECOGNITION);
    }

    /** The device has Google Play services installed. */
    protected void installPlayServices() {
        // The PackageInfo carries the Play services package name, and its ApplicationInfo is
        // enabled. installedPlayServicesShowNoDialog shows this is enough for the app to see the
        // package; without it, missingPlayServicesShowTheErrorDialogOnResume gets the dialog.
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.gms";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.enabled = true;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** What androidx.startup's provider does when the app's process starts. */
    protected static void startWorkManager() {
        // Creating the provider runs the initializers declared for androidx.startup in the
        // manifest, which is how WorkManager gets its default instance in these tests.
        Robolectric.setupContentProvider(InitializationProvider.class);
    }

    /** The next service start the app asked for, of the given class, or null. */
    protected Intent nextStartedService(Class<? extends Service> service) {
        // Drains the queue of started services. Intents of other classes, or without a component,
        // are consumed and lost, so a caller that needs two different starts must ask for them in
        // the order they happened.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(service.getName())) {
                return intent;
            }
        }
        return null;
    }

    /** Android creating the service and handing it the start Intent. */
    protected static <S extends Service> S runService(Class<S> service, Intent intent) {
        // Robolectric calls onCreate, then onStartCommand with flags 0 and start id 1, and returns
        // the service instance without destroying it.
        return Robolectric.buildService(service, intent).create().startCommand(0, 1).get();
    }

    /** A fix taken just now, as the app's GpsTracker last saw it. */
    protected static Location knownFix(double latitude, double longitude) {
        // Unlike simulateFix, this hands the location straight to GpsTracker's singleton instead
        // of going through LocationManager; no accuracy or speed is set.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        GpsTracker.getInstance().updateLastKnownLocation(location);
        return location;
    }

    /** The device's location provider reporting a fix. */
    protected void simulateFix(String provider, double latitude, double longitude, float accuracy, float speed) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setSpeed(speed);
        location.setTime(System.currentTimeMillis());
        // Both the wall-clock time and the elapsed-realtime nanos are set to now, so code that
        // measures a location's age by either clock sees it as new. ShadowLocationManager then
        // delivers it to the listeners registered for that provider.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }
}
