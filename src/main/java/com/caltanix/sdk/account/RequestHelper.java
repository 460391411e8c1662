/*
 * Builds, signs and queues HTTP requests to the account passport service, then turns the JSON
 * reply into listener callbacks. A call to request picks the endpoint from the region flag and
 * isServer, and requestUrl then adds device and game parameters, sets service_name from "method",
 * signs the finished map and hands the request to one of two queues. The caller's map is changed
 * in place, and the signature is computed only after every parameter has been added. Replies with
 * status 1 go to onSuccess, other statuses become CGError values, and transport failures also
 * start a domain connectivity re-check.
 */
package com.caltanix.sdk.account;

import android.app.Activity;
import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.domain.CGDomainConnectivityChecker;
import com.caltanix.sdk.internal.CGJsonRequest;
import com.caltanix.sdk.internal.NetworkExtendedParameters;
import com.caltanix.sdk.internal.networkutils.PassportTimeoutNetworkUtils;
import com.caltanix.sdk.suiteproxy.CGSPrivacyDataManager;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.EncryptionUtils;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.NetworkUtils;
import com.caltanix.sdk.utils.RuntimeConstantsUtils;
import com.caltanix.sdk.utils.StringUtils;

import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestHelper {
    private static final String LOG_TAG = RequestHelper.class.getSimpleName();

    // Service names that are sent through the passport queue with its own timeout
    private static final String[] customizeTimeout = new String[]{
            "express_signin",
            "login_with_sns",
            "login_with_cg_token",
            "loginWithPhoneCode",
            "sendCaptcha",
            "get_account_info"
    };

    /**
     * Matches by substring, not equality, so a service name such as "get_account_info_v2" also
     * counts as customized because it contains "get_account_info".
     */
    private static boolean isCustomizeTimeout(String serviceName) {
        for (String item : customizeTimeout) {
            if (serviceName.contains(item)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Callbacks for the methods that report errors without the reply's data. onSuccess may receive
     * null when the reply has no "data" object, because those methods read it with optJSONObject.
     */
    public interface OnRequestListener {
        void onSuccess(JSONObject result);

        void onError(CGError result);
    }

    /**
     * Variant for callers that also need the "data" object from a failed reply. It receives null
     * there for IP-locked, parse and connection failures.
     */
    public interface OnRequestListenerErrorDataReceived {
        void onSuccess(JSONObject result);

        void onErrorDataReceived(CGError error, JSONObject result);
    }

    public static void request(Map<String, String> requestParams, final OnRequestListener listener) {
        request(requestParams, false, listener);
    }

    /**
     * isServer chooses between the passport server and client endpoints. In the China region the
     * URL also depends on the "method" parameter, which is passed to CGAccountUrlManager.
     */
    public static void request(Map<String, String> requestParams, boolean isServer, final OnRequestListener listener) {
        String requestUrl;
        if (ContextConstantUtils.IS_CHINA) {
            String method = requestParams.get("method");
            requestUrl = CGAccountUrlManager.getAccountPassportUrl(isServer, method);
        } else {
            requestUrl = isServer ? RuntimeConstantsUtils.getPassportServerEndpoint() : RuntimeConstantsUtils.getPassportClientEndpoint();
        }

        requestUrl(requestParams, requestUrl, listener);
    }

    public static void requestUrl(
            Map<String, String> requestParams,
            String requestUrl,
            final OnRequestListener listener
    ) {
        // Adds base parameters before the log, service_name and signature, so all of them see the
        // complete map.
        buildBaseParameters(requestParams);

        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("Request URL: %s \n Request parameters: %s", requestUrl, requestParams));

        String serviceName;
        if (requestParams.containsKey("method")) {
            serviceName = requestParams.get("method");
        } else {
            serviceName = "passport-request";
        }
        // service_name both goes to the server and decides, through isCustomizeTimeout, which
        // queue carries the request.
        requestParams.put("service_name", serviceName);

        CGJsonRequest jsonRequest = new CGJsonRequest(requestUrl, requestParams,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            int code = response.getInt("status");
                            // Only status 1 counts as success. For example,
                            // {"status":1,"data":{...}} passes the inner object to onSuccess. Any
                            // other status, including 0, takes the error path.
                            if (code == 1) {
                                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "json request callback response = " + response.toString());
                                listener.onSuccess(response.optJSONObject("data"));
                            } else {
                                int errorCode;
                                // A top-level "error" wins; otherwise the code comes from
                                // StringUtils.getErrorCode with 0 as its default.
                                if (response.has("error")) {
                                    errorCode = response.getInt("error");
                                } else {
                                    // Example: {"status":0,"msg":"bad"} has no "error" key, so the
                                    // code comes from the string scan. If that finds none, the
                                    // default gives code 0 and the caller gets
                                    // createUnKnowError(0, "bad").
                                    errorCode = StringUtils.getErrorCode(response.toString(), 0);
                                }

                                // Error code 9 is reported as the fixed CGError.IpStateLocked
                                // instead of a generic error carrying the server message.
                                if (errorCode == 9) {
                                    listener.onError(CGError.IpStateLocked);
                                    return;
                                }
                                CGError error = CGError.createUnKnowError(errorCode, getErrorMsg(response));
                                listener.onError(error);
                            }

                        } catch (JSONException e) {
                            // A missing or non-integer "status" or "error" lands here and is
                            // reported as a parse failure, not a server error.
                            e.printStackTrace();
                            listener.onError(CGError.FailedToParseAccountResponse);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        // Any Volley failure, such as a timeout, a connection error or an HTTP
                        // error status, starts a domain re-check for the account module before the
                        // listener hears about it.
                        CGDomainConnectivityChecker.getInstance().retryCheckModuleDomain(CGNormalReportLog.ACCOUNT_MODULE);
                        listener.onError(CGError.FailedToConnectToAccountServer);
                    }
                });

        jsonRequest.setNetworkExtendedParameters(getNetworkExtendedParameters());
        // The signature covers requestParams as they stand now. A parameter added after this line
        // would be sent unsigned.
        jsonRequest.setAuth(EncryptionUtils.makeSignatureV3(requestParams));
        // The initial timeout is 20 * 1000 = 20000 ms. The retry count and backoff multiplier keep
        // Volley's defaults.
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(20 * 1000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        if (isCustomizeTimeout(serviceName)) {
            PassportTimeoutNetworkUtils.add(jsonRequest);
        } else {
            NetworkUtils.add(jsonRequest);
        }
    }

    /**
     * Tags each request as belonging to the account module, with a sub-module of CN or global
     * taken from the same region flag that picks the URL.
     */
    public static NetworkExtendedParameters getNetworkExtendedParameters() {
        NetworkExtendedParameters networkExtendedParameters = new NetworkExtendedParameters();

        networkExtendedParameters.moduleName = CGNormalReportLog.ACCOUNT_MODULE;
        networkExtendedParameters.subModuleName = ContextConstantUtils.IS_CHINA ? CGNormalReportLog.CN_MODULE : CGNormalReportLog.GLOBAL_MODULE;

        return networkExtendedParameters;
    }

    /**
     * Prefers data.msg and falls back to the top-level msg. For example,
     * {"data":{"msg":""},"msg":"bad"} gives "bad", and a reply with neither gives "".
     */
    public static String getErrorMsg(JSONObject response) {
        String errorMsg = "";
        JSONObject data = response.optJSONObject("data");
        if (data != null) {
            errorMsg = data.optString("msg", "");
        }
        if (TextUtils.isEmpty(errorMsg)) {
            errorMsg = response.optString("msg", "");
        }
        return errorMsg;
    }

    private static void buildBaseParameters(Map<String, String> requestParams) {
        Activity activeActivity = ContextConstantUtils.getCurrentActivity();

        // The language is filled in only when the caller has not set "l", so a caller-supplied
        // language survives.
        if (!requestParams.containsKey("l")) {
            requestParams.put("l", DeviceUtils.getLanguage(Locale.getDefault()));
        }

        String androidId = DeviceUtils.getAndroidId(activeActivity);
        String macAddress = DeviceUtils.getMacAddress(activeActivity);
        if (macAddress != null) {
            requestParams.put("origin_address", macAddress);
        }
        // The presence check uses DeviceUtils, but the value sent comes from
        // CGSPrivacyDataManager.
        if (androidId != null) {
            requestParams.put("android_id", CGSPrivacyDataManager.getInstance().getAndroidID());
        }

        String CGGuid = LocalStorageUtils.retrieve(ContextConstantUtils.getActiveContext(), "CG_custom_guid", "");
        // With no stored custom GUID, "guid" holds the device GUID. With one, "guid" holds the
        // custom GUID and the device GUID moves to "cg_guid".
        if (TextUtils.isEmpty(CGGuid)) {
            CGGuid = DeviceUtils.retrieveOrCreateGuid(activeActivity);

            requestParams.put("guid", CGGuid);
        } else {
            requestParams.put("cg_guid", DeviceUtils.retrieveOrCreateGuid(activeActivity));
            requestParams.put("guid", CGGuid);
        }

        // game_id is always overwritten, even if the caller already put one in the map.
        requestParams.put("game_id", ContextConstantUtils.getGameId());

    }

    public static void requestUrlErrorDataReceived(
            Map<String, String> requestParams,
            final boolean isServer,
            final OnRequestListenerErrorDataReceived listener
    ) {
        // Same steps as requestUrl, except that service_name is set before the URL is resolved.
        // The order does not change the URL, because the URL lookup reads only "method".
        buildBaseParameters(requestParams);

        String serviceName;
        if (requestParams.containsKey("method")) {
            serviceName = requestParams.get("method");
        } else {
            serviceName = "passport-request";
        }
        requestParams.put("service_name", serviceName);

        String requestUrl;
        if (ContextConstantUtils.IS_CHINA) {
            String method = requestParams.get("method");
            requestUrl = CGAccountUrlManager.getAccountPassportUrl(isServer, method);
        } else {
            requestUrl = isServer ? RuntimeConstantsUtils.getPassportServerEndpoint() : RuntimeConstantsUtils.getPassportClientEndpoint();
        }

        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("Request URL: %s \n Request parameters: %s", requestUrl, requestParams));

        CGJsonRequest jsonRequest = new CGJsonRequest(requestUrl, requestParams,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            int code = response.getInt("status");
                            if (code == 1) {
                                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "json request callback response = " + response.toString());
                                // Unlike requestUrl, a success reply without a "data" object
                                // throws here and is reported as FailedToParseAccountResponse with
                                // null data.
                                listener.onSuccess(response.getJSONObject("data"));
                            } else {
                                // There is no StringUtils.getErrorCode fallback here: a missing "error"
                                // ends in the parse-failure branch.
                                int errorCode = response.getInt("error");
                                if (errorCode == 9) {
                                    listener.onErrorDataReceived(CGError.IpStateLocked, null);
                                    return;
                                }
                                CGError error = CGError.createUnKnowError(errorCode, getErrorMsg(response));
                                // Failed replies still pass their "data" object along, which may
                                // be null, so callers can read fields the server attached to the
                                // error.
                                JSONObject jsondata = response.optJSONObject("data");
                                listener.onErrorDataReceived(error, jsondata);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            listener.onErrorDataReceived(CGError.FailedToParseAccountResponse, null);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        CGDomainConnectivityChecker.getInstance().retryCheckModuleDomain(CGNormalReportLog.ACCOUNT_MODULE);
                        listener.onErrorDataReceived(CGError.FailedToConnectToAccountServer, null);
                    }
                });

        jsonRequest.setNetworkExtendedParameters(getNetworkExtendedParameters());
        jsonRequest.setAuth(EncryptionUtils.makeSignatureV3(requestParams));
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(20 * 1000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        if (isCustomizeTimeout(serviceName)) {
            PassportTimeoutNetworkUtils.add(jsonRequest);
        } else {
            NetworkUtils.add(jsonRequest);
        }
    }

    /**
     * Takes the map as it is: it adds no base parameters and no service_name, and always uses the
     * standard queue. Success is judged by a top-level "code" field instead of "status".
     */
    public static void requestUrlReturnCode(
            Map<String, String> requestParams,
            String requestUrl,
            final OnRequestListener listener) {
        CGJsonRequest jsonRequest = new CGJsonRequest(requestUrl, requestParams,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            int code = response.getInt("code");
                            if (code == 1) {
                                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "json request callback response = " + response.toString());
                                listener.onSuccess(response.optJSONObject("data"));
                            } else {

                                // The error code always comes from the string scan with default 0,
                                // and code 9 gets no special IpStateLocked mapping here.
                                int errorCode = StringUtils.getErrorCode(response.toString(), 0);
                                CGError error = CGError.createUnKnowError(errorCode, getErrorMsg(response));
                                listener.onError(error);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            listener.onError(CGError.FailedToParseAccountResponse);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        CGDomainConnectivityChecker.getInstance().retryCheckModuleDomain(CGNormalReportLog.ACCOUNT_MODULE);
                        listener.onError(CGError.FailedToConnectToAccountServer);
                    }
                });

        jsonRequest.setNetworkExtendedParameters(getNetworkExtendedParameters());
        jsonRequest.setAuth(EncryptionUtils.makeSignatureV3(requestParams));
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(20 * 1000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        NetworkUtils.add(jsonRequest);
    }

    /**
     * Sends only what the caller supplied plus service_name: no language, device IDs, GUIDs or
     * game_id. It always targets the client endpoint, and in China the URL is again chosen by
     * "method".
     */
    public static void requestUrlWithoutBaseParams(Map<String, String> requestParams, final OnRequestListener listener) {
        String serviceName;
        if (requestParams.containsKey("method")) {
            serviceName = requestParams.get("method");
        } else {
            serviceName = "passport-request";
        }
        requestParams.put("service_name", serviceName);

        String requestUrl;
        if (ContextConstantUtils.IS_CHINA) {
            String method = requestParams.get("method");
            requestUrl = CGAccountUrlManager.getAccountPassportClientUrl(method);
        } else {
            requestUrl = RuntimeConstantsUtils.getPassportClientEndpoint();
        }

        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("Request URL: %s \n Request parameters: %s", requestUrl, requestParams));
        CGJsonRequest jsonRequest = new CGJsonRequest(requestUrl, requestParams,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            int code = response.getInt("status");
                            if (code == 1) {
                                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "json request callback response = " + response.toString());
                                listener.onSuccess(response.optJSONObject("data"));
                            } else {

                                int errorCode;
                                // The error mapping matches requestUrl: a top-level "error" is
                                // used when present, and code 9 becomes IpStateLocked.
                                if (response.has("error")) {
                                    errorCode = response.getInt("error");
                                } else {
                                    errorCode = StringUtils.getErrorCode(response.toString(), 0);
                                }

                                if (errorCode == 9) {
                                    listener.onError(CGError.IpStateLocked);
                                    return;
                                }

                                CGError error = CGError.createUnKnowError(errorCode, getErrorMsg(response));
                                listener.onError(error);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            listener.onError(CGError.FailedToParseAccountResponse);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        CGDomainConnectivityChecker.getInstance().retryCheckModuleDomain(CGNormalReportLog.ACCOUNT_MODULE);
                        listener.onError(CGError.FailedToConnectToAccountServer);
                    }
                });

        jsonRequest.setNetworkExtendedParameters(getNetworkExtendedParameters());
        // The signature is built from the caller's parameters plus service_name only, since no
        // base parameters are added on this path.
        jsonRequest.setAuth(EncryptionUtils.makeSignatureV3(requestParams));
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(20 * 1000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        if (isCustomizeTimeout(serviceName)) {
            PassportTimeoutNetworkUtils.add(jsonRequest);
        } else {
            NetworkUtils.add(jsonRequest);
        }
    }
}
