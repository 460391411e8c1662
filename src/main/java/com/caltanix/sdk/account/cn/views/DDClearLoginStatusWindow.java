/*
 * Runs a two-step flow. The send button posts method sendCaptcha with the session's fpid through
 * RequestHelper, and the confirm button passes the typed code to the account's destroySession. A
 * confirmed success closes the window and then runs callBack with null. An error from either
 * request goes to onRequestResult. reload fills in the session's mobile number each time the
 * window is reloaded.
 */
package com.caltanix.sdk.account.cn.views;

import android.widget.EditText;
import android.widget.TextView;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ViewAnnotation.ViewBindId;
import com.caltanix.sdk.account.RequestHelper;
import com.caltanix.sdk.account.cn.CGAccountCN;
import com.caltanix.sdk.account.cn.CGSessionCN;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Ends the user's sessions on all other devices, confirmed with a code texted to the bound phone.
 */
public class DDClearLoginStatusWindow extends BaseWindow {
    @ViewBindId(id = "clear_mobile_tv")
    private TextView mobileTv;
    @ViewBindId(id = "clear_code_et")
    private EditText codeEt;

    public DDClearLoginStatusWindow() {
        super(inflate("dd_account_clear_login_status_cn"), WindowId.ClearLoginStatus);
        bindClick("clear_send_code_btn", v -> {
            Map<String, String> params = new HashMap<>();
            // No phone number goes with this request; the fpid alone identifies the account.
            params.put("method", "sendCaptcha");
            params.put("fpid", CGSessionCN.getInstance().getFpid());
            RequestHelper.request(params, new RequestHelper.OnRequestListener() {
                @Override
                public void onSuccess(JSONObject result) {
                    WindowManagerCN.getInstance().toastMessage("验证码已发送");
                }

                @Override
                public void onError(CGError error) {
                    onRequestResult(error);
                }
            });
        });
        bindClick("clear_confirm_btn", v -> CGAccountCN.getInstance().destroySession(codeEt.getText().toString(), new RequestHelper.OnRequestListener() {
            @Override
            public void onSuccess(JSONObject result) {
                // The window is dismissed first, and then callBack is told with a null argument.
                // callBack may be unset, which the null check allows.
                dismiss();
                if (callBack != null) {
                    callBack.callback(null);
                }
            }

            @Override
            public void onError(CGError error) {
                onRequestResult(error);
            }
        }));
    }

    @Override
    public void reload() {
        // The number is read on every reload rather than once in the constructor, so a number
        // bound later in the session appears.
        mobileTv.setText(CGSessionCN.getInstance().getMobile());
    }
}
