/*
 * Sends account deletion and revocation requests for the SDK's current user, with its session key,
 * to the account server. Each successful answer is given to CGRemoveAccountManager before the
 * caller's callback runs, so the stored removal status is already current when the callback runs.
 */
package com.caltanix.sdk.account.cn;

import com.caltanix.sdk.CGCallback;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.account.RequestHelper;
import com.caltanix.sdk.account.removal.cn.CGAccountRemovalCNInterface;
import com.caltanix.sdk.account.removal.global.CGRemoveAccountManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Sends the logged-in user's deletion requests to the account server and keeps the status it
 * answers.
 */
public class CGAccountRemovalCNPresenter implements CGAccountRemovalCNInterface {

    @Override
    public void deleteAccount(CGCallback callback) {
        request("delete_account", callback);
    }

    @Override
    public void revokeDeleteAccount(CGCallback callback) {
        request("revoke_delete_account", callback);
    }

    private void request(String method, final CGCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("method", method);
        // The user id comes from ContextConstantUtils, the SDK's current user, not from the CN
        // session.
        params.put("fpid", ContextConstantUtils.getUserId());
        params.put("session_key", ContextConstantUtils.getSessionKey());
        RequestHelper.request(params, new RequestHelper.OnRequestListener() {
            @Override
            public void onSuccess(JSONObject result) {
                // The status is stored before the callback, so code run from the callback reads
                // the new status.
                CGRemoveAccountManager.getInstance().setCNAccountRemovalStatus(result);
                callback.onSuccess(result);
            }

            @Override
            public void onError(CGError error) {
                // Failures go straight to the caller and leave the stored status as it was.
                callback.onError(error);
            }
        });
    }
}
