/*
 * Static holder of the values the whole SDK reads. CGSdk.onCreate fills it: setCurrentActivity
 * first, then setConfig from the SDK config. The account sets the current user. Until then the
 * game id and key are "", both flags are false and the user is null. The key-value store is a
 * synchronized map, so threads can share it.
 */
package com.caltanix.sdk;

import android.app.Activity;
import android.content.Context;

import com.caltanix.sdk.internal.UserInfo;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;

/**
 * Values the whole SDK reads: the game's activity and context, the game id and key and the region
 * flags from the SDK config, the current user, and a shared key-value store.
 */
public class ContextConstantUtils {
    public static final String SDK_VERSION = "8.4.3";

    /**
     * True for the China build: CN account and servers.
     */
    public static boolean IS_CHINA = false;
    /**
     * True when the game runs in a CN media channel, whose core the manifest names.
     */
    public static boolean IS_MEDIA_CN = false;

    /**
     * Weak, so the SDK does not keep a finished activity alive. The application context is held
     * strongly as the fallback.
     */
    private static WeakReference<Activity> currentActivity = new WeakReference<>(null);
    private static Context applicationContext;
    private static String gameId = "";
    private static String gameKey = "";
    private static UserInfo currentUser;
    private static final Map<String, Object> normalKV = Collections.synchronizedMap(new HashMap<>());

    public static void setCurrentActivity(Activity activity) {
        currentActivity = new WeakReference<>(activity);
        // The activity must not be null, since its application context is read.
        applicationContext = activity.getApplicationContext();
    }

    public static Activity getCurrentActivity() {
        return currentActivity.get();
    }

    /**
     * The current activity while there is one, else the application context.
     */
    public static Context getActiveContext() {
        Activity activity = currentActivity.get();
        // Falls back to the application context once the activity has been collected. Both are
        // null before setCurrentActivity.
        return activity != null ? activity : applicationContext;
    }

    /**
     * Reads "game_id", "game_key", "is_china" and "is_media_cn" from the SDK config.
     */
    public static void setConfig(JSONObject config) {
        // optString and optBoolean give "" and false for missing keys. A config without them
        // leaves the game id and key empty and both flags off.
        gameId = config.optString("game_id");
        gameKey = config.optString("game_key");
        IS_CHINA = config.optBoolean("is_china");
        IS_MEDIA_CN = config.optBoolean("is_media_cn");
    }

    public static String getGameId() {
        return gameId;
    }

    public static String getGameKey() {
        return gameKey;
    }

    public static String getSdkVersion() {
        return SDK_VERSION;
    }

    public static void setCurrentUser(UserInfo user) {
        currentUser = user;
    }

    public static UserInfo getCurrentUser() {
        return currentUser;
    }

    /**
     * The current user's id, or "" when nobody is logged in.
     */
    public static String getUserId() {
        // Also "" when the user has no id; getSessionKey follows the same rule.
        return currentUser == null || currentUser.getUserId() == null ? "" : currentUser.getUserId();
    }

    public static String getSessionKey() {
        return currentUser == null || currentUser.getSessionKey() == null ? "" : currentUser.getSessionKey();
    }

    /**
     * Headers every SDK request carries.
     */
    public static HashMap<String, String> getRequestHeader() {
        // A new map on each call, so a caller may add its own headers.
        HashMap<String, String> headers = new HashMap<>();
        headers.put("X-Game-Id", gameId);
        headers.put("X-Sdk-Version", SDK_VERSION);
        return headers;
    }

    public static void setNormalKV(String key, Object value) {
        normalKV.put(key, value);
    }

    /**
     * The value stored under the key, or null.
     */
    public static Object getNormalKV(String key) {
        // Null both for a missing key and for a stored null, such as the one startMedia stores for
        // a missing section.
        return normalKV.get(key);
    }
}
