/*
 * Wraps android.util.Log with a debug switch read from SmartMobileApplication. It builds log tags
 * within logcat's 23-character limit and can start logcat writing this process's log to a file on
 * external storage.
 */
package com.jalbero.smart.mobile.android.ioref.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.jalbero.smart.mobile.android.ioref.SmartMobileApplication;

import java.io.File;
import java.io.IOException;

public class AppLogger {

    private final static int prefixLength = "iOref".length();

    // Prefixes the name with the app tag, shortening the name so the tag stays within 23 characters
    public static String buildTag(String name) {
        StringBuilder prefix = new StringBuilder();
        prefix.append("iOref");
        // With the five-character prefix, a name may be up to 18 characters. A 20-character name
        // keeps only its first 17, giving a 22-character tag, while an 18-character name is kept
        // whole for a 23-character tag.
        if (name.length() > 23 - prefixLength) {
            prefix.append(name.substring(0, 23 - prefixLength - 1));
        } else {
            prefix.append(name);
        }
        return prefix.toString();
    }

    /**
     * The threshold is Log.DEBUG, so debug and info pass and verbose would not.
     */
    private static boolean isLevelEnabled(int level) {
        return level >= Log.DEBUG;
    }

    /**
     * Debug output is on while the application instance is not yet available; after that it
     * follows the application's debug mode.
     */
    private static boolean isDebugEnabled() {
        if (SmartMobileApplication.getInstance() == null || SmartMobileApplication.getInstance().isDebugMode())
            return true;
        else
            return false;
    }

    public static void debug(String tag, String message) {
        if (isDebugEnabled() && isLevelEnabled(Log.DEBUG)) {
            Log.d(tag, message);
        }
    }

    @SuppressLint("LogTagMismatch")
    public static void info(String tag, String message) {
        // Only the level check applies here, and it always passes for INFO, so info messages are
        // logged even outside debug mode.
        if (isLevelEnabled(Log.INFO)) {
            Log.i(tag, message);
        }
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }

    public static void errorWithThrowable(String tag, String message, Throwable t) {
        Log.e(tag, message, t);
    }

    // Starts logcat writing this process's log to a file on external storage
    public static void writeLogFile(Context context) {

        try {
            // Creates the directory under the package name; createNewFile does nothing if the file
            // already exists.
            File appDirectory = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Jalbero/" + context.getPackageName());
            appDirectory.mkdirs();


            String filePath = appDirectory.getAbsolutePath();
            File fileWrite = new File(filePath + "/smart-log-file.txt");
            fileWrite.createNewFile();


            int pid = android.os.Process.myPid();
            String[] command = new String[]{"logcat", "-f", fileWrite.getAbsolutePath(), "-v", "time", "--pid=" + pid};

            // exec starts logcat as a separate process and returns without waiting for it, and
            // --pid limits the output to this process.
            Runtime.getRuntime().exec(command);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }
}
