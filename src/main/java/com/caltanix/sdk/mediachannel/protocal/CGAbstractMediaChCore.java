/*
 * Defines the base contract that a media channel implementation fills in: channel identity,
 * Activity lifecycle hooks, initialization, the exit UI and reporting game user data. Some
 * lifecycle hooks default to empty bodies and the rest are abstract. The four app update
 * operations default to reporting a METHOD_NOT_IMPLEMENTED error through the failure method of the
 * callback they receive. The init-state-machine flag defaults to false and the post-init hook to a
 * no-op, so subclasses opt in by overriding.
 */
package com.caltanix.sdk.mediachannel.protocal;

import android.app.Activity;
import android.content.Intent;

import com.caltanix.sdk.CGCallback;
import com.caltanix.sdk.appupdate.CGAppUpdateConfig;
import com.caltanix.sdk.appupdate.CGAppUpdateInfo;
import com.caltanix.sdk.appupdate.CGAppUpdateListener;
import com.caltanix.sdk.appupdate.CGAppUpdateRestoreCallback;
import com.caltanix.sdk.appupdate.CGCheckUpdateAppCallback;
import com.caltanix.sdk.appupdate.appinstall.CGAppInstallCallback;
import com.caltanix.sdk.error.CGAppUpdateErrors;
import com.caltanix.sdk.error.CGSDKError;
import com.caltanix.sdk.mediachannel.bean.GameUserData;

import java.io.File;

public abstract class CGAbstractMediaChCore {

    public abstract int channelId();

    public abstract String channelName();

    public abstract void onResume();

    public void onCreate() {

    }

    public void onStart() {

    }

    public void onNewIntent(Activity activity, Intent data) {
    }

    public void onActivityCreate(Activity activity) {

    }

    public void onRestart() {
    }

    public abstract void onPause();

    public abstract void onStop();

    public abstract void onActivityResult(int requestCode, int resultCode, Intent data);

    public abstract void onDestroy();

    public abstract boolean hasInitialized();

    public abstract void initMedia(CGCallback cgCallback);

    public abstract void callMediaExitUI(CGCallback callback);

    public abstract void submitGameUserData(GameUserData gameUserData);

    /**
     * Reports failure instead of returning quietly, so a caller waiting on the callback still gets
     * an answer. A null callback means nobody is told.
     */
    public void getAppUpdateInfo(CGCheckUpdateAppCallback callback) {
        if (callback != null) {
            callback.onAppUpdateInfoError(CGSDKError.createError(CGAppUpdateErrors.METHOD_NOT_IMPLEMENTED));
        }
    }

    /**
     * Uses onDownloadFailed as the failure path even though no download is attempted.
     */
    public void startApkUpdate(CGAppUpdateInfo info, CGAppUpdateConfig config, CGAppUpdateListener listener) {
        if (listener != null) {
            listener.onDownloadFailed(CGSDKError.createError(CGAppUpdateErrors.METHOD_NOT_IMPLEMENTED));
        }
    }

    /**
     * Same not-implemented error as the other update defaults, sent through onRestoreFailed.
     */
    public void restoreApkUpdate(CGAppUpdateRestoreCallback callback) {
        if (callback != null) {
            callback.onRestoreFailed(CGSDKError.createError(CGAppUpdateErrors.METHOD_NOT_IMPLEMENTED));
        }
    }

    /**
     * The apkFile argument is ignored. A non-null callback always gets onInstallFailed.
     */
    public void installApk(File apkFile, CGAppInstallCallback callback) {
        if (callback != null) {
            callback.onInstallFailed(CGSDKError.createError(CGAppUpdateErrors.METHOD_NOT_IMPLEMENTED));
        }
    }

    /**
     * 返回是否支持 InitStateMachine 初始化状态机。
     * <p>
     * 默认返回 false，子类可覆写为 true。
     */
    public boolean isInitStateMachineEnabled() {
        return false;
    }

    /**
     * 初始化完成后执行 MediaCh 自有的初始化工作。
     * <p>
     * 默认实现为空操作，子类需要的话覆写即可。
     */
    public void afterInitDoSomething() {
        // 默认空实现
    }
}
