/*
 * A single static slot for the account info, read and written from any thread.
 */
package com.caltanix.sdk.account;

import com.caltanix.sdk.account.bean.CGAccountInfo;

/**
 * The logged-in user's account info from the latest get_account_info; null after logout.
 */
public class AccountInfoHolder {
    /**
     * Volatile, so a value set on one thread is seen by readers on other threads.
     */
    private static volatile CGAccountInfo accountInfo;

    public static void set(CGAccountInfo info) {
        accountInfo = info;
    }

    public static CGAccountInfo get() {
        return accountInfo;
    }

    public static void clear() {
        accountInfo = null;
    }
}
