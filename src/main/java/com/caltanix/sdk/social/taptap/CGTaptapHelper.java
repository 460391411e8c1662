/*
 * Exposes TapTap sign-in through the BaseSocialHelper contract as a lazily created singleton.
 * Login, profile update, logout, login status, platform name and app update calls are all
 * forwarded to mPeresenter, a CGTaptapPresenter obtained through AopInvocationHandler.newInstance.
 * initialize hands the config to that presenter once and then marks the helper initialized.
 * Activity results are logged here and not passed on.
 */
package com.caltanix.sdk.social.taptap;

import android.content.Intent;

import com.caltanix.sdk.CGCallback;
import com.caltanix.sdk.dynamicproxy.aop.AopInvocationHandler;
import com.caltanix.sdk.social.BaseSocialHelper;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;

import org.json.JSONObject;

public final class CGTaptapHelper extends BaseSocialHelper {
    private static final String LOG_TAG = CGTaptapHelper.class.getSimpleName();
    private static final String SUB_MODULE_VERSION = String.format("%s.%s", "7.1.0.0", 0);
    private static CGTaptapHelper instance;

    public static CGTaptapHelper getInstance() {
        if (instance == null) {
            instance = new CGTaptapHelper();
        }
        return instance;
    }

    private CGTaptapHelper() {
    }

    @Override
    public void initialize(JSONObject helperConfig) throws Exception {
        // A second call returns here, so a different config passed later is ignored.
        if (isHelperInitialized()) {
            return;
        }
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "wechat")
                .logLevel(CGLog.LogLevel.d)
                        .logs(String.format("Module:%s,Version:%s",LOG_TAG,SUB_MODULE_VERSION))
                .build());
        // The config and flag are stored only after the presenter returns, so if presenter setup
        // throws, the helper stays uninitialized and a later call runs setup again.
        mPeresenter.initialize(helperConfig);
        this.helperConfig = helperConfig;
        helperInitialized = true;
    }

    /**
     * Created when the helper is constructed, so it exists before initialize runs; it is a
     * different object from the one CGTaptapPresenter.getInstance() returns.
     */
    public IPresenter mPeresenter = AopInvocationHandler.newInstance(new CGTaptapPresenter());

    @Override
    public void login(CGCallback loginCallback) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "facebook")
                .logLevel(CGLog.LogLevel.d).logs("CGWechatHelper login.").build());
        mPeresenter.login(loginCallback);
    }

    @Override
    public void userUpdate(CGCallback callback) {
        mPeresenter.userUpdate(callback);
    }

    @Override
    public void logout() {
        mPeresenter.logout();
    }

    @Override
    public boolean isUserLoggedIn() {
        return mPeresenter.isUserLoggedIn();
    }

    @Override
    public String getPlatformName() {
        return mPeresenter.getPlatformName();
    }

    public void tryToUpdate(CGCallback callback) {
        // Exceptions from the update request are printed and swallowed, so the callback is not
        // told of them; the null check covers the public, reassignable field.
        try {
            if (mPeresenter != null) {
                mPeresenter.tryToUpdateApp(callback);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "facebook")
                .logLevel(CGLog.LogLevel.d).logs("FunplusWechatHelper onActivityResult = " + requestCode + " " + resultCode)
                .build());
    }
}
