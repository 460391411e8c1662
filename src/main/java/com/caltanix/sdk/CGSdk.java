package com.caltanix.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.caltanix.sdk.domain.CGUrlConfigHolder;
import com.caltanix.sdk.media.CGCnMediaCoreManager;
import com.caltanix.sdk.utils.ChannelUtil;
import com.caltanix.sdk.utils.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's start: the game's activity calls onCreate, which reads the SDK config shipped in the
 * assets and starts the parts it names, and hands on its activity results and permission results.
 */
public class CGSdk {
    private static final String LOG_TAG = "CGSdk";
    public static final String CONFIG_FILE = "cg_sdk_config.json";

    private static JSONObject config;

    public static void onCreate(Activity activity, Bundle savedInstanceState) {
        ContextConstantUtils.setCurrentActivity(activity);
        try {
            config = readConfig(activity);
        } catch (IOException | JSONException e) {
            LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "SDK config " + CONFIG_FILE + " unreadable: " + e);
            return;
        }
        LogUtil.setLOG(config.optBoolean("debug"));
        ContextConstantUtils.setConfig(config);
        CGUrlConfigHolder.setConfig(config.optJSONObject("url_config"));
        JSONObject distribution = config.optJSONObject("distribution");
        ChannelUtil.setDistributionConfig(distribution == null ? null : distribution.toString());
        startMedia(activity, config);
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "SDK started, game " + ContextConstantUtils.getGameId());
    }

    private static JSONObject readConfig(Activity activity) throws IOException, JSONException {
        try (InputStream in = activity.getAssets().open(CONFIG_FILE)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return new JSONObject(out.toString(StandardCharsets.UTF_8.name()));
        }
    }

    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "onActivityResult requestCode=" + requestCode + " resultCode=" + resultCode);
        CGCnMediaCoreManager.onActivityResult(requestCode, resultCode, data);
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "onRequestPermissionsResult requestCode=" + requestCode
                + " permissions=" + Arrays.toString(permissions) + " grantResults=" + Arrays.toString(grantResults));
    }

    public static void callMediaExitUI(CGCallback callback) {
        CGCnMediaCoreManager.callMediaExitUI(callback);
    }

    /**
     * Starts the media channel core that the manifest names, with its settings (section
     * "media_channel"), and hands it the launch activity's lifecycle.
     */
    private static void startMedia(final Activity activity, JSONObject config) {
        ContextConstantUtils.setNormalKV(CGCnMediaCoreManager.MEDIA_SETTINGS_CONFIG, config.optJSONObject("media_channel"));
        CGCnMediaCoreManager.initialize(new CGCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "media core initialized: " + result);
            }

            @Override
            public void onError(CGError error) {
                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "media core init failed: " + error);
            }
        });
        CGCnMediaCoreManager.onActivityCreate(activity);
        CGCnMediaCoreManager.onCreate();
        activity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            private boolean stopped;

            @Override
            public void onActivityCreated(Activity a, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity a) {
                if (a == activity) {
                    if (stopped) {
                        stopped = false;
                        CGCnMediaCoreManager.onRestart();
                    }
                    CGCnMediaCoreManager.onStart();
                }
            }

            @Override
            public void onActivityResumed(Activity a) {
                if (a == activity) {
                    CGCnMediaCoreManager.onResume();
                }
            }

            @Override
            public void onActivityPaused(Activity a) {
                if (a == activity) {
                    CGCnMediaCoreManager.onPause();
                }
            }

            @Override
            public void onActivityStopped(Activity a) {
                if (a == activity) {
                    stopped = true;
                    CGCnMediaCoreManager.onStop();
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity a, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity a) {
                if (a == activity) {
                    CGCnMediaCoreManager.onDestroy();
                    a.getApplication().unregisterActivityLifecycleCallbacks(this);
                }
            }
        });
    }
}
