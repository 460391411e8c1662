/*
 * Runs a real-name form. submit trims the number and checks it against the account's configured
 * regex. Only then does it post method verify_idcard with the fpid, session key, trimmed name and
 * number. On success it stores the returned status locally and in the session, reports success
 * through onRequestResult, and passes the government age and the status to the anti-addiction
 * check. One account flag decides both whether the close button shows and whether the user may
 * close the window.
 */
package com.caltanix.sdk.account.cn.views;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.ViewAnnotation.ViewBindId;
import com.caltanix.sdk.account.RequestHelper;
import com.caltanix.sdk.account.cn.AntiAddiction.AntiAddictionVerification;
import com.caltanix.sdk.account.cn.CGAccountCN;
import com.caltanix.sdk.account.cn.CGSessionCN;
import com.caltanix.sdk.utils.LocalStorageUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Real-name verification for anti-addiction: name and ID card number, checked against the
 * configured ID card rule and then by the account server.
 */
public class DDIdCardWindow extends BaseWindow {
    @ViewBindId(id = "idcard_hint_tv")
    private TextView hintTv;
    @ViewBindId(id = "idcard_name_et")
    private EditText nameEt;
    @ViewBindId(id = "idcard_number_et")
    private EditText numberEt;
    @ViewBindId(id = "dd_window_close")
    private View closeButton;

    public DDIdCardWindow() {
        super(inflate("dd_account_idcard_cn"), WindowId.IdCard);
        // This is set once at construction. canBeClosedByUser reads the same flag at call time, so
        // the two agree while the flag is unchanged.
        closeButton.setVisibility(CGAccountCN.getInstance().isMissCloseBtInIdCard() ? View.GONE : View.VISIBLE);
        bindClick("idcard_submit_btn", v -> submit());
    }

    private void submit() {
        String idCard = numberEt.getText().toString().trim();
        // Pattern.matches requires the whole string to match the rule. A valid number typed with a
        // trailing space still passes because of the trim above.
        if (!Pattern.matches(CGAccountCN.getInstance().getIdcardPattern(), idCard)) {
            WindowManagerCN.getInstance().toastMessage("身份证号格式不正确");
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("method", "verify_idcard");
        params.put("fpid", CGSessionCN.getInstance().getFpid());
        params.put("session_key", ContextConstantUtils.getSessionKey());
        // The name is trimmed but not checked locally.
        params.put("real_name", nameEt.getText().toString().trim());
        params.put("id_card", idCard);
        RequestHelper.request(params, new RequestHelper.OnRequestListener() {
            @Override
            public void onSuccess(JSONObject result) {
                // A missing field counts as 1. Any nonzero status, including that default, sets
                // the session's id card flag to true.
                int status = result.optInt("verify_idcard_status", 1);
                // Local storage keeps the raw code, while the session keeps only whether it is
                // nonzero; the session's save follows.
                LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), LocalStorageUtils.VERIFY_ID_CARD_STATUS, status);
                CGSessionCN.getInstance().setIdCardVerify(status != 0);
                CGSessionCN.getInstance().save();
                onRequestResult(null);
                // This runs after onRequestResult has reported success. A missing id_card_age_gov
                // arrives as -1.
                AntiAddictionVerification.getInstance().antiAddictionVerification(result.optInt("id_card_age_gov", -1), status != 0);
            }

            @Override
            public void onError(CGError error) {
                onRequestResult(error);
            }
        });
    }

    @Override
    protected boolean canBeClosedByUser() {
        return !CGAccountCN.getInstance().isMissCloseBtInIdCard();
    }

    @Override
    public void reload() {
        // A null hint becomes empty text rather than a null passed to setText.
        String hint = CGAccountCN.getInstance().getIdcardHint();
        hintTv.setText(hint == null ? "" : hint);
    }
}
