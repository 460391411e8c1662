/*
 * Builds account errors fresh on each call.
 */
package com.caltanix.sdk.account;

import com.caltanix.sdk.CGError;

/**
 * Account errors that are new instances on each call, so a caller's setExtra stays its own.
 */
public class CGAccountError {

    /**
     * No web shop session: neither a short link payload nor a QR scan has brought one.
     */
    public static CGError CGVipMallSetSessionError() {
        // Code 1301, with its message also set as the extra through createUnKnowError.
        return CGError.createUnKnowError(1301, "Web shop session not set");
    }
}
