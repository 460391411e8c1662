/*
 * Stand-in for the CrashSight crash-reporting SDK's logger: writes to the Android log.
 */
package com.uqm.crashsight.core.tools;

import android.util.Log;

public class UQMLog {
    private static final String TAG = "CrashSight";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
