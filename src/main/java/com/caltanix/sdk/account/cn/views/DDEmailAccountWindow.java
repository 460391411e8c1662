/*
 * Shares one email field and one password field among three actions. Login passes both to the
 * account as an Email login. Register first runs the account's emailValidation and registers only
 * from its first callback. The reset link opens the reset window. reload shows the change-password
 * link only to a logged-in user with password changes enabled.
 */
package com.caltanix.sdk.account.cn.views;

import android.view.View;
import android.widget.EditText;

import com.caltanix.sdk.ViewAnnotation.ViewBindId;
import com.caltanix.sdk.account.CGAccountType;
import com.caltanix.sdk.account.cn.CGAccountCN;

import java.util.HashMap;
import java.util.Map;

/**
 * The email account window: log in, register after the server has validated the address, reset
 * the password, and, for a logged-in user, change it.
 */
public class DDEmailAccountWindow extends BaseWindow {
    @ViewBindId(id = "email_et")
    private EditText emailEt;
    @ViewBindId(id = "password_et")
    private EditText passwordEt;
    @ViewBindId(id = "email_change_pw_tv")
    private View changePassword;

    public DDEmailAccountWindow() {
        super(inflate("dd_account_email_cn"), WindowId.EmailAccount);
        bindClick("email_login_btn", v -> {
            Map<String, String> params = new HashMap<>();
            // The email is trimmed through email(), but the password is sent exactly as typed.
            params.put("email", email());
            params.put("password", passwordEt.getText().toString());
            CGAccountCN.getInstance().login(CGAccountType.Email, params);
        });
        bindClick("email_register_btn", v -> {
            // Both values are captured before the asynchronous validation, so register uses the
            // values from the click even if the fields are edited meanwhile.
            final String email = email();
            final String password = passwordEt.getText().toString();
            // The second callback is empty, so on that path the click has no further effect here.
            // register's third argument is null.
            CGAccountCN.getInstance().emailValidation(email, () -> CGAccountCN.getInstance().register(email, password, null), () -> {
            });
        });
        bindClick("email_reset_tv", v -> WindowManagerCN.getInstance().showResetPassword());
        changePassword.setOnClickListener(v -> WindowManagerCN.getInstance().showChangePassword());
    }

    private String email() {
        return emailEt.getText().toString().trim();
    }

    @Override
    public void reload() {
        // Both conditions are re-read on every reload rather than fixed when the window is built.
        boolean canChange = CGAccountCN.getInstance().isUserLoggedIn() && CGAccountCN.getInstance().isEnableChangePassword();
        changePassword.setVisibility(canChange ? View.VISIBLE : View.GONE);
    }
}
