/*
 * Builds the CN account errors: camera permission, QR scanner cancelled and QR scanner failed,
 * with codes 1401 to 1403, plus one bind failure message.
 */
package com.caltanix.sdk.account.cn.Utils;

import com.caltanix.sdk.CGError;

/**
 * CN account errors, new instances on each call.
 */
public class CGAccountCNError {

    public static class CGAccountCNErrorMessage {
        public static final String BindAccountFailed = "绑定账号失败";
    }

    /**
     * Each call builds a new CGError.
     */
    public static CGError LackOfCameraPermissions() {
        return CGError.createUnKnowError(1401, "Lack of camera permissions");
    }

    public static CGError QRScannerCancel() {
        return CGError.createUnKnowError(1402, "QR scanner cancelled");
    }

    public static CGError QRScannerFailed() {
        return CGError.createUnKnowError(1403, "QR scanner failed");
    }
}
