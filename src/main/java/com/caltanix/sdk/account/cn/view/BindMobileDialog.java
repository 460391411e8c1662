/*
 * Shows the layout's number field, code field and buttons. The send button asks for an SMS code
 * through DDLoginWindow, and the confirm button starts the bind through CGAccountCN. onBindResult
 * is where the result comes back.
 */
package com.caltanix.sdk.account.cn.view;

import android.app.Dialog;
import android.content.Context;
import android.widget.EditText;
import android.widget.TextView;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.account.CGAccountType;
import com.caltanix.sdk.account.cn.CGAccountCN;
import com.caltanix.sdk.account.cn.views.BaseWindow;
import com.caltanix.sdk.account.cn.views.DDLoginWindow;
import com.caltanix.sdk.account.cn.views.WindowManagerCN;
import com.caltanix.sdk.utils.ResourceUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Binds a phone number, confirmed with an SMS code, to the logged-in account. The window manager
 * hands it the bind's result: success closes it and reports null, an error is shown; closing it
 * reports CGUserCancelled.
 */
public class BindMobileDialog extends Dialog {
    private final TextView titleTv;
    private BaseWindow.CallBack callBack;

    public BindMobileDialog(Context context, int themeResId) {
        super(context, themeResId);
        // Views are found by resource name, so the layout must contain every id used below.
        setContentView(ResourceUtils.getLayoutId(context, "dd_account_bind_mobile_cn"));
        titleTv = findViewById(ResourceUtils.getId(context, "bind_title_tv"));
        final EditText mobileEt = findViewById(ResourceUtils.getId(context, "bind_mobile_et"));
        final EditText codeEt = findViewById(ResourceUtils.getId(context, "bind_code_et"));
        // The raw text goes to DDLoginWindow.sendCaptcha, which checks the number itself.
        findViewById(ResourceUtils.getId(context, "bind_send_code_btn")).setOnClickListener(v -> DDLoginWindow.sendCaptcha(mobileEt.getText().toString()));
        findViewById(ResourceUtils.getId(context, "bind_confirm_btn")).setOnClickListener(v -> {
            Map<String, String> params = new HashMap<>();
            params.put("mobile", mobileEt.getText().toString());
            params.put("code", codeEt.getText().toString());
            // Only starts the bind; the dialog stays open until onBindResult.
            CGAccountCN.getInstance().bind(CGAccountType.Mobile, params);
        });
        findViewById(ResourceUtils.getId(context, "bind_close_btn")).setOnClickListener(v -> {
            // The dialog closes before the callback, so a callback that opens another window is
            // not covered by this one.
            dismiss();
            report(CGError.CGUserCancelled);
        });
    }

    @Override
    public void setTitle(CharSequence title) {
        // The title goes to the layout's own text view, not the Dialog title bar.
        titleTv.setText(title);
    }

    public void setCallBack(BaseWindow.CallBack callBack) {
        this.callBack = callBack;
    }

    public void onBindResult(CGError error) {
        if (error != null) {
            // A failed bind keeps the dialog open; the error's extra text is shown in preference
            // to its message.
            WindowManagerCN.getInstance().toastMessage(error.getExtra() != null ? error.getExtra() : error.getErrMsg());
            return;
        }
        dismiss();
        report(null);
    }

    private void report(CGError error) {
        // Without a callback set, the result is dropped.
        if (callBack != null) {
            callBack.callback(error);
        }
    }
}
