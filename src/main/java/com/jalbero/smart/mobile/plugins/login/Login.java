/*
 * Handles the "skip" call from the login screen's JavaScript: it runs the app's first-run setup
 * and records in session preferences that the login wizard has ended.
 */
package com.jalbero.smart.mobile.plugins.login;

import com.jalbero.smart.mobile.android.ioref.SessionPreferences;
import com.jalbero.smart.mobile.android.ioref.SmartCordovaActivity;
import com.jalbero.smart.mobile.android.ioref.SmartMobileApplication;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;

public class Login extends CordovaPlugin {

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {

        // Fills the static current activity from Cordova's activity when it is unset, since the
        // skip branch calls methods on it.
        if(SmartMobileApplication.getCurrentActivity() == null)
            SmartMobileApplication.setCurrentActivity((SmartCordovaActivity) this.cordova.getActivity());

        if (action.equals("skip")) {
            SmartMobileApplication.getCurrentActivity().runFirstRunSetup();

            SessionPreferences.setLoginWizardEnded(SmartCordovaActivity.current.getApplicationContext(), true);

        } else {
            // Any action other than "skip" gets INVALID_ACTION.
            PluginResult pr = new PluginResult(PluginResult.Status.INVALID_ACTION, "action not found");
            callbackContext.sendPluginResult(pr);
            return true;
        }
        return true;
    }
}
