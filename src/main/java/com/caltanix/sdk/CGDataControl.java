/*
 * Static state and relays between the account and the rest of the SDK. The account stores its bind
 * lists and the verifiable social types here. logUserLogin and logUserLogout pass the login state
 * to the CN media payment helper and to every module in CGSdk.modules(). callApi and loginSocial
 * find optional modules at run time, by reflection on a class name built from the module name.
 */
package com.caltanix.sdk;

import com.caltanix.sdk.account.cn.CGSessionCN;
import com.caltanix.sdk.payment.cnmedia.CGCnmediaHelper;
import com.caltanix.sdk.utils.ChannelUtil;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.ReflectionUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * Data the account shares with the rest of the SDK (the user's bound platforms, which social
 * types the game offers), the hand-on of its logins and logouts to the payment and the modules,
 * and calls from the account into the optional SDK modules, which are reached by name ("Social.login" is CGSocial's login in package com.caltanix.sdk.social).
 */
public class CGDataControl {
    private static final String LOG_TAG = "CGDataControl";
    private static List<String> chinaBindDetailList = new ArrayList<>();
    private static List<String> socialBindList = new ArrayList<>();
    private static final List<String> verifiableSocialTypes = new ArrayList<>();
    /**
     * The fpid last handed on. A repeated login with the same fpid becomes a no-op, and logout
     * clears it.
     */
    private static String loggedInFpid;

    /**
     * Builds the class name from the module name, e.g. "Support" gives
     * "com.caltanix.sdk.support.CGSupport".
     */
    private static String moduleClass(String module) {
        return String.format("com.caltanix.sdk.%s.CG%s", module.toLowerCase(), module);
    }

    /**
     * Calls "Module.method" on the module's instance; null when the module is not packaged.
     */
    public static Object callApi(String api, Class<?>[] parameterTypes, Object... args) {
        // The api needs a dot: "Social.login" splits into the module "Social" and the method
        // "login". With no dot, parts[1] does not exist and the call throws.
        String[] parts = api.split("\\.");
        return ReflectionUtils.invokeInstanceMethod(moduleClass(parts[0]), parts[1], parameterTypes, args);
    }

    /**
     * Logs in with the social platform through the social module; without the module the callback
     * gets CGModuleNotInstall.
     */
    public static void loginSocial(String socialType, CGCallback callback) {
        // Checks first that the class is present, so a missing module reaches the callback as an
        // error instead of a null result from callApi.
        try {
            Class.forName(moduleClass("Social"));
        } catch (ClassNotFoundException e) {
            callback.onError(CGError.CGModuleNotInstall);
            return;
        }
        callApi("Social.login", new Class[]{String.class, CGCallback.class}, socialType, callback);
    }

    /**
     * Hands a login on to the payment and the modules, and a new user's registration to the
     * modules; a bind that keeps the logged-in user is no new login.
     */
    public static void logUserLogin(String fpid) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "user login: " + fpid);
        // fpid must not be null, since equals is called on it. The same fpid twice in a row, as
        // after a bind, is handed on only once.
        if (fpid.equals(loggedInFpid)) {
            return;
        }
        loggedInFpid = fpid;
        CGCnmediaHelper.getInstance().onUserLogin(fpid);
        for (BaseModule module : CGSdk.modules()) {
            module.onUserLogin(fpid);
            // Checked inside the loop, so every module also gets onNewUser when the CN session
            // reports a new user.
            if (CGSessionCN.getInstance().isNew()) {
                module.onNewUser(fpid);
            }
        }
    }

    public static void logUserLogout() {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "user logout");
        // Cleared so that logging in again with the same fpid is handed on again.
        loggedInFpid = null;
        for (BaseModule module : CGSdk.modules()) {
            module.onUserLogout();
        }
    }

    public static void onAccountInfoUpdatedAfterLogin(JSONObject accountInfo) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "account info after login: " + accountInfo);
    }

    public static void setChinaBindDetailList(List<String> platformIds) {
        // Copies the list, so later changes to the caller's list do not show here. The getter
        // hands out this copy itself.
        chinaBindDetailList = new ArrayList<>(platformIds);
    }

    public static List<String> getChinaBindDetailList() {
        return chinaBindDetailList;
    }

    public static void setSocialBindList(List<String> types) {
        socialBindList = new ArrayList<>(types);
    }

    /**
     * The account types the game offers, lowercased enum names such as "mobile" or "wechat", from
     * the distribution config.
     */
    public static List<String> getSocialTypeList() {
        return ChannelUtil.getDistributionConfig().getSocialTypes();
    }

    /**
     * Keys of the account config's "social_config": the social types whose app parameters are
     * configured, so a bind with them can be verified.
     */
    public static void setSocialConfig(JSONObject socialConfig) {
        // Cleared first, so a config without "social_config" leaves no types from an earlier call.
        verifiableSocialTypes.clear();
        if (socialConfig != null) {
            for (Iterator<String> keys = socialConfig.keys(); keys.hasNext(); ) {
                verifiableSocialTypes.add(keys.next());
            }
        }
    }

    /**
     * Returns the live list, which a later setSocialConfig refills in place.
     */
    public static List<String> getVerifiableSocialTypeList() {
        return verifiableSocialTypes;
    }
}
