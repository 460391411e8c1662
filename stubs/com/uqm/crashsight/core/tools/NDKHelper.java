/*
 * Stand-in for the CrashSight crash-reporting SDK: there is no native library to load, so loading
 * always succeeds.
 */
package com.uqm.crashsight.core.tools;

public class NDKHelper {
    public static boolean loadSO() {
        return true;
    }
}
