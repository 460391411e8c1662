/*
 * Stand-in for the media channel's account SDK (the channel's own sign-in), as its jar would bring
 * it: CGCnMediaAccountManager loads it from the manifest's class path. The channel user signed in
 * on this device stays until logout; switchAccount signs in a new channel user.
 */
package com.mediachannel.local;

import com.caltanix.sdk.CGCallback;
import com.caltanix.sdk.mediachannel.bean.CGMediaLoginResultBean;
import com.caltanix.sdk.mediachannel.protocal.CGAbstractMediaChAccount;

import java.util.UUID;

import org.json.JSONObject;

public class CGMediaAccount extends CGAbstractMediaChAccount {
    private static String channelUid;
    /**
     * The SDK's last report of a login with this channel.
     */
    public static CGMediaLoginResultBean lastLoginResult;

    @Override
    public void login(CGCallback callback) {
        if (channelUid == null) {
            channelUid = UUID.randomUUID().toString();
        }
        callback.onSuccess(result());
    }

    @Override
    public void switchAccount(CGCallback callback) {
        channelUid = UUID.randomUUID().toString();
        callback.onSuccess(result());
    }

    @Override
    public void logout(CGCallback callback) {
        channelUid = null;
        callback.onSuccess(new JSONObject());
    }

    @Override
    public void afterLoginDoSomething(CGMediaLoginResultBean result) {
        lastLoginResult = result;
    }

    private static JSONObject result() {
        JSONObject json = new JSONObject();
        try {
            json.put("uid", channelUid);
            json.put("token", UUID.randomUUID().toString());
            json.put("name", "channel-" + channelUid.substring(0, 8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return json;
    }
}
