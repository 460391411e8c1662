/*
 * Connects the TapTap SDK to the CGCallback style used by the rest of the SDK. initialize reads
 * client_id, client_token and server_url and starts the bootstrap, login and update services.
 * login either answers at once from the cached token and profile or opens the TapTap login screen
 * and waits for the shared result listener. Each success builds a SocialUser from the profile plus
 * the access token and MAC key, keeps it in user and sends its JSON. Failures map to the codes in
 * CGTaptapError.
 */
package com.caltanix.sdk.social.taptap;

import android.content.Context;

import com.caltanix.sdk.CGCallback;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.social.SocialUser;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.tapsdk.bootstrap.TapBootstrap;
import com.taptap.sdk.AccessToken;
import com.taptap.sdk.AccountGlobalError;
import com.taptap.sdk.Profile;
import com.taptap.sdk.TapLoginHelper;
import com.taptap.sdk.TapTapSdk;
import com.taptap.sdk.net.Api;
import com.taptap.services.update.TapUpdate;
import com.taptap.services.update.TapUpdateCallback;
import com.tds.common.entities.TapConfig;

import org.json.JSONObject;

/**
 * Wraps TapTap login, profile and update calls. Login results reach callers through loginCallback,
 * a profile update's through its own callback.
 */
public class CGTaptapPresenter implements IPresenter {
    private static final String LOG_TAG = CGTaptapPresenter.class.getSimpleName();
    /**
     * Last user built by login, the login listener or userUpdate; replaced on each success.
     */
    private SocialUser user;
    /**
     * The three credentials stay null unless initialize finds all three keys.
     */
    private String clientID = null;
    private String clientToken = null;
    private String serverUrl = null;

    /**
     * Lazily created singleton; CGTaptapHelper builds its own presenter instead, so this instance
     * keeps separate user and loginCallback state.
     */
    public static CGTaptapPresenter getInstance() {
        if (instance == null) {
            instance = new CGTaptapPresenter();
        }
        return instance;
    }

    private static CGTaptapPresenter instance;

