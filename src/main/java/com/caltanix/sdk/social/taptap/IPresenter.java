/*
 * Lists the operations a social login presenter offers; CGTaptapPresenter implements them and
 * CGTaptapHelper forwards its calls to one.
 */
package com.caltanix.sdk.social.taptap;

import com.caltanix.sdk.CGCallback;

import org.json.JSONObject;

public interface IPresenter {

    void initialize(JSONObject jsonConfig) throws Exception;

    void login(CGCallback callback);

    void userUpdate(CGCallback callback);

    void logout();

    boolean isUserLoggedIn();

    String getPlatformName();

    void tryToUpdateApp(CGCallback callback);
}
