/*
 * Keeps app session state in two places: public static fields that live only as long as the
 * process, and key-value entries in private SharedPreferences files. Most getters and setters open
 * the file named com.jalbero.smart.mobile.android-session, but the push registration id goes to
 * the SmartCordovaActivity file, which that activity also reads its settings from.
 * SmartMobileApplication.onCreate fills the static fields and several stored flags at startup, and
 * SmartCordovaActivity reads them back. updateToken sends a new push token through ServerApi and
 * caches it only after the server answers OK. Every setter writes with commit(), which blocks
 * until the file is written.
 */
package com.jalbero.smart.mobile.android.ioref;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;

import com.jalbero.smart.mobile.android.ioref.net.ServerApi;
import com.jalbero.smart.mobile.android.ioref.util.AppLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaResourceApi;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.ICordovaCookieManager;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SessionPreferences {
    private static final String PREFS_NAME = AppLogger.buildTag("Preferences");
    /**
     * These process-wide switches start true. SmartCordovaActivity.loadSettings can only turn them
     * false from stored settings, never back to true.
     */
    public static Boolean receiveMessagesEnabled = true;
    public static Boolean guidelinesSoundEnabled = true;
    public static Boolean guidelinesVibrateEnabled = true;
    public static Boolean notificationsSoundEnabled = true;
    public static Boolean notificationsVibrateEnabled = true;
    /**
     * SmartMobileApplication replaces this at startup with the stored geo-fence setting.
     * SmartCordovaActivity.runFirstRunSetup starts activity updates only when it is true.
     */
    public static Boolean geoFenceSetUp = true;

    //Default for the geo fence on this application
    //The runtime geo-fence enabled status is the above flag
    public static Boolean defaultGeoFenceEnabled = true;

    /**
     * updateToken does not change this field, because its parameter of the same name shadows it.
     */
    public static String token ="";
    /**
     * SmartMobileApplication overwrites this locale string with a resource value, then
     * SmartCordovaActivity.loadSettings replaces it with a stored appLanguage. getLanguageCode
     * maps iw_IL to he and otherwise takes the first two characters.
     */
    public static String language = "iw_IL";

    //The sender id used for push notification registration
    public static String senderId ="";
    private static final String TAG = SessionPreferences.class.getSimpleName();

    /**
     * Defaults to true when the key has never been written, so debug mode stays on until the
     * manifest's debug_mode meta-data or setDebugMode stores false.
     */
    public static boolean isDebugMode(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.jalbero.smart.mobile.android-session", Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean("PREFERENCE_IS_DEBUG_MODE", true);
    }

    public static void setDebugMode(Context context, boolean debugMode) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.jalbero.smart.mobile.android-session", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("PREFERENCE_IS_DEBUG_MODE", debugMode);
        editor.commit();
    }

    /**
     * SSL is off unless the use_ssl meta-data or setSslEnabled has stored true.
     */
    public static boolean isSslEnabled(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.jalbero.smart.mobile.android-session", Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean("PREFERENCE_USE_SSL", false);
    }

    public static void setSslEnabled(Context context,boolean sslEnabled) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.jalbero.smart.mobile.android-session", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("PREFERENCE_USE_SSL", sslEnabled);
        editor.commit();
    }

    /**
     * Returns an empty string when no UUID has been saved.
     */
    public static String getDeviceUuid(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.jalbero.smart.mobile.android-session", Context.MODE_PRIVATE);
        return sharedPreferences.getString("device_uuid_settings", "");
    }

    public static void setDeviceUuid(Context context, String deviceUuid) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.jalbero.smart.mobile.android-session", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("device_uuid_settings", deviceUuid);
        editor.commit();
    }

    /**
     * Splits the comma-joined string that setServerUrls writes. String.split drops trailing empty
     * pieces, so a stored a,b, gives [a, b]. An empty or missing value gives a list holding one
     * empty string, not an empty list.
     */
    public static ArrayList<String> getServerUrls(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.jalbero.smart.mobile.android-session", Context.MODE_PRIVATE);
        String urls = sharedPreferences.getString("ServerUrls", "");

        ArrayList<String> listUrls = new ArrayList<String>(Arrays.asList(urls.split(",")));

        return listUrls;
    }

    public static void setServerUrls(Context context, ArrayList<String> listServerUrls) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.jalbero.smart.mobile.android-session", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        // Each URL is followed by a comma, including the last one, so [A, B] is stored as A,B, and
        // an empty list as an empty string, which hasServerUrls then reports as false.
        StringBuilder serverUrls = new StringBuilder();
        for (int i=0; i< listServerUrls.size(); i++){
            serverUrls.append(listServerUrls.get(i)).append(",");
        }

        editor.putString("ServerUrls", serverUrls.toString());
        editor.commit();
    }

    public static Boolean hasServerUrls(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.jalbero.smart.mobile.android-session", Context.MODE_PRIVATE);
        String urls = sharedPreferences.getString("ServerUrls", "");

        // Tests only the raw stored text, so any non-empty value counts, even one made only of
        // commas.
        return !urls.isEmpty();
    }

    public static String getFirstServerUrl(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.jalbero.smart.mobile.android-session", Context.MODE_PRIVATE);
        String urls = sharedPreferences.getString("ServerUrls", "");

        String firstUrl = "";
        // With nothing stored this returns an empty string, which SmartMobileApplication.onCreate
        // takes as the sign to seed the list from the manifest.
        if (!urls.isEmpty()) {
            ArrayList<String> listUrls = new ArrayList<String>(Arrays.asList(urls.split(",")));
            // A stored value of a single comma splits into zero pieces, so this size check keeps
            // get(0) from throwing.
            if (listUrls.size() > 0) {
                firstUrl = listUrls.get(0);
            }
        }
        return firstUrl;
    }

    public static boolean isLogCatStarted(Context context) {
        // The stored flag is read only below Lollipop. On later versions SmartMobileApplication
        // therefore starts the log file on every debug-mode launch.
        boolean isOlderThanLollipop = (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP);
        if(isOlderThanLollipop) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("com.jalbero.smart.mobile.android-session", Context.MODE_PRIVATE);
            return sharedPreferences.getBoolean("LOG_CAT_STARTED", false);
        }
        //on newer versions it is always reported as not started
        return false;
    }

    public static void setLogCatStarted(Context context,boolean logCatStarted) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.jalbero.smart.mobile.android-session", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("LOG_CAT_STARTED", logCatStarted);
        editor.commit();
    }

    public static String getProtocol() {
        return SmartMobileApplication.serverUrl.indexOf("https://") == 0 ? "https://" : "http://";
    }

    public static JSONObject getCity(Context context,String cityCode) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.jalbero.smart.mobile.android-session", Context.MODE_PRIVATE);
        // Returns null when the entry is missing or is not valid JSON, because the empty-string
        // default fails to parse and the JSONException is only printed.
        JSONObject city = null;
        try {
            city = new JSONObject(sharedPreferences.getString("Cities_" + cityCode, ""));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return city;
    }

    public static void saveCity(Context context, String cityCode, JSONObject city) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.jalbero.smart.mobile.android-session", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Each city is stored as JSON text in its own entry, keyed Cities_ plus the city code.
        editor.putString("Cities_" + cityCode, city.toString());
        editor.commit();

        //set the city code for the loaded flag
        markCityLoaded(context, cityCode);
    }

    public static void markCityLoaded(Context context, String cityCode) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.jalbero.smart.mobile.android-session", Context.MODE_PRIVATE);

        // Loaded codes are kept as one comma-joined string. Splitting an empty string gives one
        // empty piece, so the first mark of A stores ,A and marking B next stores ,A,B. The early
        // return on a match keeps a code from being stored twice.
        String cities = sharedPreferences.getString("CITIES_LOADED_FLAGS", "");
        ArrayList<String> listCities = new ArrayList<String>(Arrays.asList(cities.split(",")));
        StringBuilder updatedCities = new StringBuilder();
        if(listCities != null && listCities.size() > 0) {
            for (int i = 0; i < listCities.size(); i++) {
                if (listCities.get(i).equals(cityCode)) return;
                updatedCities.append(listCities.get(i)).append(",");
            }
            updatedCities.append(cityCode);

            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("CITIES_LOADED_FLAGS", updatedCities.toString());
            editor.commit();
        }
        else
        {
            sharedPreferences.edit().putString("CITIES_LOADED_FLAGS", updatedCities.append(cityCode).toString()).commit();
        }
    }

    public static boolean isCityLoaded(Context context,String cityCode) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.jalbero.smart.mobile.android-session", Context.MODE_PRIVATE);
        // Scans the same comma-joined string that markCityLoaded builds, one piece at a time. The
        // empty leading piece never matches a non-empty code.
        String[] cities = sharedPreferences.getString("CITIES_LOADED_FLAGS", "").split(",");
        if(cities != null && cities.length > 0) {
            for (int i = 0; i < cities.length; i++) {
                if (cities[i].equals(cityCode)) return true;
            }
        }
        return false;
    }

    public static void clearLoadedCities(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.jalbero.smart.mobile.android-session", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Only the list of loaded codes is reset; the Cities_ JSON entries stay stored, so getCity
        // still returns them.
        editor.putString("CITIES_LOADED_FLAGS", "");
        editor.commit();
    }

    /**
     * Defaults to false when IS_LOGGED_IN was never stored.
     */
    public static boolean isLoggedIn(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.jalbero.smart.mobile.android-session", Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean("IS_LOGGED_IN", false);

    }

    /**
     * A user name or password that was never stored comes back as an empty string inside the
     * credentials object.
     */
    public static UsernamePasswordCredentials getCredentials(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.jalbero.smart.mobile.android-session", Context.MODE_PRIVATE);
        return new UsernamePasswordCredentials(sharedPreferences.getString("CREDENTIALS_UN", ""), sharedPreferences.getString("CREDENTIALS_PASS", ""));

    }

    public static boolean isLoginWizardEnded(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.jalbero.smart.mobile.android-session", Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean("LOGIN_WIZARD_ENDED", false);
    }

    public static void setLoginWizardEnded(Context context, boolean isEnded) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.jalbero.smart.mobile.android-session", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("LOGIN_WIZARD_ENDED", isEnded);
        editor.commit();
    }

    public static boolean isGeoFenceEnabled(Context context) {
        // falls back to the default geo-fence enabled status
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.jalbero.smart.mobile.android-session", Context.MODE_PRIVATE);
        // defaultGeoFenceEnabled must be assigned before this runs.
        // SmartMobileApplication.onCreate loads it from resources just before calling here.
        return sharedPreferences.getBoolean("PREFERENCE_GEO_FENCE_ENABLED", defaultGeoFenceEnabled);
    }

    public static void setGeoFenceEnabled(Context context,boolean geoFenceEnabled) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.jalbero.smart.mobile.android-session", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("PREFERENCE_GEO_FENCE_ENABLED", geoFenceEnabled);
        editor.commit();
    }

    /**
     * Register the push message token with the server and cache it on the device when the server answers OK.
     * @param token The push message service token
     */
    public static void updateToken(String token,final Context context) {

        // The old token is read only for the log line; the cache changes later, inside the
        // callback.
        String registrationId = getRegistrationId(context);
        Log.d(TAG, "New token = " + token+" , old token = "+registrationId);

        // ServerApi reports its answer through a CallbackContext, which needs a CordovaWebView.
        // This anonymous view does nothing and returns false or null from every method, so the
        // request can run without a real web view.
        CallbackContext callbackContext = new CallbackContext("", new CordovaWebView() {

            @Override
            public void init(CordovaInterface cordova, List<PluginEntry> pluginEntries, CordovaPreferences preferences) {

            }

            @Override
            public boolean isInitialized() {
                return false;
            }

            @Override
            public View getView() {
                return null;
            }

            @Override
            public void loadUrlIntoView(String url, boolean recreatePlugins) {

            }

            @Override
            public void stopLoading() {

            }

            @Override
            public boolean canGoBack() {
                return false;
            }

            @Override
            public void clearCache() {

            }

            @Override
            public void clearCache(boolean b) {

            }

            @Override
            public void clearHistory() {

            }

            @Override
            public boolean backHistory() {
                return false;
            }

            @Override
            public void handlePause(boolean b) {

            }

            @Override
            public void onNewIntent(Intent intent) {

            }

            @Override
            public void handleResume(boolean b) {

            }

            @Override
            public void handleStart() {

            }

            @Override
            public void handleStop() {

            }

            @Override
            public void handleDestroy() {

            }

            @Override
            public void sendJavascript(String s) {

            }

            @Override
            public void showWebPage(String s, boolean b, boolean b1, Map<String, Object> stringObjectMap) {

            }

            @Override
            public boolean isCustomViewShowing() {
                return false;
            }

            @Override
            public void showCustomView(View view, WebChromeClient.CustomViewCallback customViewCallback) {

            }

            @Override
            public void hideCustomView() {

            }

            @Override
            public CordovaResourceApi getResourceApi() {
                return null;
            }

            @Override
            public void setButtonPlumbedToJs(int i, boolean b) {

            }

            @Override
            public boolean isButtonPlumbedToJs(int i) {
                return false;
            }

            @Override
            public void sendPluginResult(PluginResult pluginResult, String s) {

            }

            @Override
            public PluginManager getPluginManager() {
                return null;
            }

            @Override
            public CordovaWebViewEngine getEngine() {
                return null;
            }

            @Override
            public CordovaPreferences getPreferences() {
                return null;
            }

            @Override
            public ICordovaCookieManager getCookieManager() {
                return null;
            }

            @Override
            public String getUrl() {
                return null;
            }

            @Override
            public Context getContext() {
                return null;
            }

            @Override
            public void loadUrl(String s) {

            }

            @Override
            public Object postMessage(String s, Object o) {
                return null;
            }
        }) {
            // The stub view's own sendPluginResult is empty, so this override is where the server
            // reply is acted on.
            @Override
            public void sendPluginResult(PluginResult pluginResult) {
                super.sendPluginResult(pluginResult);
                Log.d(TAG, "Info request message: " + pluginResult.getMessage());
                // The message is compared in its JSON-quoted form, so only a string result of
                // exactly OK caches the token. Any other answer leaves the old registration id in
                // place.
                if (TextUtils.equals(pluginResult.getMessage(), "\"OK\"")) {
                    saveRegistrationId(token, context);
                    Log.d(TAG, "New token was set in cache : " + token);
                } else {
                    Log.d(TAG, "Info request failed, token will not be updated in cache");
                }
            }
        };
        ServerApi.getInstance().registerDevice(new JSONArray(), token, false, null, false, callbackContext, new JSONObject());
    }

    /**
     * Gets the stored registration ID, if there is one.
     *
     * @return registration ID, or empty string if there is no existing
     *         registration ID.
     */
    public static String getRegistrationId(Context context) {
        // Reads from the SmartCordovaActivity preferences file, not from the session file the
        // other getters use.
        final SharedPreferences prefs = getRegistrationPreferences(context);
        String registrationIdKey = "registration_id";
        String registrationId = prefs.getString(registrationIdKey, "");
        if (registrationId.length() == 0) {
            Log.d(TAG, "Registration not found.");
            return "";
        }
        return registrationId;
    }
    private static void saveRegistrationId(String gcmRegId,Context context)
    {
        final SharedPreferences prefs = getRegistrationPreferences(context);
        // The version code is fetched only for the log line below and is not stored.
        int appVersion = getAppVersionCode(context);
        Log.d(TAG, "Saving regId on app version " + appVersion);
        Log.d(TAG, "received regId is " + gcmRegId);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("registration_id", gcmRegId);
        editor.commit();
    }
    private static SharedPreferences getRegistrationPreferences(Context context)
    {
        // SmartCordovaActivity uses the same file name for its settings, so registration_id sits
        // alongside firstRun, appLanguage and segments.
        return context.getSharedPreferences(
                "SmartCordovaActivity", Context.MODE_PRIVATE);
    }
    private static int getAppVersionCode(Context context) {
        // A NameNotFoundException is rethrown as an unchecked RuntimeException, so
        // saveRegistrationId would fail before writing anything.
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
}
