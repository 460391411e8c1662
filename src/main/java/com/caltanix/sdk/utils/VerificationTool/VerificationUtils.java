/*
 * A single flag, false from the start, read through isSdkVerifyCheckStart. Being volatile, each
 * read sees the latest write from any thread.
 */
package com.caltanix.sdk.utils.VerificationTool;

/**
 * Integration check switch: while a check runs, SDK logging is forced on.
 */
public class VerificationUtils {
    private static volatile boolean sdkVerifyCheckStart = false;

    public static boolean isSdkVerifyCheckStart() {
        return sdkVerifyCheckStart;
    }
}
