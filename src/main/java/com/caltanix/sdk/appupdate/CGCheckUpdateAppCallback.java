/*
 * Result callback for getAppUpdateInfo; the manager forwards the update info or the error
 * unchanged.
 */
package com.caltanix.sdk.appupdate;

import com.caltanix.sdk.error.CGSDKError;
import com.caltanix.sdk.proguardkeep.Proguard;

public interface CGCheckUpdateAppCallback extends Proguard {

    void onAppUpdateInfoSuccess(CGAppUpdateInfo result);

    void onAppUpdateInfoError(CGSDKError error);
}
