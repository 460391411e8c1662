/*
 * Performs login with an existing token. It builds a login_with_cg_token request, lets the session
 * container add BI data, and sends the request through RequestHelper without base parameters. On a
 * non-null response it hands the data to the container's saveSession. The outcome reaches the
 * caller's callback as either the saved CGLoginSession or a CGError, and the same parameter map is
 * reused so saveSession receives what was sent.
 */
package com.caltanix.sdk.account;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.CGResultCallback;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.utils.LogUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

final class CGTokenLoginSessionHandler {
    private static final String LOG_TAG = "CGTokenLoginSessionHandler";
    private static final String LOGIN_WITH_CG_TOKEN_METHOD = "login_with_cg_token";

    private final CGSessionContainer sessionContainer;

    CGTokenLoginSessionHandler(CGSessionContainer sessionContainer) {
        this.sessionContainer = sessionContainer;
    }

    void loginWithToken(String token, CGAccountType accountType,
                        CGResultCallback<CGLoginSession> callback) {
        // Without a callback there is nobody to report to, so it logs and returns before any
        // request is built or sent.
        if (callback == null) {
            LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG,
                    "Token 登录失败：callback 为空");
            return;
        }

        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
                "开始 Token 登录，accountType=" + accountType);
        Map<String, String> parameters = createParameters(token);
        // Runs before sending, so any entries the container adds to this map are part of the
        // request and of what saveSession later receives.
        sessionContainer.injectBiData(parameters, accountType);

        RequestHelper.requestUrlWithoutBaseParams(parameters, new RequestHelper.OnRequestListener() {
            @Override
            public void onSuccess(JSONObject data) {
                // A successful call with no body is treated as a parse failure, not as an empty
                // session.
                if (data == null) {
                    LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG,
                            "Token 认证响应为空，accountType=" + accountType);
                    callback.onFailed(CGError.FailedToParseAccountResponse);
                    return;
                }
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
                        "Token 认证成功，开始保存会话，accountType=" + accountType);
                persistSession(data, accountType, parameters, callback);
            }

            @Override
            public void onError(CGError error) {
                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG,
                        "Token 认证失败，accountType=" + accountType +
                                "，errorCode=" + (error == null ? "" : error.getErrCode()));
                // The error is passed on as received, even if it is null; only the log substitutes
                // an empty code.
                callback.onFailed(error);
            }
        });
    }

    private void persistSession(JSONObject data, CGAccountType accountType,
                                Map<String, String> parameters,
                                CGResultCallback<CGLoginSession> callback) {
        // The constructor accepts null, so this check is where a missing container is caught. It
        // fails with ErrorUnspecific before touching the response.
        CGSessionContainer container = sessionContainer;
        if (container == null) {
            LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG,
                    "Token 登录会话保存失败：sessionContainer 为空");
            callback.onFailed(CGError.ErrorUnspecific);
            return;
        }
        // saveSession reports success or failure through the tryBind callbacks. A JSONException
        // thrown while it runs is caught here and reported as FailedToParseAccountResponse.
        try {
            container.saveSession(data, accountType, parameters, new CGAccount.tryBind() {
                @Override
                public void tryBindSuccess(CGLoginSession cgLoginSession) {
                    LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
                            "Token 登录会话保存成功，accountType=" + accountType +
                                    "，fpid=" + (cgLoginSession == null ? "" : cgLoginSession.getFpid()));
                    callback.onSuccess(cgLoginSession);
                }

                @Override
                public void tryBindError(CGError error) {
                    LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG,
                            "Token 登录会话保存失败，accountType=" + accountType +
                                    "，errorCode=" + (error == null ? "" : error.getErrCode()));
                    callback.onFailed(error);
                }
            });
        } catch (JSONException e) {
            LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG,
                    "Token 登录会话解析失败，accountType=" + accountType +
                            "，message=" + e.getMessage());
            callback.onFailed(CGError.FailedToParseAccountResponse);
        }
    }

    /**
     * Builds a fresh mutable map on each call so that injectBiData can add to it. The token is
     * stored as given, and HashMap accepts null. Bound info is requested with the string "true",
     * and game_id comes from ContextConstantUtils.
     */
    static Map<String, String> createParameters(String token) {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("method", LOGIN_WITH_CG_TOKEN_METHOD);
        parameters.put("cg_token", token);
        parameters.put("require_bound_info", "true");
        parameters.put("game_id", ContextConstantUtils.getGameId());
        return parameters;
    }
}
