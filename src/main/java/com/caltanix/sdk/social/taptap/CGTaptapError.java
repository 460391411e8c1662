/*
 * Builds CGError values for TapTap login outcomes through createUnKnowError: code 2611 for a
 * cancelled authorization and 2612 for a failed login.
 */
package com.caltanix.sdk.social.taptap;

import com.caltanix.sdk.CGError;

public class CGTaptapError {
    public static final int TapTapUserCancel = 2611;
    public static final int TapTapLoginFailed = 2612;

    public static CGError TapTapUserCancel() {
        return CGError.createUnKnowError(TapTapUserCancel, "取消授权");
    }

    public static CGError TapTapLoginFailed() {
        return CGError.createUnKnowError(TapTapLoginFailed, "登录失败");
    }
}
