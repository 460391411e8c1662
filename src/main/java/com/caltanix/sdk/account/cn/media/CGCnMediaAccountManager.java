/*
 * Loads the media channel's account class by reflection from the class path in the manifest meta
 * data. login, switchAccount and logout are passed to it. Without it they report
 * CGModuleNotInstall. initialize must run first, or every call fails that way.
 */
package com.caltanix.sdk.account.cn.media;

import android.text.TextUtils;

import com.caltanix.sdk.CGCallback;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.mediachannel.bean.CGMediaLoginResultBean;
import com.caltanix.sdk.mediachannel.protocal.CGAbstractMediaChAccount;
import com.caltanix.sdk.utils.ClassLoader;
import com.caltanix.sdk.utils.SystemUtil;

/**
 * The media channel's account, loaded from the class path the manifest names
 * (cg_media_channel_class_path) as "CGMediaAccount".
 */
public class CGCnMediaAccountManager {
    private static final String MEDIA_CLASS_PATH_TAG = "cg_media_channel_class_path";
    private static final String CLASS_NAME = "CGMediaAccount";
    /**
     * Null until initialize finds the meta data and loads the class.
     */
    private static CGAbstractMediaChAccount mediaAccount;

    public static void initialize() {
        String classPath = SystemUtil.getMetaData(MEDIA_CLASS_PATH_TAG);
        // Empty or missing meta data leaves the media account unloaded.
        if (!TextUtils.isEmpty(classPath)) {
            // The class name is the path plus ".CGMediaAccount"; for example path "a.b" loads
            // "a.b.CGMediaAccount".
            mediaAccount = (CGAbstractMediaChAccount) ClassLoader.getInstance().loadClass(classPath + "." + CLASS_NAME, CGAbstractMediaChAccount.class);
        }
    }

    public static void login(CGCallback callback) {
        if (loaded(callback)) {
            mediaAccount.login(callback);
        }
    }

    public static void switchAccount(CGCallback callback) {
        if (loaded(callback)) {
            mediaAccount.switchAccount(callback);
        }
    }

    public static void logout(CGCallback callback) {
        if (loaded(callback)) {
            mediaAccount.logout(callback);
        }
    }

    /**
     * Without the channel's account class the callback gets CGModuleNotInstall.
     */
    private static boolean loaded(CGCallback callback) {
        if (mediaAccount == null) {
            // The callback is told at once and the caller skips the call.
            callback.onError(CGError.CGModuleNotInstall);
        }
        return mediaAccount != null;
    }

    public static void afterLoginDoSomething(CGMediaLoginResultBean result) {
        // Without a loaded account this does nothing, and no error is reported.
        if (mediaAccount != null) {
            mediaAccount.afterLoginDoSomething(result);
        }
    }
}
