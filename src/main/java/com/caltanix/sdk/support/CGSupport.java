/*
 * Acts as one module that builds support helpers from configuration and then fans lifecycle, user,
 * network and language callbacks out to them. initialize reads the "adapters" array, renames some
 * entries to helper keys, locates each helper class by a naming pattern through reflection and
 * registers only those whose own initialize succeeds. The callbacks and isHelperEnabled work only
 * on that registered map, so they reach no helper before initialize runs. openSupportMethod
 * instead fetches a helper directly and does not depend on initialize.
 */
package com.caltanix.sdk.support;

import android.content.Context;
import android.content.Intent;

import com.caltanix.sdk.BaseModule;
import com.caltanix.sdk.internal.UserInfo;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.CGLogUtil;
import com.caltanix.sdk.utils.ReflectionUtils;
import com.caltanix.sdk.utils.SystemUtil;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CGSupport extends BaseModule {
    private static final String LOG_TAG = "CGSupport";

    /**
     * Evaluates to "8.1.1.0.0"; used only in the startup log.
     */
    private static final String SUB_MODULE_VERSION = String.format("%s.%s",
            "8.1.1.0", 0);

    private static final CGSupport instance = new CGSupport();

    private static CGLogUtil mLogUtil = new CGLogUtil("support", LOG_TAG);

    /**
     * Keyed by the renamed, lower-case helper key; a value is put only after its initialize
     * returned, so no entry is null.
     */
    private Map<String, BaseSupportHelper> supportHelpers;

    private CGSupport() {
        supportHelpers = new HashMap<>();
    }

    public static CGSupport getInstance() {
        return instance;
    }

    @Override
    public void initialize(JSONObject jsonObject) throws Exception {
        mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder()
                .logLevel(CGLog.LogLevel.d)
                .logs(String.format("Module:%s,Version:%s", LOG_TAG, SUB_MODULE_VERSION))
                .build());
        // getJSONArray and getJSONObject throw JSONException outside the try, so a missing
        // "adapters" array or helper section ends initialize early and moduleInitialized stays
        // false, while helpers registered before that stay in the map.
        JSONArray helpers = jsonObject.getJSONArray("adapters");
        for (int i = 0; i < helpers.length(); i++) {
            String key = helpers.getString(i).toLowerCase(Locale.getDefault());
            // The section is read under the name as listed, before renaming, so an adapter "rate"
            // takes its config from "rate" but is stored and looked up as "rating".
            JSONObject helperConfig = jsonObject.getJSONObject(key);
            key = "rate".equals(key) ? "rating" : key;
            key = "bot".equals(key) ? "robot" : key;
            // A failure to load or initialize one helper is logged and skipped, letting the
            // remaining adapters load.
            try {
                BaseSupportHelper helper = getHelper(key);
                helper.initialize(helperConfig);
                supportHelpers.put(key, helper);
            } catch (Exception e) {
                e.printStackTrace();
                mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder()
                        .logLevel(CGLog.LogLevel.d)
                        .logs("Support Module initialize failed")
                        .build());
            }
        }
        mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder()
                .logLevel(CGLog.LogLevel.d)
                .logs("Enabled helpers: " + supportHelpers.keySet())
                .build());
        // Set even when no helper loaded, in which case isHelperEnabled returns false for each
        // key.
        moduleInitialized = true;
    }

    @Override
    public void netWorkConnection(boolean isConnected) {
        for (String key : supportHelpers.keySet()) {
            BaseSupportHelper helper = supportHelpers.get(key);
            if (helper != null) {
                helper.netWorkConnection(isConnected);
            }
        }
    }

    /**
     * Builds the helper class name from the key, e.g. "rating" gives
     * com.caltanix.sdk.support.rating.CGRatingHelper. An empty key throws at charAt(0).
     */
    private static BaseSupportHelper getHelper(String key) {
        // Lowercasing here as well lets openSupportMethod pass helper names in any case.
        key = key.toLowerCase(Locale.getDefault());
        String className = String.format(
                "com.caltanix.sdk.support.%s.CG%c%sHelper",
                key,
                Character.toUpperCase(key.charAt(0)),
                key.substring(1)
        );
        return (BaseSupportHelper) ReflectionUtils.invokeStaticMethod(className, "getInstance", null);
    }

    @Override
    public void onStart() {
        // HashMap iteration gives no defined order, so helpers receive each callback in an
        // unspecified sequence.
        for (String key : supportHelpers.keySet()) {
            supportHelpers.get(key).onStart();
        }
    }

    @Override
    public void onStop() {
        for (String key : supportHelpers.keySet()) {
            supportHelpers.get(key).onStop();
        }
    }

    @Override
    public void onPause() {
        for (String key : supportHelpers.keySet()) {
            supportHelpers.get(key).onPause();
        }
    }

    @Override
    public void onResume() {
        for (String key : supportHelpers.keySet()) {
            supportHelpers.get(key).onResume();
        }
    }

    @Override
    public void onDestroy() {
        for (String key : supportHelpers.keySet()) {
            supportHelpers.get(key).onDestroy();
        }
    }

    @Override
    public void onUserLogin(String userId) {
        for (String key : supportHelpers.keySet()) {
            supportHelpers.get(key).onUserLogin(userId);
        }
    }

    @Override
    public void onUserInfoUpdate(UserInfo userInfo) {
        for (String key : supportHelpers.keySet()) {
            supportHelpers.get(key).onUserInfoUpdate(userInfo);
        }
    }

    @Override
    public void onUserLogout() {
        for (String key : supportHelpers.keySet()) {
            supportHelpers.get(key).onUserLogout();
        }
    }

    @Override
    public void onNewUser(String userId) {
        for (String key : supportHelpers.keySet()) {
            supportHelpers.get(key).onNewUser(userId);
        }
    }

    @Override
    public void onInstallReferrerReceiver(Context context, Intent intent) {
        for (String key : supportHelpers.keySet()) {
            supportHelpers.get(key).onInstallReferrerReceiver(context, intent);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (String key : supportHelpers.keySet()) {
            supportHelpers.get(key).onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean isHelperEnabled(String helper) {
        // Expects the key after renaming and lowercasing, e.g. "rating" rather than "rate" or
        // "Rating", since containsKey is case-sensitive.
        return isModuleInitialized() && supportHelpers.containsKey(helper);
    }

    @Override
    public void onGameLanguageChange(SystemUtil.CGLanguage language) {
        for (String key : supportHelpers.keySet()) {
            BaseSupportHelper helper = supportHelpers.get(key);
            if (helper != null) {
                helper.onGameLanguageChange(language);
            }
        }
    }

    @Override
    public boolean isUserLoginRequired() {
        return false;
    }

    /**
     * Resolves the helper by name without checking that it was configured or initialized, then
     * calls a public no-argument method on it by reflection. The three reflective exceptions are
     * printed and swallowed; unchecked exceptions, including any from getHelper or thrown by a
     * null helper, reach the caller.
     */
    public static void openSupportMethod(String helperName, String methodName) {
        try {
            BaseSupportHelper helper = getHelper(helperName);
            helper.getClass()
                    .getMethod(methodName)
                    .invoke(helper);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
    }

}
