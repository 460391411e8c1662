/*
 * Shows a window with old and new password fields. Its button passes both texts, untrimmed and
 * unchecked, to the account's changePassword. WindowManagerCN later finds the window by its
 * ChangePassword id to deliver the outcome.
 */
package com.caltanix.sdk.account.cn.views;

import android.widget.EditText;

import com.caltanix.sdk.ViewAnnotation.ViewBindId;
import com.caltanix.sdk.account.cn.CGAccountCN;

/**
 * Changes the logged-in user's password; the account's result closes it or shows the error.
 */
public class DDChangePasswordWindow extends BaseWindow {
    @ViewBindId(id = "old_password_et")
    private EditText oldPasswordEt;
    @ViewBindId(id = "new_password_et")
    private EditText newPasswordEt;

    public DDChangePasswordWindow() {
        super(inflate("dd_account_change_password_cn"), WindowId.ChangePassword);
        // Both fields are read at click time, so whatever is typed at that moment is sent.
        bindClick("change_password_btn", v -> CGAccountCN.getInstance().changePassword(oldPasswordEt.getText().toString(), newPasswordEt.getText().toString()));
    }
}
