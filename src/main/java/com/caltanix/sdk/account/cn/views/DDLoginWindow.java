/*
 * Offers guest (Express) login, a link to the email window, and phone login with an SMS code. The
 * phone login button checks the number with CGMobileLoginCN.isMobileNumber before sending mobile
 * and code as a Mobile login. The code button sends whatever was typed. Logo and close-button
 * visibility come from static CGAccountCN flags.
 */
package com.caltanix.sdk.account.cn.views;

import android.view.View;
import android.widget.EditText;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ViewAnnotation.ViewBindId;
import com.caltanix.sdk.account.CGAccountType;
import com.caltanix.sdk.account.RequestHelper;
import com.caltanix.sdk.account.cn.CGAccountCN;
import com.caltanix.sdk.account.cn.CGMobileLoginCN;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The login window: guest login, phone number with SMS code, or the email window.
 */
public class DDLoginWindow extends BaseWindow {
    @ViewBindId(id = "login_logo")
    private View logo;
    @ViewBindId(id = "dd_window_close")
    private View closeButton;
    @ViewBindId(id = "login_mobile_et")
    private EditText mobileEt;
    @ViewBindId(id = "login_code_et")
    private EditText codeEt;

    public DDLoginWindow() {
        super(inflate("dd_account_login_cn"), WindowId.Login);
        // Both flags are read once here, so this window's logo and close button do not follow
        // later changes to them.
        logo.setVisibility(CGAccountCN.enableShowLogo ? View.VISIBLE : View.GONE);
        closeButton.setVisibility(CGAccountCN.enableShowClose ? View.VISIBLE : View.GONE);
        bindClick("login_guest_btn", v -> CGAccountCN.getInstance().login(CGAccountType.Express));
        bindClick("login_email_tv", v -> WindowManagerCN.getInstance().showEmailAccount());
        // Unlike the login button below, this makes no local format check before asking for a
        // code.
        bindClick("login_send_code_btn", v -> sendCaptcha(mobileEt.getText().toString()));
        bindClick("login_mobile_btn", v -> {
            // The number is not trimmed, so it must pass isMobileNumber exactly as typed.
            String mobile = mobileEt.getText().toString();
            if (!CGMobileLoginCN.isMobileNumber(mobile)) {
                WindowManagerCN.getInstance().toastMessage("手机号格式不正确");
                return;
            }
            Map<String, String> params = new HashMap<>();
            params.put("mobile", mobile);
            params.put("code", codeEt.getText().toString());
            CGAccountCN.getInstance().login(CGAccountType.Mobile, params);
        });
    }

    /**
     * Texts a code to the number, as the login and bind views ask for it.
     */
    public static void sendCaptcha(String mobile) {
        // Both outcomes only toast. On error the CGError's details are dropped and a fixed failure
        // text is shown.
        CGMobileLoginCN.sendCaptcha(mobile, new RequestHelper.OnRequestListener() {
            @Override
            public void onSuccess(JSONObject result) {
                WindowManagerCN.getInstance().toastMessage("验证码已发送");
            }

            @Override
            public void onError(CGError error) {
                WindowManagerCN.getInstance().toastMessage("验证码发送失败");
            }
        });
    }

    /**
     * The close flag is read at call time, while the close button's visibility was fixed at
     * construction.
     */
    @Override
    protected boolean canBeClosedByUser() {
        return CGAccountCN.enableShowClose;
    }
}
