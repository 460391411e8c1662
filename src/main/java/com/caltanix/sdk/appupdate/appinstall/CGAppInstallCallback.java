/*
 * Callback reporting an app install's outcome: failure with an error, or successful opening.
 */
package com.caltanix.sdk.appupdate.appinstall;

import com.caltanix.sdk.error.CGSDKError;
import com.caltanix.sdk.proguardkeep.Proguard;

public interface CGAppInstallCallback extends Proguard {
    /**
     * Receives the SDK error describing why the install failed.
     */
    void onInstallFailed(CGSDKError error);
    void onInstallOpenSuccess();
}
