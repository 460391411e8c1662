/*
 * Receives a token login's outcome: a session on success, or a CGError otherwise.
 */
package com.caltanix.sdk.account;

import com.caltanix.sdk.CGError;

public interface CGLoginWithTokenCallback {
    void onSuccess(CGSessionBase session);

    void onFailed(CGError error);
}
