/*
 * Base of the SDK's modules. CGSdk calls initialize with the module's own config section, then
 * hands each module the launch activity's lifecycle and the activity results. CGDataControl hands
 * on user logins, logouts and new users. Any hook a module does not override does nothing.
 */
package com.caltanix.sdk;

import android.content.Context;
import android.content.Intent;

import com.caltanix.sdk.internal.UserInfo;
import com.caltanix.sdk.utils.SystemUtil;

import java.util.Map;

import org.json.JSONObject;

/**
 * An SDK module started by CGSdk from its section of the SDK config. The lifecycle, user and event
 * calls do nothing unless a module overrides them.
 */
public abstract class BaseModule {
    /**
     * Stays false unless a subclass sets it, which CGAccount does only after its whole initialize
     * has run.
     */
    protected boolean moduleInitialized = false;

    /**
     * CGSdk catches and logs whatever this throws, then goes on starting the other parts.
     */
    public abstract void initialize(JSONObject config) throws Exception;

    public boolean isModuleInitialized() {
        return moduleInitialized;
    }

    public void onStart() {
    }

    public void onStop() {
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void onDestroy() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onSessionStart() {
    }

    public void onSesseionEnd() {
    }

    public void onUserLogin(String userId) {
    }

    public void onUserInfoUpdate(UserInfo userInfo) {
    }

    public void onUserLogout() {
    }

    public void onNewUser(String userId) {
    }

    public void onInstallReferrerReceiver(Context context, Intent intent) {
    }

    public void netWorkConnection(boolean isConnected) {
    }

    public void onTraceData(String data, JSONObject argvs, int errCode) {
    }

    public void logCommonEvent(String eventName, Map<String, String> body) {
    }

    public void onGameLanguageChange(SystemUtil.CGLanguage language) {
    }

    public boolean isHelperEnabled(String helper) {
        return false;
    }

    public boolean isUserLoginRequired() {
        return false;
    }
}
