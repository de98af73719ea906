/*
 * Checks what the app does when it starts. This covers the Application's fields from the manifest
 * and from stored preferences, and the resource ids. Through Page.open it also covers the launch
 * URL, push-message launch, first-run setup, the location permission answer and the Play services
 * dialog. Each test relies on AppTestBase's reset, so statics set by one start do not leak into
 * the next.
 */
package com.jalbero.smart.mobile.android.ioref;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.jalbero.smart.mobile.AppTestBase;
import com.jalbero.smart.mobile.Page;
import com.jalbero.smart.mobile.android.ioref.geoFencing.GeofenceLocationRequesterService;
import com.jalbero.smart.mobile.android.ioref.net.HttpUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Application reading the manifest, and the launcher activity. */
public class AppStartupTest extends AppTestBase {

    /**
     * The activity's own preferences file: the launch reads appLanguage and the notification
     * settings from it and writes firstRun back to it.
     */
    private SharedPreferences settings() {
        return app.getSharedPreferences("SmartCordovaActivity", 0);
    }

    @Test
    public void applicationReadsTheManifestSettings() {
        // The Application ran onCreate when Robolectric created it, so these values come from the
        // manifest meta-data with nothing stored yet.
        assertEquals("http://localhost:18080", SmartMobileApplication.serverUrl);
        assertEquals("http://localhost:18081", SmartMobileApplication.drServerUrl);
        assertEquals("smart", SmartMobileApplication.serverInstanceName);
        assertEquals("1.0.0 (BUILD-57)", SmartMobileApplication.appVersion);
        assertEquals("iw_IL", SessionPreferences.language);
        assertEquals("000000000000", SessionPreferences.senderId);
        assertEquals(Arrays.asList("http://localhost:18080", "http://localhost:18081"), SessionPreferences.getServerUrls(app));
        assertEquals("http://localhost:18080", SmartMobileApplication.activeServerUrl);
        assertTrue(SessionPreferences.geoFenceSetUp);
        assertFalse(SessionPreferences.isSslEnabled(app));
    }

    @Test
    public void everyResourceTheCodeUsesHasTheIdOfRJava() throws Exception {
        // Each name is tried on every R class. Where the field exists, the entry name Resources
        // reports for its id must equal the name, so a mismatch between R.java and the packaged
        // resources fails with type/name as the message.
        for (Class<?> type : new Class<?>[]{R.string.class, R.bool.class, R.drawable.class, R.layout.class, R.raw.class, R.xml.class, R.id.class}) {
            for (String name : new String[]{"default_locale", "version_number", "sender_id", "first_message_title", "first_message_content",
                    "first_message_type", "lat_lng_pattern", "radius_pattern", "pushMessageTitle", "error", "errorNetworkUnavailable",
                    "connected", "disconnected", "add_geofences_result_success", "add_geofences_result_failure", "remove_geofences_intent_success",
                    "remove_geofences_intent_failure", "remove_geofences_id_failure", "default_geo_fence_enabled", "alert_icon", "info_circle",
                    "ic_notification", "dialog_push_message", "smart_trust_store", "config", "alertWrapper", "infoImage", "pushMessageText",
                    "pushMessageTextContent", "btnOpen", "btnClose"}) {
                try {
                    int id = type.getField(name).getInt(null);
                    assertEquals(type.getSimpleName() + "/" + name, name, app.getResources().getResourceEntryName(id));
                } catch (NoSuchFieldException notOfThisType) {
                    // each name is of one type
                }
            }
        }
        HttpUtil http = new HttpUtil();
        // assertSame passes only if both calls return the same object, so the trust-store client
        // is built once and then reused.
        assertSame("the trust store loads", http.getTrustStoreClient(), http.getTrustStoreClient());
    }

    @Test
    public void storedServerListAndGeofenceSettingWinOverTheManifest() {
        // Stored values are written first and onCreate is run again by hand. The reversed list
        // then makes 18081 the active server, and the stored false overrides the manifest's
        // geofence setting.
        SessionPreferences.setServerUrls(app, new ArrayList<String>(Arrays.asList("http://localhost:18081", "http://localhost:18080")));
        SessionPreferences.setGeoFenceEnabled(app, false);

        ((SmartMobileApplication) app).onCreate();

        assertEquals("http://localhost:18081", SmartMobileApplication.activeServerUrl);
        assertFalse(SessionPreferences.geoFenceSetUp);
    }

    @Test
    public void launchPageCarriesTheLanguage() {
        Page page = Page.open(new Intent());

        // With nothing stored, the manifest language iw_IL becomes locale=he in the URL and is
        // saved as appLanguage; storedSettingsAreReadAtStart shows en_US giving locale=en.
        assertEquals("file:///android_asset/www/index.html?locale=he", shadowOf(page.webView).getLastLoadedUrl());
        assertEquals("iw_IL", settings().getString("appLanguage", ""));
    }

