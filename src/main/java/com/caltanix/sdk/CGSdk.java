package com.caltanix.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.caltanix.sdk.domain.CGUrlConfigHolder;
import com.caltanix.sdk.payment.cnmedia.CGCnmediaHelper;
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
        startPayment(config);
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "SDK started, game " + ContextConstantUtils.getGameId());
    }

    /**
     * Starts the CN media channel payment from the config's "payment" section.
     */
    private static void startPayment(JSONObject config) {
        try {
            CGCnmediaHelper.getInstance().initialize(config.getJSONObject("payment"));
        } catch (Exception e) {
            LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "payment not started: " + e);
        }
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
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "onRequestPermissionsResult requestCode=" + requestCode
                + " permissions=" + Arrays.toString(permissions) + " grantResults=" + Arrays.toString(grantResults));
    }
}
