/*
 * Turns the server's numeric deletion code into one of three states.
 */
package com.caltanix.sdk.account.removal;

/**
 * Where an account stands in deletion, as the account server's delete_status code says: 0 normal,
 * 1 deletion requested (still revocable), 2 deleted.
 */
public enum CGAccountRemoveGeneralStatus {
    Normal, Removing, Removed;

    public static CGAccountRemoveGeneralStatus fromCode(int code) {
        // Any other code maps to Normal, including 0 and unknown values such as 3 or -1.
        return code == 1 ? Removing : code == 2 ? Removed : Normal;
    }
}
