/*
 * Carries an anti-addiction check result: the user's fpid, the account type and, when the check
 * failed, the error.
 */
package com.caltanix.sdk.account.cn.bean;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.account.CGAccountType;

/**
 * The result of an anti-addiction check: whose it is and, on failure, why.
 */
public class AntiAddictionVerificationBean {
    private String fpid;
    private CGAccountType accountType;
    /**
     * Null when the check passed.
     */
    private CGError error;

    public String getFpid() {
        return fpid;
    }

    public void setFpid(String fpid) {
        this.fpid = fpid;
    }

    public CGAccountType getCGAccountType() {
        return accountType;
    }

    public void setCGAccountType(CGAccountType accountType) {
        this.accountType = accountType;
    }

    public CGError getCGError() {
        return error;
    }

    public void setCGError(CGError error) {
        this.error = error;
    }
}
