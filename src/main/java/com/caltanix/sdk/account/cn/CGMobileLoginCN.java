/*
 * Handles phone-number login with the account server. A settable regular expression decides which
 * numbers count as valid; sendCaptcha checks a number against it before any request, and
 * DDLogOutApi ends the session with the CN session's fpid and the session key. The game id and
 * debug flag are kept only for logging.
 */
package com.caltanix.sdk.account.cn;

import android.content.Intent;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.account.RequestHelper;
import com.caltanix.sdk.utils.LogUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Phone number login: the number rule, SMS codes and the server-side logout.
 */
public class CGMobileLoginCN {
    private static final String LOG_TAG = "CGMobileLoginCN";
    /**
     * Result code of a phone bind finished in another activity.
     */
    public static final int DDPHONE_BIND_RESULT_CODE = 9001;
    private static String gameId;
    private static boolean debug;
    /**
     * Default rule: the digit 1 followed by ten digits, eleven in all.
     */
    private static String mobileNumberPattern = "^1\\d{10}$";

    public interface DDPhoneLogOutCallback {
        void onLogOutComplete();

        void onLogOutFail(String message);
    }

    /**
     * The key argument is not kept.
     */
    public static void setAppInfo(String id, String key) {
        gameId = id;
    }

    public static void setDebug(boolean isDebug) {
        debug = isDebug;
    }

    /**
     * Replaces the rule used by isMobileNumber and sendCaptcha; an invalid expression throws
     * PatternSyntaxException when the next number is checked.
     */
    public static void setMobileNumberParten(String pattern) {
        mobileNumberPattern = pattern;
    }

    public static boolean isMobileNumber(String mobile) {
        // Pattern.matches needs the whole string to match, and null is never a number;
        // "13800000000" passes, "1380000000" fails.
        return mobile != null && Pattern.matches(mobileNumberPattern, mobile);
    }

    /**
     * Asks the account server to text a login code to the number.
     */
    public static void sendCaptcha(String mobile, RequestHelper.OnRequestListener listener) {
        // A number that fails the rule never reaches the server; the listener gets ParamsError at
        // once.
        if (!isMobileNumber(mobile)) {
            listener.onError(CGError.ParamsError);
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("method", "sendCaptcha");
        params.put("mobile", mobile);
        RequestHelper.request(params, listener);
    }

    /**
     * Ends the logged-in user's session on the account server.
     */
    public static void DDLogOutApi(final DDPhoneLogOutCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("method", "logout");
        params.put("fpid", CGSessionCN.getInstance().getFpid());
        params.put("session_key", ContextConstantUtils.getSessionKey());
        RequestHelper.request(params, new RequestHelper.OnRequestListener() {
            @Override
            public void onSuccess(JSONObject result) {
                callback.onLogOutComplete();
            }

            @Override
            public void onError(CGError error) {
                // Only the error's message reaches the caller, not the CGError itself.
                callback.onLogOutFail(error.getErrMsg());
            }
        });
    }

    /**
     * This version starts no phone activity of its own, so results of others are only logged.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        // gameId and debug show up here only as log context.
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "onActivityResult " + requestCode + " " + resultCode + " game " + gameId + (debug ? " (sandbox)" : ""));
    }
}
