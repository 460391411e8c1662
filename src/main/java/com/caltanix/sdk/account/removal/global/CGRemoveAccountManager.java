/*
 * Works as a process-wide singleton. It holds the deletion presenter, the user-center config and
 * the delegate, each set from outside and returned unchanged. The status lives in a static field.
 * setAccountRemovalStatus parses a response into that field and then tells the delegate, if one is
 * set.
 */
package com.caltanix.sdk.account.removal.global;

import com.caltanix.sdk.account.bean.CGSUserCenterConfig;
import com.caltanix.sdk.account.removal.CGAccountRemoveGeneralStatus;
import com.caltanix.sdk.account.removal.cn.CGAccountRemovalCNInterface;

import org.json.JSONObject;

/**
 * The logged-in account's deletion status, the user center's settings for it, and whom the game
 * lets handle the user center's delete entry.
 */
public class CGRemoveAccountManager {
    private static final CGRemoveAccountManager instance = new CGRemoveAccountManager();
    /**
     * The field is static and starts as Normal until a response is parsed.
     */
    public static CGAccountRemoveGeneralStatus removeStatusCodeGeneral = CGAccountRemoveGeneralStatus.Normal;
    /**
     * Set by a game that shows its own deletion page instead of the SDK's.
     */
    public OnClickUserCenterDeleteAction onClickUserCenterDeleteAction;
    private Delegate delegate;
    private CGSUserCenterConfig config;
    /**
     * This must be set before a deletion dialog is confirmed, because Request.send calls it
     * without a null check.
     */
    private CGAccountRemovalCNInterface accountDeletionCNInterface;

    public interface OnClickUserCenterDeleteAction {
        void onClickUserCenterDeleteAction();
    }

    /**
     * Told each deletion status that arrives with the account info.
     */
    public interface Delegate {
        void onAccountRemoveStatus(CGAccountRemoveGeneralStatus status);
    }

    public static CGRemoveAccountManager getInstance() {
        return instance;
    }

    public Delegate getDelegate() {
        return delegate;
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    public CGSUserCenterConfig getConfig() {
        return config;
    }

    public void setConfig(CGSUserCenterConfig config) {
        this.config = config;
    }

    public CGAccountRemovalCNInterface getAccountDeletionCNInterface() {
        return accountDeletionCNInterface;
    }

    public void setAccountDeletionCNInterface(CGAccountRemovalCNInterface accountDeletionCNInterface) {
        this.accountDeletionCNInterface = accountDeletionCNInterface;
    }

    /**
     * Takes the status from an account server response ("delete_status").
     */
    public void setCNAccountRemovalStatus(JSONObject accountInfo) {
        // A missing delete_status reads as 0, which is Normal; for example {"delete_status":2}
        // gives Removed.
        removeStatusCodeGeneral = CGAccountRemoveGeneralStatus.fromCode(accountInfo.optInt("delete_status", 0));
    }

    public void setAccountRemovalStatus(JSONObject accountInfo) {
        // The delegate is told on every call, even when the status has not changed. Calling
        // setCNAccountRemovalStatus alone never tells it.
        setCNAccountRemovalStatus(accountInfo);
        if (delegate != null) {
            delegate.onAccountRemoveStatus(removeStatusCodeGeneral);
        }
    }
}