    @Test
    public void openedFromAPushMessageTheLaunchPageShowsIt() {
        Page page = Page.open(new Intent().putExtra("showPushMessage", "42"));

        // The extra's id becomes messageDetailsPage, openApp=true takes the place of the locale
        // parameter, and the first broadcast the app sent carries the AlertDialogBroadcastReceiver
        // action.
        assertEquals("file:///android_asset/www/index.html?messageDetailsPage=42&openApp=true", shadowOf(page.webView).getLastLoadedUrl());
        assertEquals("com.jalbero.smart.mobile.android.controllers.AlertDialogBroadcastReceiver",
                shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void storedSettingsAreReadAtStart() {
        // Settings not stored here, such as notificationsSound, keep the true that AppTestBase
        // restores; off for reciveMessages turns receiving off.
        settings().edit().putString("appLanguage", "en_US").putString("reciveMessages", "off")
                .putBoolean("guidelinesSound", false).putBoolean("notificationsVibrate", false).commit();

        Page page = Page.open(new Intent());

        assertEquals("file:///android_asset/www/index.html?locale=en", shadowOf(page.webView).getLastLoadedUrl());
        assertFalse(SessionPreferences.receiveMessagesEnabled);
        assertFalse(SessionPreferences.guidelinesSoundEnabled);
        assertFalse(SessionPreferences.notificationsVibrateEnabled);
        assertTrue(SessionPreferences.notificationsSoundEnabled);
    }

    @Test
    public void firstRunSetupRunsOnceTheLoginWizardHasEnded() {
        SessionPreferences.setLoginWizardEnded(app, true);
        grantLocation();

        Page.open(new Intent());

        // getBooleanExtra defaults to true here, so the assertion below passes only if the app put
        // startRefresh false explicitly.
        Intent started = nextStartedService(GeofenceLocationRequesterService.class);
        assertNotNull(started);
        assertFalse(started.getBooleanExtra("startRefresh", true));
        assertEquals("-1", MessageStore.getInstance().newsMessages.optJSONObject(0).optString("id"));
        assertFalse(settings().getBoolean("firstRun", true));
    }

    @Test
    public void withoutTheLoginWizardThereIsNoFirstRunSetup() {
        Page.open(new Intent());

        // nextStartedService drains the whole queue before returning null, so no start of that
        // service happened at all during the launch.
        assertNull(nextStartedService(GeofenceLocationRequesterService.class));
        assertEquals(0, MessageStore.getInstance().allMessages.length());
    }

    @Test
    public void locationPermissionAnswerStartsOrStopsTheGeofenceService() {
        SessionPreferences.setLoginWizardEnded(app, true);
        Page page = Page.open(new Intent());
        String[] permission = {android.Manifest.permission.ACCESS_FINE_LOCATION};

        // The same activity gets a grant and then a denial: the grant starts the service, and the
        // denial must stop that same service class.
        page.activity.onRequestPermissionsResult(123, permission, new int[]{PackageManager.PERMISSION_GRANTED});
        assertNotNull(nextStartedService(GeofenceLocationRequesterService.class));

        page.activity.onRequestPermissionsResult(123, permission, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(GeofenceLocationRequesterService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void afterADenialTheLocationPermissionIsAskedForAgain() {
        SessionPreferences.setLoginWizardEnded(app, true);
        // With the rationale flag set for fine location, the launch asks for the permission again
        // instead of starting the geofence service.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(android.Manifest.permission.ACCESS_FINE_LOCATION, true);

        Page page = Page.open(new Intent());

        assertNull(nextStartedService(GeofenceLocationRequesterService.class));
        assertEquals(android.Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(page.activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void anEarlierScreenStoppingAfterASecondLaunchLeavesTheNewOneStarted() {
        Page first = Page.open(new Intent());
        Page second = Page.open(new Intent().putExtra("showPushMessage", "42"));

        // Pausing and stopping the first screen after the second one started must leave the static
        // started flag true.
        first.controller.pause().stop();

        assertTrue(SmartCordovaActivity.isStarted());
    }

    @Test
    public void missingPlayServicesShowTheErrorDialogOnResume() {
        // No Play services package is installed by default here, so the resume during setup shows
        // an error dialog.
        Page.open(new Intent());

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
    }

    @Test
    public void installedPlayServicesShowNoDialog() {
        installPlayServices();

        Page.open(new Intent());

        assertNull(ShadowDialog.getLatestDialog());
    }
}
