/*
 * Implementations send the delete or revoke request and report the outcome through the given
 * callback.
 */
package com.caltanix.sdk.account.removal.cn;

import com.caltanix.sdk.CGCallback;

/**
 * The CN account's deletion requests.
 */
public interface CGAccountRemovalCNInterface {
    void deleteAccount(CGCallback callback);

    void revokeDeleteAccount(CGCallback callback);
}
