/*
 * Sends login and bind requests to the account server and, on success, puts the answer into the CN
 * session and makes its user the SDK's current user. The loading dialog covers the request. The
 * outcome is sent to CGAccountCN as a login or bind result, depending on whether the parameters
 * carry an fpid. Media channel logins are turned into the same request.
 */
package com.caltanix.sdk.account.cn;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.account.CGAccountType;
import com.caltanix.sdk.account.RequestHelper;
import com.caltanix.sdk.account.cn.views.BaseWindow;
import com.caltanix.sdk.internal.UserInfo;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Authenticates with the account server and keeps the result in the CN session.
 */
public class CGSessionCNContainer {
    private static final CGSessionCNContainer instance = new CGSessionCNContainer();

    public static CGSessionCNContainer getInstance() {
        return instance;
    }

    public void open() {
        CGSessionCN.getInstance().open();
    }

    /**
     * Logs in, or binds to the logged-in user when the parameters carry its fpid; CGAccountCN
     * hears the result.
     */
    public void authenticate(CGAccountType accountType, Map<String, String> params) {
        // An "fpid" key in the parameters marks a bind; any other request is a login.
        final boolean bind = params.containsKey("fpid");
        // This path always shows the loading dialog.
        authenticate(true, accountType, params, new CGAccountCN.tryBind() {
            @Override
            public void tryBindSuccess(CGSessionCN session) {
                if (bind) {
                    CGAccountCN.getInstance().onBindAccountSuccess(session);
                } else {
                    CGAccountCN.getInstance().onOpenSession(true);
                }
            }

            @Override
            public void tryBindError(CGError error) {
                if (bind) {
                    CGAccountCN.getInstance().onBindAccountError(error);
                } else {
                    CGAccountCN.getInstance().onLoginError(error);
                }
            }
        });
    }

    /**
     * The session, and the SDK's current user, take the server's user, which for a social account
     * bound elsewhere is that other user; showLoading shows the loading dialog while the request
     * runs.
     */
    public void authenticate(final boolean showLoading, final CGAccountType accountType, Map<String, String> params, final CGAccountCN.tryBind callback) {
        if (showLoading) {
            BaseWindow.showLoadingDialog();
        }
        RequestHelper.request(params, new RequestHelper.OnRequestListener() {
            @Override
            public void onSuccess(JSONObject result) {
                // The dialog closes before parsing, so a parse failure does not leave it on
                // screen.
                BaseWindow.dismissLoadingDialog();
                CGSessionCN session = CGSessionCN.getInstance();
                try {
                    session.update(result, accountType);
                } catch (JSONException | NullPointerException e) {
                    callback.tryBindError(CGError.FailedToParseAccountResponse);
                    return;
                }
                // The current user is set before the callback, so handlers already see the new
                // user.
                setUserLoginInfo(session);
                callback.tryBindSuccess(session);
            }

            @Override
            public void onError(CGError error) {
                BaseWindow.dismissLoadingDialog();
                callback.tryBindError(error);
            }
        });
    }

    /**
     * Logs in with the media channel's login result.
     */
    public void authenticateMedia(JSONObject mediaResult) {
        Map<String, String> params = new HashMap<>();
        // Each value is sent as text, so nested objects and arrays go out as their JSON strings.
        for (Iterator<String> keys = mediaResult.keys(); keys.hasNext(); ) {
            String key = keys.next();
            params.put(key, mediaResult.optString(key));
        }
        // A media result that holds an "fpid" key is sent as a bind, not a login.
        authenticate(CGAccountType.CNMedia, params);
    }

    /**
     * Makes the session's user the SDK's current user.
     */
    public void setUserLoginInfo(CGSessionCN session) {
        // A new UserInfo is built on each call; later session changes do not reach it.
        ContextConstantUtils.setCurrentUser(new UserInfo(session.getFpid(), session.getSessionKey()));
    }
}
