/*
 * Static constants: an external-storage path ending in /Android/data/, three Float distance values
 * and an Integer MAX_RETRIES of 3.
 */
package com.jalbero.smart.mobile.android.ioref;

import android.os.Environment;

public class Constants
{
    // External storage data directory
    public static final String DATA_DIR = Environment.getExternalStorageDirectory().toString() + "/Android/data/";

    public static final Float LARGE_DISTANCE=1000f;
    public static final Float MEDIUM_DISTANCE=100f;
    public static final Float SMALL_DISTANCE=300f;

    public static final Integer MAX_RETRIES=3;

}
