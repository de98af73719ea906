/*
 * Hosts the Cordova web view as the app's main screen. onCreate finishes any earlier instance held
 * in the static current field, runs one-time setup once the login wizard has ended, and copies
 * stored settings into SessionPreferences' static fields. It then loads either a pushed message's
 * details page or the start page with a locale. The location permission decides whether
 * GeofenceLocationRequesterService is started or stopped, and every resume checks Google Play
 * Services. The static started flag and getSegments let other classes read state without holding
 * an activity.
 */
package com.jalbero.smart.mobile.android.ioref;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.jalbero.smart.mobile.android.ioref.activityDetection.ActivityRequester;
import com.jalbero.smart.mobile.android.ioref.geoFencing.GeofenceLocationRequesterService;
import com.jalbero.smart.mobile.android.ioref.geoLocation.GpsTracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.cordova.CordovaActivity;
import org.json.JSONArray;
import org.json.JSONException;

public class SmartCordovaActivity extends CordovaActivity
{
    Context appContext;
    protected SmartMobileApplication application;

    /**
     * This must be a compile-time constant so it can serve as the case label in
     * onRequestPermissionsResult; the same value is passed when the permission is requested.
     */
    private final int locationPermissionRequestCode = 123;

    /**
     * Static, so it is shared by every instance. It is true between onStart and onStop of the
     * current instance, and other classes read it through isStarted().
     */
    private static boolean started = false;

    /**
     * onCreate sets this to the newest instance, and onStop compares against it.
     */
    public static Activity current = null;

    @Override
    public void onCreate(Bundle savedInstanceState){
        // The parent's init() is called explicitly because this class overrides init() with an
        // empty body. It must run before loadLaunchUrl, which needs the web view.
        super.onCreate(savedInstanceState);

        // create an instance of the CordovaWebView
        super.init();

        // Finishing the old instance makes its onStop run after this one's onStart, which is why
        // onStop checks current before clearing started.
        if(current != null){
            current.finish();
        }
        current = this;

        appContext = getApplicationContext();
        //get the application instance
        application = SmartMobileApplication.getInstance();

        // The same SmartCordovaActivity file also holds firstRun, segments and the push
        // registration id.
        SharedPreferences settings = getSharedPreferences("SmartCordovaActivity", Context.MODE_PRIVATE);

        //run the first-run setup once the login wizard has ended
        if(SessionPreferences.isLoginWizardEnded(appContext)) runFirstRunSetup();

        // read settings from sharedPreferences
        loadSettings(settings);

        // load url
        loadLaunchUrl();
    }

    private void loadLaunchUrl() {
        // A notification that opens the app puts a message id in the showPushMessage extra; when
        // it is present, the details page is loaded instead of the start page. Example: id 42
        // gives the inherited launchUrl plus ?messageDetailsPage=42&openApp=true.
        String messageId = getIntent().getStringExtra("showPushMessage");
        if(messageId != null && !messageId.equals("")){
            Log.i("ioref", "Intent started by opening push message id = " + messageId);

            //notify the alert dialog receiver, then open the message details page
            sendAlertDialogBroadcast();
            super.loadUrl(launchUrl + "?messageDetailsPage=" + messageId + "&openApp=true");

        }else{
            // Otherwise the start page gets a two-letter language code, so en_US gives ?locale=en.
            super.loadUrl(launchUrl + "?locale=" + this.getLanguageCode());
        }
    }

    private String getLanguageCode() {
        // iw_IL maps to he, and any other value gives its first two characters, so a language
        // shorter than two characters makes substring throw.
        return SessionPreferences.language.equals("iw_IL") ? "he":SessionPreferences.language.substring(0, 2);
    }

    private void sendFirstMessage() {
        // Nothing is added when the first_message_title resource is an empty string. The timestamp
        // uses the device time zone with an offset such as +0200.
        if (!"".equals(appContext.getString(R.string.first_message_title))) {
            SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZ");
            MessageStore.getInstance().addMessage(appContext.getString(R.string.first_message_type), dateFormatter.format(new Date()), "-1", appContext.getString(R.string.first_message_title), appContext.getString(R.string.first_message_content), null);
        }
    }

    /**
     * onCreate calls this only after the login wizard has ended. The permission request happens on
     * every call, but the firstRun flag is cleared before the remaining steps, so activity updates
     * and the first message run only on the first call that finds firstRun unset, even if a later
     * step throws.
     */
    public void runFirstRunSetup(){
        requestLocationPermission();
        SharedPreferences settings = getSharedPreferences("SmartCordovaActivity", Context.MODE_PRIVATE);
        boolean firstRun = settings.getBoolean("firstRun", true);
        if (firstRun)
        {
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("firstRun", false);
            editor.commit();

            //start activity detection when geo-fencing is set up
            if (SessionPreferences.geoFenceSetUp) {
                // geoFenceSetUp holds the stored geo-fence setting that SmartMobileApplication
                // loaded at startup.
                ActivityRequester ar = new ActivityRequester(appContext);
                ar.startUpdates();
            }

            sendFirstMessage();
        }
    }

