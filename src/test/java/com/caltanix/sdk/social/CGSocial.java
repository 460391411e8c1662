/*
 * Answers a social login from the static nextUid. When nextUid is null the callback gets
 * CGUserCancelled. Otherwise it gets a JSON user whose uid, token and name are all built from that
 * uid.
 */
package com.caltanix.sdk.social;

import com.caltanix.sdk.CGCallback;
import com.caltanix.sdk.CGError;

import org.json.JSONObject;

/**
 * The social module (WeChat, QQ... sign-in) as the tests see it: the platform user is the one the
 * test names in nextUid; none means the user cancelled.
 */
public class CGSocial {
    public static String nextUid;
    private static final CGSocial instance = new CGSocial();

    public static CGSocial getInstance() {
        return instance;
    }

    public void login(String socialType, CGCallback callback) throws Exception {
        if (nextUid == null) {
            callback.onError(CGError.CGUserCancelled);
            return;
        }
        // For nextUid "u42" this gives uid u42, access_token token-u42 and name nick-u42, whatever
        // the socialType.
        callback.onSuccess(new JSONObject().put("uid", nextUid).put("access_token", "token-" + nextUid).put("name", "nick-" + nextUid));
    }
}