    @Override
    public void initialize(JSONObject jsonConfig) throws Exception {
        // The client token is kept out of the logged config
        JSONObject loggedConfig = new JSONObject(jsonConfig.toString());
        // Removing the key from a copy made via toString leaves the caller's jsonConfig untouched,
        // so the real token is still read below.
        loggedConfig.remove("client_token");
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.SOCIAL_MODULE).logLevel(CGLog.LogLevel.d)
                .logs("CGTaptapPresenter initialize config = " + loggedConfig.toString())
                .build());
        // If any of the three keys is missing, no TapTap service is initialized and the method
        // returns without an error.
        if (jsonConfig.has("client_id") && jsonConfig.has("client_token") && jsonConfig.has("server_url")) {
            this.clientID = jsonConfig.getString("client_id");
            this.clientToken = jsonConfig.getString("client_token");
            this.serverUrl = jsonConfig.getString("server_url");
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.SOCIAL_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs(String.format("clientID:%s,TapTapSdk version:%s",clientID,TapTapSdk.getSDKVersion()))
                    .build());
            Context context = ContextConstantUtils.getActiveContext();
            TapConfig config = new TapConfig.Builder()
                    .withAppContext(context)
                    .withClientId(this.clientID)
                    .withClientToken(this.clientToken)
                    .withServerUrl(this.serverUrl)
                    .withRegionType(0)
                    .build();
            // Bootstrap takes the current activity while the login and update services take the
            // active context; all three get the same client ID.
            TapBootstrap.init(ContextConstantUtils.getCurrentActivity(), config);
            TapLoginHelper.init(context, this.clientID);
            TapUpdate.init(context, this.clientID, this.clientToken);
        }
    }

    /**
     * One listener serves every login call; it reports through the loginCallback field as it
     * stands when TapTap answers, so a newer login call takes over the results of an earlier one.
     */
    private TapLoginHelper.TapLoginResultCallback tapLoginResultCallback = new TapLoginHelper.TapLoginResultCallback() {

        @Override
        public void onLoginSuccess(AccessToken token) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.SOCIAL_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs("TapTap authorization succeed")
                    .build());
            // The profile comes from TapLoginHelper, not from the token; both must be present,
            // otherwise the login is reported as failed with code 2612.
            Profile profile = TapLoginHelper.getCurrentProfile();
            if (token != null && profile != null) {
                user = new SocialUser(profile.getOpenid(), profile.getAvatar(), profile.getName(), "", "", token.access_token);
                user.setMacKey(token.mac_key);
                loginCallback.onSuccess(user.toJson());
            } else {
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.SOCIAL_MODULE)
                        .logLevel(CGLog.LogLevel.e)
                        .logs("TapTap authorization failed. cause: TapTap information acquisition failed ")
                        .build());
                loginCallback.onError(CGTaptapError.TapTapLoginFailed());
            }

        }

        @Override
        public void onLoginCancel() {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.SOCIAL_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs("TapTap authorization cancelled")
                    .build());
            // Cancellation reaches the caller through onError with code 2611, not through a
            // separate callback.
            loginCallback.onError(CGTaptapError.TapTapUserCancel());
        }

        @Override
        public void onLoginError(AccountGlobalError accountError) {
            // The TapTap message is attached as the error's extra, and the log carries both code
            // 2612 and TapTap's own code so the two can be matched.
            CGError error = CGTaptapError.TapTapLoginFailed();
            error.setExtra(accountError.getMessage());
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.SOCIAL_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .subModule(CGNormalReportLog.TAPTAP_MODULE)
                    .errorCode(error.getErrCode())
                    .thirdSdkErrorCode(String.valueOf(accountError.getCode()))
                    .logs("TapTap authorization failed. cause: " + accountError.getMessage())
                    .build());
            loginCallback.onError(error);
        }
    };

    /**
     * Holds the callback from the latest login call. The login listener reports here.
     */
    public CGCallback loginCallback;

    @Override
    public void login(CGCallback loginCallback) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.SOCIAL_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs("CGTaptapPresenter login.")
                .build());
        // Stored before the listener is registered so any later result from the listener reaches
        // this caller.
        this.loginCallback = loginCallback;
        TapLoginHelper.registerLoginCallback(tapLoginResultCallback);
        AccessToken accessToken = TapLoginHelper.getCurrentAccessToken();
        Profile profile = TapLoginHelper.getCurrentProfile();
        // A cached token and profile give an immediate success without any login screen; if either
        // is missing, startTapLogin opens the flow with the public_profile scope and the result
        // arrives later through tapLoginResultCallback.
        if (accessToken != null && profile != null) {
            user = new SocialUser(profile.getOpenid(), profile.getAvatar(), profile.getName(), "", "", accessToken.access_token);
            user.setMacKey(accessToken.mac_key);
            loginCallback.onSuccess(user.toJson());
        } else {
            TapLoginHelper.startTapLogin(ContextConstantUtils.getCurrentActivity(), "public_profile");
        }
    }

    @Override
    public void userUpdate(CGCallback callback) {
        // Works only for an existing session; without a cached token and profile it fails at once
        // with code 2612 and sends no request.
        AccessToken accessToken = TapLoginHelper.getCurrentAccessToken();
        Profile profile = TapLoginHelper.getCurrentProfile();
        if (accessToken != null && profile != null) {
            TapLoginHelper.fetchProfileForCurrentAccessToken(new Api.ApiCallback<Profile>() {
                @Override
                public void onSuccess(Profile profile) {
                    // The fresh profile is paired with the token read before the request, so the
                    // rebuilt user keeps that token and MAC key.
                    user = new SocialUser(profile.getOpenid(), profile.getAvatar(), profile.getName(), "", "", accessToken.access_token);
                    user.setMacKey(accessToken.mac_key);
                    // Unlike login, a null callback is allowed here: the user is still rebuilt,
                    // but no one is told.
                    if (callback != null) {
                        callback.onSuccess(user.toJson());
                    }
                }

                @Override
                public void onError(Throwable throwable) {
                    // Fetch errors are logged with the rum log type and code 2612, and the
                    // callback receives the same code.
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.SOCIAL_MODULE)
                            .subModule(CGNormalReportLog.TAPTAP_MODULE)
                            .logType(CGLog.LogType.rum)
                            .errorCode(CGTaptapError.TapTapLoginFailed().getErrCode())
                            .logLevel(CGLog.LogLevel.e)
                            .logs("Taptap login fail:" + throwable.getCause())
                            .build());
                    if (callback != null) {
                        callback.onError(CGTaptapError.TapTapLoginFailed());
                    }
                }
            });
        } else {
            if (callback != null) {
                callback.onError(CGTaptapError.TapTapLoginFailed());
            }
        }
    }

    @Override
    public void logout() {
        TapLoginHelper.logout();
    }

    @Override
    public boolean isUserLoggedIn() {
        // Only the token is checked, so this can return true while login still opens the login
        // screen because no profile is cached.
        AccessToken accessToken = TapLoginHelper.getCurrentAccessToken();
        return accessToken != null;
    }

    @Override
    public String getPlatformName() {
        // Returns the module constant that also serves as the log category, not a value from
        // TapTap.
        return CGNormalReportLog.SOCIAL_MODULE;
    }

    @Override
    public void tryToUpdateApp(CGCallback callback) {
        // Only onCancel is overridden, so the callback hears of nothing but cancellation, reported
        // as CGError.CGUserCancelled.
        TapUpdate.updateGame(ContextConstantUtils.getCurrentActivity(),
                new TapUpdateCallback() {
                    @Override
                    public void onCancel() {
                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.SOCIAL_MODULE)
                                .logLevel(CGLog.LogLevel.d)
                                .logs("tryToUpdateApp: " + CGError.CGUserCancelled.toJsonString())
                                .build());
                        callback.onError(CGError.CGUserCancelled);
                    }
        });
    }
}