    // the web view is initialized in onCreate through super.init()
    @Override
    public void init(){
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs on every resume, so an unavailable Google Play Services is reported each time
        // the activity comes back to the foreground.
        checkPlayServices();

    }

    @Override
    protected void onStart() {
        super.onStart();
        started = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An earlier instance, finished by a second launch, stops after the new one has started.
        if (current == this) started = false;
        // GpsTracker's static instance is dropped on every stop, whichever instance is stopping.
        GpsTracker.instance = null;
    }

    public static boolean isStarted() {
        return started;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


    }


    /**
     * Check the device for Google Play Services. If they are unavailable but
     * recoverable, display the error dialog; otherwise finish the activity.
     */
    private void checkPlayServices() {
        int errorCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (errorCode != ConnectionResult.SUCCESS)
        {
            Log.d("ioref", "google play services is unavailable , error code " + errorCode);

            if (GooglePlayServicesUtil.isUserRecoverableError(errorCode))
            {
                // the error can be resolved by the user
                Dialog googlePlayMissingDialog = GooglePlayServicesUtil.getErrorDialog(errorCode,this,9000);
                googlePlayMissingDialog.show();

            } else
            {
                Log.i("ioref", "This device is not supported.");
                finish();
            }
        }
        else
        {
            Log.d("ioref", "GooglePlayServices is available ");
        }
    }

    private void requestLocationPermission()
    {
        // If the permission is already granted, the service starts now. Otherwise it is asked for,
        // again after a denial, and the answer arrives in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            android.support.v4.app.ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, locationPermissionRequestCode);
        }
        else
        {
            startGeofenceService();
        }
    }

    private void startGeofenceService()
    {
        // Starting a service that is already running only delivers this intent again; no second
        // service is created.
        Intent serviceIntent = new Intent(appContext, GeofenceLocationRequesterService.class);
        serviceIntent.putExtra("startRefresh", false);
        appContext.startService(serviceIntent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case locationPermissionRequestCode: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startGeofenceService();
                } else {
                    //stop the geofence service
                    Intent serviceIntent = new Intent(appContext, GeofenceLocationRequesterService.class);
                    serviceIntent.putExtra("startRefresh", false);
                    // stopService matches only on the component, so the startRefresh extra has no
                    // effect on which service stops.
                    appContext.stopService(serviceIntent);
                }
                return;
            }
            // Other request codes go to CordovaActivity's own handling.
            default: super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void loadSettings(SharedPreferences settings){
        // Stored values can only switch a flag off. A reciveMessages value of off, or a stored
        // false, clears the matching SessionPreferences flag; anything else leaves the current
        // value.
        String reciveMessagesStatus = settings.getString("reciveMessages", "notFound");
        if(reciveMessagesStatus.equals("off")) SessionPreferences.receiveMessagesEnabled = false;

        Boolean guidelinesSoundStatus = settings.getBoolean("guidelinesSound", true);
        if(!guidelinesSoundStatus) SessionPreferences.guidelinesSoundEnabled = false;

        Boolean guidelinesVibrateStatus = settings.getBoolean("guidelinesVibrate", true);
        if(!guidelinesVibrateStatus) SessionPreferences.guidelinesVibrateEnabled = false;

        Boolean notificationsSoundStatus = settings.getBoolean("notificationsSound", true);
        if(!notificationsSoundStatus) SessionPreferences.notificationsSoundEnabled = false;

        Boolean notificationsVibrateStatus = settings.getBoolean("notificationsVibrate", true);
        if(!notificationsVibrateStatus) SessionPreferences.notificationsVibrateEnabled = false;

        // When no appLanguage is stored, the language SmartMobileApplication set from its
        // default_locale resource is saved, so later launches keep it even if the resource
        // changes.
        String appLanguage = settings.getString("appLanguage", "notFound");
        if(!appLanguage.equals("notFound")) {
            SessionPreferences.language = appLanguage;
        }else{
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("appLanguage", SessionPreferences.language);
            editor.commit();
        }
    }

    /**
     * Static, so it reaches the preferences through the application instance and throws if
     * SmartMobileApplication.getInstance() is still null. It returns an empty array when nothing
     * is stored or when the stored text is not a JSON array.
     */
    public static JSONArray getSegments() {
        SharedPreferences settings = SmartMobileApplication.getInstance().getSharedPreferences("SmartCordovaActivity", Context.MODE_PRIVATE);
        String segments = settings.getString("segments", "notFound");

        JSONArray segmentsJSON;
        if(segments.equals("notFound")) {
            segmentsJSON = new JSONArray();
        } else {
            try {
                segmentsJSON = new JSONArray(segments);
            } catch (JSONException e) {
                e.printStackTrace();
                segmentsJSON = new JSONArray();
            }
        }
        return segmentsJSON;
    }

    private void sendAlertDialogBroadcast(){
        // An implicit broadcast that carries only the action; every receiver registered for that
        // action string gets it before the message page loads.
        Intent myIntent = new Intent();
        myIntent.setAction("com.jalbero.smart.mobile.android.controllers.AlertDialogBroadcastReceiver");
        sendBroadcast(myIntent);
    }
}
