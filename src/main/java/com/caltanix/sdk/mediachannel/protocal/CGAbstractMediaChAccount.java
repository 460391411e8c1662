/*
 * A channel subclass implements login, switchAccount and logout, each answering through a
 * CGCallback. After the SDK has handled a login result, the subclass receives it as a
 * CGMediaLoginResultBean through afterLoginDoSomething.
 */
package com.caltanix.sdk.mediachannel.protocal;

import com.caltanix.sdk.CGCallback;
import com.caltanix.sdk.mediachannel.bean.CGMediaLoginResultBean;

/**
 * Base for a media channel's account class ("CGMediaAccount" in the channel's class path): the
 * channel's own login, whose result the SDK authenticates with its account server.
 */
public abstract class CGAbstractMediaChAccount {

    /**
     * Answers the channel user's login result (uid, token, name), or an error.
     */
    public abstract void login(CGCallback callback);

    public abstract void switchAccount(CGCallback callback);

    public abstract void logout(CGCallback callback);

    /**
     * Told how the SDK's login with the channel's result ended.
     */
    public abstract void afterLoginDoSomething(CGMediaLoginResultBean result);
}
