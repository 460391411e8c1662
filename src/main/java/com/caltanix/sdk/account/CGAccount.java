/*
 * The account module that CGSdk starts from the config's "account" section. initialize wires the
 * account's pieces together in a fixed order. The lifecycle and activity-result overrides pass
 * each event straight to the CGAccountCN singleton, which CGSdk reaches this way because CGAccount
 * is one of its modules. The game implements Delegate to hear of logins, binds, logouts and user
 * center events. LogDelegate only logs, and CGSdk installs it at start.
 */
package com.caltanix.sdk.account;

import android.content.Intent;

import com.caltanix.sdk.BaseModule;
import com.caltanix.sdk.CGDataControl;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.account.bean.CGAccountInfo;
import com.caltanix.sdk.account.bean.CGSUserCenterConfig;
import com.caltanix.sdk.account.cn.CGAccountCN;
import com.caltanix.sdk.account.cn.CGMinorPrivacyServiceImpl;
import com.caltanix.sdk.account.cn.CGSessionCN;
import com.caltanix.sdk.account.removal.global.CGRemoveAccountManager;
import com.caltanix.sdk.api.CGMinorPrivacyService;
import com.caltanix.sdk.service.ServiceManager;
import com.caltanix.sdk.utils.LogUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The account module. Its config section starts the CN account (CGAccountCN), the services the
 * account offers and the user center's settings.
 */
public class CGAccount extends BaseModule {
    /**
     * Created eagerly; the same instance is listed in CGSdk.modules().
     */
    private static final CGAccount instance = new CGAccount();

    public static CGAccount getInstance() {
        return instance;
    }

    @Override
    public void initialize(JSONObject config) throws Exception {
        // The minor privacy service is registered before the CN account starts.
        ServiceManager.register(CGMinorPrivacyService.class, new CGMinorPrivacyServiceImpl());
        // A config without "social_config" clears the verifiable social types.
        CGDataControl.setSocialConfig(config.optJSONObject("social_config"));
        CGRemoveAccountManager.getInstance().setConfig(CGSUserCenterConfig.parse(config.optJSONObject("user_center")));
        // Receives the whole account section, not a sub-section.
        CGAccountCN.getInstance().initialize(config);
        // Set only after every step above has returned. If one throws, the flag stays false and
        // the rest is skipped.
        moduleInitialized = true;
    }

    @Override
    public void onStart() {
        // Lifecycle calls arrive only for the launch activity, since CGSdk filters them before
        // handing them on.
        CGAccountCN.getInstance().onStart();
    }

    @Override
    public void onStop() {
        CGAccountCN.getInstance().onStop();
    }

    @Override
    public void onPause() {
        CGAccountCN.getInstance().onPause();
    }

    @Override
    public void onResume() {
        CGAccountCN.getInstance().onResume();
    }

    @Override
    public void onDestroy() {
        CGAccountCN.getInstance().onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results come from CGSdk.onActivityResult, which hands them to every module.
        CGAccountCN.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    /**
     * What the account tells the game.
     */
    public interface Delegate {
        void onLoginSuccess(CGSessionCN session);

        void onLoginError(CGError error);

        void onLogout();

        void onBindAccountSuccess(CGSessionCN session);

        void onBindAccountError(CGError error);

        void onBindOrLoginSuccess(boolean isBind, CGSessionCN session);

        void onBindOrLoginError(CGError error);

        void onBindOrLoginWithConfirm(String fpid);

        void onBindSocialInfo(boolean success, JSONArray socialDetail);

        void onChannelLogout(CGChannelLogoutReason reason, String msg);

        void onCloseUserCenter();

        void onResetPasswordPending(String fpid);

        void onResetPasswordError(CGError error);

        void onUserCenterOpenFailed();
    }

    public interface AccountInfoCallback {
        void onAccountInfoCallback(CGAccountInfo accountInfo, CGError error);
    }

    public interface ClearLoginStatusAllDevicesCallback {
        void onResult(CGError error);
    }

    /**
     * The delegate the program gives the account: it logs each event.
     */
    public static class LogDelegate implements Delegate {
        /**
         * Every event goes to the debug log under this tag.
         */
        private static final String LOG_TAG = "CGAccountDelegate";

        private static void log(String event) {
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, event);
        }

        /**
         * The session must not be null, since its JSON form is logged; the other session events
         * have the same need.
         */
        @Override public void onLoginSuccess(CGSessionCN session) { log("onLoginSuccess " + session.toJsonString()); }
        /**
         * Errors are logged in their JSON form through CGError.toString.
         */
        @Override public void onLoginError(CGError error) { log("onLoginError " + error); }
        @Override public void onLogout() { log("onLogout"); }
        @Override public void onBindAccountSuccess(CGSessionCN session) { log("onBindAccountSuccess " + session.toJsonString()); }
        @Override public void onBindAccountError(CGError error) { log("onBindAccountError " + error); }
        @Override public void onBindOrLoginSuccess(boolean isBind, CGSessionCN session) { log("onBindOrLoginSuccess " + isBind + " " + session.toJsonString()); }
        @Override public void onBindOrLoginError(CGError error) { log("onBindOrLoginError " + error); }
        @Override public void onBindOrLoginWithConfirm(String fpid) { log("onBindOrLoginWithConfirm " + fpid); }
        @Override public void onBindSocialInfo(boolean success, JSONArray socialDetail) { log("onBindSocialInfo " + success + " " + socialDetail); }
        @Override public void onChannelLogout(CGChannelLogoutReason reason, String msg) { log("onChannelLogout " + reason + " " + msg); }
        @Override public void onCloseUserCenter() { log("onCloseUserCenter"); }
        @Override public void onResetPasswordPending(String fpid) { log("onResetPasswordPending " + fpid); }
        @Override public void onResetPasswordError(CGError error) { log("onResetPasswordError " + error); }
        @Override public void onUserCenterOpenFailed() { log("onUserCenterOpenFailed"); }
    }
}
