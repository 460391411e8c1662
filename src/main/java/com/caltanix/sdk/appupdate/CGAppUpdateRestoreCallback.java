/*
 * Callback through which restoreApkUpdate reports success or failure with an error.
 */
package com.caltanix.sdk.appupdate;

import com.caltanix.sdk.error.CGSDKError;
import com.caltanix.sdk.proguardkeep.Proguard;

public interface CGAppUpdateRestoreCallback extends Proguard{

    void onRestoreSuccess();

    void onRestoreFailed(CGSDKError error);
}
