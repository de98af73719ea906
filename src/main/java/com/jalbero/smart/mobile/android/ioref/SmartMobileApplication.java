/*
 * Starts the process by reading the manifest meta-data into static fields and stored preferences:
 * server URLs, instance name, debug and SSL flags, build label, push sender id and the geo-fence
 * default. SessionPreferences and SmartCordovaActivity read these statics later, so onCreate must
 * finish first. It keeps a static reference to itself for getInstance, and it creates an
 * ApiRequests helper and a MediaPlayer on first request.
 */
package com.jalbero.smart.mobile.android.ioref;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.jalbero.smart.mobile.android.ioref.api.ApiRequests;
import com.jalbero.smart.mobile.android.ioref.util.AppLogger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class SmartMobileApplication extends Application
{
    private static final String TAG = SmartMobileApplication.class.getSimpleName();

    /**
     * serverUrl is the manifest value. activeServerUrl is chosen in onCreate, from the stored
     * server URLs when any exist.
     */
    public static String serverUrl = "";
    public static String activeServerUrl = "";
    public static String drServerUrl = "";
    public static String serverInstanceName = "default";
    public static String appVersion = "1.0.0";

    /**
     * This is assigned as the last step of onCreate, so getInstance returns null until then,
     * including for calls made from inside onCreate.
     */
    private static SmartMobileApplication instance;

    private ApiRequests serviceHelper;

    /**
     * A static reference to the current activity.
     */
    private static SmartCordovaActivity currentActivity;

    private MediaPlayer mediaPlayer;


    private ContextHandler messageHandler;

    /**
     * With no meta-data block, ai.metaData is null. The NullPointerException from bundle is
     * caught, the remaining settings keep their defaults, and instance is still assigned.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        messageHandler = new ContextHandler(this);

        try
        {
            Context context = getApplicationContext();
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            if(bundle.containsKey("server_instance_name")){
                serverInstanceName = bundle.get("server_instance_name").toString();
            }
            if(bundle.containsKey("server_url")){
                serverUrl = bundle.getString("server_url");
            }
            if(bundle.containsKey("dr_server_url")){
                drServerUrl = bundle.getString("dr_server_url");
            }

            // With nothing stored, the manifest server_url becomes active and, if a DR URL exists,
            // the list [server_url, dr_server_url] is saved. Later launches take the first stored
            // entry. Example: A and B are stored as A,B, and the next launch uses A.
            if(SessionPreferences.getFirstServerUrl(getApplicationContext()).isEmpty()){
                if(bundle.containsKey("server_url")){
                    activeServerUrl = bundle.getString("server_url");
                }
                // Without a DR URL nothing is stored, so every launch takes the manifest value
                // again.
                if(!drServerUrl.isEmpty()) {
                    ArrayList<String> listServerUrls = new ArrayList<String>();
                    listServerUrls.add(activeServerUrl);
                    listServerUrls.add(drServerUrl);
                    SessionPreferences.setServerUrls(context, listServerUrls);
                }
            }else{
                activeServerUrl = SessionPreferences.getFirstServerUrl(getApplicationContext());
            }

            //load the language from the default locale string
            SessionPreferences.language = this.getResources().getString(R.string.default_locale);

            // The debug_mode meta-data overwrites the stored flag on every launch. Without it the
            // stored value stays, and that defaults to true.
            if(bundle.containsKey("debug_mode")){
                SessionPreferences.setDebugMode(getApplicationContext(),bundle.getBoolean("debug_mode"));
            }

            if(bundle.containsKey("build_number")){
                String buildNumberString = "";
                // Bundle.getInt returns 0 when the value is missing or not an int, which shows as
                // DEBUG. A value of 57 would give the version_number resource followed by
                // (BUILD-57).
                int buildNumber = bundle.getInt("build_number");
                if(buildNumber == 0){
                    buildNumberString = "DEBUG";
                }else{
                    buildNumberString = "BUILD-" + String.valueOf(buildNumber);
                }
                appVersion = this.getResources().getString(R.string.version_number) + " (" + buildNumberString + ")";
            }

            if(bundle.containsKey("use_ssl")) {
                SessionPreferences.setSslEnabled(this.getApplicationContext(), bundle.getBoolean("use_ssl"));
            }


            // isDebugMode reads the flag that may have just been written above, so the meta-data
            // decides whether logging starts on this launch.
            if(isDebugMode() && !SessionPreferences.isLogCatStarted(getApplicationContext())) {
                //start writing the log file once in debug mode
                AppLogger.info(TAG, "*****************Logger Started*************");
                AppLogger.writeLogFile(context);
                SessionPreferences.setLogCatStarted(getApplicationContext(), true);
            }

            // The meta-data value must contain a colon, and the second piece is used, so x:y gives
            // y and x:y:z also gives y. An empty value, a value with no colon, or one like x: (a
            // single piece) falls back to the sender_id string resource.
            if(bundle.containsKey("sender_id") && !bundle.getString("sender_id").isEmpty() && bundle.getString("sender_id").split(":").length > 1){
                //sender id from the metadata, given with a prefix before ":" which is removed here
                SessionPreferences.senderId = bundle.getString("sender_id").split(":")[1];
            }else{
                //otherwise the sender id from the string resources
                SessionPreferences.senderId = context.getString(R.string.sender_id);
            }

            //load geo-fence enabled setting from resource file by default
            SessionPreferences.defaultGeoFenceEnabled = this.getResources().getBoolean(R.bool.default_geo_fence_enabled);
            // The default has to be set first, because isGeoFenceEnabled falls back to it when no
            // value is stored.
            SessionPreferences.geoFenceSetUp = SessionPreferences.isGeoFenceEnabled(context);

        }
        catch (PackageManager.NameNotFoundException nameNotFoundException)
        {
            nameNotFoundException.printStackTrace();
        }
        catch(NullPointerException nullPointerException)
        {
            nullPointerException.printStackTrace();
        }

        instance = this;
    }

    public static SmartMobileApplication getInstance()
    {
        return instance;
    }

    /**
     * Holds its context only through a WeakReference. Its dispatchMessage replaces Handler's
     * default dispatch, and with no case labels every message, including posted Runnables, is
     * dropped.
     */
    static class ContextHandler extends Handler {
        private final WeakReference<Context> contextRef;

        ContextHandler(Context context){
            this.contextRef = new WeakReference<Context>(context);
        }

        @Override
        public void dispatchMessage(Message msg) {
            switch (msg.what) {
            }
        }
    }

    /**
     * Create new ServiceHelper instance
     */
    private void createServiceHelper()
    {
        // Passes the static instance, which is null if this runs before onCreate has finished.
        this.serviceHelper = new ApiRequests(instance);
    }

    /**
     * Get the ServiceHelper instance, creating it if needed
     * @return ServiceHelper
     */
    public ApiRequests getServiceHelper()
    {
        if(this.serviceHelper == null)
        {
            createServiceHelper();
        }
        return this.serviceHelper;
    }

    /**
     * Get the current activity.
     * @return current activity
     */
    public static SmartCordovaActivity getCurrentActivity()
    {
        return currentActivity;
    }

    /**
     * Set current activity.
     * @param newActivity The newly activated or resumed activity
     */
    public static void setCurrentActivity(SmartCordovaActivity newActivity)
    {
        currentActivity = newActivity;
    }

    /**
     * Create new MediaPlayer instance
     */
    private void createMediaPlayer()
    {
        this.mediaPlayer = new MediaPlayer();
    }

    /**
     * Get the MediaPlayer instance, creating it if needed
     * @return MediaPlayer
     */
    public MediaPlayer getMediaPlayer()
    {
        // One player is kept for the whole process, and every caller shares it.
        if(mediaPlayer == null)
        {
            createMediaPlayer();
        }
        return mediaPlayer;
    }

    /**
     * Check if application is in the debug mode
     * @return True if application is in the debug mode
     */
    public boolean isDebugMode(){
        return SessionPreferences.isDebugMode(getApplicationContext());
    }

    /**
     * Get the application version info
     */
    public String getAppVersion(){
        // Returns the package's versionName, or 0 when the lookup fails; this differs from the
        // static appVersion that onCreate builds from resources.
        Context context = getApplicationContext();
        String versionName = "0";
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }
}
