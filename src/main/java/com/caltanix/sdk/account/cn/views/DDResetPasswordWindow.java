/*
 * Shows a single email field. Its button sends the trimmed address to the account's resetPassword.
 * WindowManagerCN later finds the window by its ResetPassword id to deliver the result.
 */
package com.caltanix.sdk.account.cn.views;

import android.widget.EditText;

import com.caltanix.sdk.ViewAnnotation.ViewBindId;
import com.caltanix.sdk.account.cn.CGAccountCN;

/**
 * Asks the server to reset an email account's password; the account's result closes it or shows
 * the error.
 */
public class DDResetPasswordWindow extends BaseWindow {
    @ViewBindId(id = "reset_email_et")
    private EditText emailEt;

    public DDResetPasswordWindow() {
        super(inflate("dd_account_reset_password_cn"), WindowId.ResetPassword);
        // Trimming keeps stray leading or trailing spaces out of the address sent.
        bindClick("reset_password_btn", v -> CGAccountCN.getInstance().resetPassword(emailEt.getText().toString().trim()));
    }
}
