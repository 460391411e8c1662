/*
 * Stand-in for the CrashSight crash-reporting SDK (an outside service). It keeps the server URL,
 * app id and strategy it was started with and reports nothing anywhere.
 */
package com.uqm.crashsight.crashreport;

import android.content.Context;

import com.uqm.crashsight.core.tools.UQMLog;

import java.util.Map;

public class CrashReport {
    private static String serverUrl;
    private static String appId;
    private static UserStrategy strategy;

    public static class UserStrategy {
        private final Context context;
        private CrashHandleCallback crashHandleCallback;

        public UserStrategy(Context context) {
            this.context = context;
        }

        public void setCrashHandleCallback(CrashHandleCallback callback) {
            this.crashHandleCallback = callback;
        }
    }

    public static class CrashHandleCallback {
        public synchronized Map<String, String> onCrashHandleStart(int crashType, String errorType, String errorMessage, String errorStack) {
            return null;
        }

        public byte[] onCrashHandleStart2GetExtraDatas(int crashType, String errorType, String errorMessage, String errorStack) {
            return null;
        }
    }

    public static void setServerUrl(String url) {
        serverUrl = url;
    }

    public static void initCrashReport(Context context, String crashAppId, boolean debugMode, UserStrategy userStrategy) {
        appId = crashAppId;
        strategy = userStrategy;
        UQMLog.d("CrashSight initialized: appId=" + crashAppId + ", server=" + serverUrl + ", debug=" + debugMode);
    }
}
