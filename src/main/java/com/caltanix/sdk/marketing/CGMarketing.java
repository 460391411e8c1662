/*
 * Groups the marketing adapters behind one singleton module: initialize reads the adapter names
 * from the config, finds each helper class by reflection, initializes it with its own config
 * section and registers it in a map. After that, every lifecycle, session, user, referrer,
 * network, activity-result and event callback the module receives is passed on to each registered
 * helper. A helper whose lookup or initialization throws is logged and left out, so it gets no
 * later callbacks. Callbacks that arrive before initialize reach no helper, because the map is
 * still empty.
 */
package com.caltanix.sdk.marketing;

import android.content.Context;
import android.content.Intent;

import com.caltanix.sdk.BaseModule;
import com.caltanix.sdk.internal.UserInfo;
import com.caltanix.sdk.marketing.reportdata.CGReportDataToChannel;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.CGLogUtil;
import com.caltanix.sdk.utils.LogUtils.LogParams;
import com.caltanix.sdk.utils.ReflectionUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CGMarketing extends BaseModule {
    private static final String LOG_TAG = CGMarketing.class.getSimpleName();
    /**
     * Appends ".0" to the base version; the result appears only in the log line at the start of
     * initialize.
     */
    private static final String SUB_MODULE_VERSION = String.format("%s.%s","8.4.3.0",0);
    /**
     * Keyed by lowercase adapter name and filled only with helpers whose initialize returned
     * normally. Being a HashMap, its iteration order, and so the order in which helpers get
     * callbacks, does not follow the order of the adapters list.
     */
    private Map<String, BaseMarketingHelper> marketingHelpers = new HashMap<>();

    private static final CGMarketing instance = new CGMarketing();
    private static CGLogUtil mLogUtil = new CGLogUtil("marketing",LOG_TAG);
    private CGMarketing() {}

    public static CGMarketing getInstance() {
        return instance;
    }

    @Override
    public void initialize(JSONObject config) throws Exception {
        mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d).logs(String.format("Module:%s,Version:%s",LOG_TAG,SUB_MODULE_VERSION)).build());
        // optString yields "" when custom_report is absent, and that value is still handed on,
        // before any adapter is set up.
        String customReportString = config.optString("custom_report");
        CGReportDataToChannel.getInstance().setConfig(customReportString);
        // getJSONArray throws when adapters is missing or not an array, which ends initialize
        // before moduleInitialized is set.
        JSONArray adapters = config.getJSONArray("adapters");
        for (int i = 0; i < adapters.length(); i++) {
            // Each adapter has its own try, so a bad entry skips only that adapter and the loop
            // goes on with the rest.
            try {
                String marketingName = adapters.getString(i).toLowerCase(Locale.getDefault());
                // Only "survey" may lack a config section; any other name, such as "adjust", must
                // have an object under that same key, or getJSONObject throws and the adapter is
                // skipped.
                JSONObject helperConfig = "survey".equals(marketingName)? new JSONObject() : config.getJSONObject(marketingName);
                BaseMarketingHelper helper = getHelper(marketingName);
                // A helper is registered only after its initialize returns without throwing; a
                // name listed twice is initialized again and stored under the same key.
                if (helper != null) {
                    helper.initialize(helperConfig);
                    marketingHelpers.put(marketingName, helper);
                }
            } catch (Exception e) {
                e.printStackTrace();
                mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d).logs("Marketing Module initialize failed："+e.getMessage()).build());
            }
        }
        mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d).logs("Enabled helpers: " + marketingHelpers.keySet()).build());
        // Set even when every adapter failed and the map is empty.
        moduleInitialized = true;
    }

    /**
     * Maps an adapter name to its helper class by naming convention. "adjust" becomes
     * com.caltanix.sdk.marketing.adjust.CGAdjustHelper, and "bytedance_datalink" becomes
     * com.caltanix.sdk.marketing.bytedancedatalink.CGBytedanceDatalinkHelper. An empty name
     * throws at charAt(0), which initialize catches.
     */
    private BaseMarketingHelper getHelper(String marketingName)
            throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        String newName = marketingName.toLowerCase(Locale.getDefault());
        String helperClassName;
        if(!newName.contains("_")){
            helperClassName = String.format("com.caltanix.sdk.marketing.%s.CG%c%sHelper",
                    newName,
                    Character.toUpperCase(newName.charAt(0)), newName.substring(1));
        }else{
            String newMarketingName = toCamelCase(newName);
            helperClassName = String.format("com.caltanix.sdk.marketing.%s.CG%sHelper",
                    newMarketingName.toLowerCase(),
                    newMarketingName);
        }
        // If the resolved class is not a BaseMarketingHelper, the cast throws ClassCastException,
        // which the per-adapter catch in initialize handles.
        return (BaseMarketingHelper) ReflectionUtils.invokeStaticMethod(helperClassName, "getInstance", null);
    }

    /**
     * Splits on underscores, capitalizes each piece and lowercases the rest, dropping empty
     * pieces: "bytedance_datalink" gives "BytedanceDatalink", and "_ab__CD" gives "AbCd".
     */
    public static String toCamelCase(String input) {
        StringBuilder camelCaseString = new StringBuilder();
        String[] words = input.split("_");
        for (String word : words) {
            if (!word.isEmpty()) {
                camelCaseString.append(Character.toUpperCase(word.charAt(0)));
                camelCaseString.append(word.substring(1).toLowerCase());
            }
        }
        return camelCaseString.toString();
    }

    @Override
    public void onTraceData(String data, JSONObject argvs, int errCode) {
        // Only helpers registered by initialize receive the call; the same fan-out is repeated in
        // each callback below.
        for (String key : marketingHelpers.keySet()) {
            marketingHelpers.get(key).onTraceData(data, argvs, errCode);
        }
    }

    @Override
    public void onSessionStart() {
        for (String key : marketingHelpers.keySet()) {
            marketingHelpers.get(key).onSessionStart();
        }
    }
    @Override
    public void onSesseionEnd() {
        for (String key : marketingHelpers.keySet()) {
            marketingHelpers.get(key).onSesseionEnd();
        }
    }
    @Override
    public void onStart() {
        for (String key : marketingHelpers.keySet()) {
            marketingHelpers.get(key).onStart();
        }
    }
    @Override
    public void onStop() {
        for (String key : marketingHelpers.keySet()) {
            marketingHelpers.get(key).onStop();
        }
    }
    @Override
    public void onPause() {
        for (String key : marketingHelpers.keySet()) {
            marketingHelpers.get(key).onPause();
        }
    }
    @Override
    public void onResume() {
        for (String key : marketingHelpers.keySet()) {
            marketingHelpers.get(key).onResume();
        }
    }
    @Override
    public void onDestroy() {
        for (String key : marketingHelpers.keySet()) {
            marketingHelpers.get(key).onDestroy();
        }
    }
    @Override
    public void onUserLogin(String eid) {
        for (String key : marketingHelpers.keySet()) {
            marketingHelpers.get(key).onUserLogin(eid);
        }
    }
    @Override
    public void onUserInfoUpdate(UserInfo userInfo) {
        for (String key : marketingHelpers.keySet()) {
            marketingHelpers.get(key).onUserInfoUpdate(userInfo);
        }
    }
    @Override
    public void onUserLogout() {
        for (String key : marketingHelpers.keySet()) {
            marketingHelpers.get(key).onUserLogout();
        }
    }
    @Override
    public void onNewUser(String eid) {
        for (String key : marketingHelpers.keySet()) {
            marketingHelpers.get(key).onNewUser(eid);
        }
    }
    @Override
    public void onInstallReferrerReceiver(Context context, Intent intent) {
        for (String key : marketingHelpers.keySet()) {
            marketingHelpers.get(key).onInstallReferrerReceiver(context, intent);
        }
    }

    @Override
    public void netWorkConnection(boolean isConnection) {
        // The log line is written once per call, before the flag is passed to the helpers.
        mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d).logs("network_change:onNetWorkConnect-market").build());
        for (String key : marketingHelpers.keySet()) {
            marketingHelpers.get(key).netWorkConnection(isConnection);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (String key : marketingHelpers.keySet()) {
            marketingHelpers.get(key).onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void logCommonEvent(String eventName, Map<String, String> body) {
        // Same fan-out as the other callbacks, with a null check on each looked-up helper.
        for (String module : marketingHelpers.keySet()) {
            BaseMarketingHelper helper = marketingHelpers.get(module);
            if (helper != null) {
                helper.logCommonEvent(eventName, body);
            }
        }
    }
}
