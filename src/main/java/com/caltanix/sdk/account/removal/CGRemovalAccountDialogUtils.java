/*
 * Builds both dialogs through one method. show inflates the shared two-button layout in the
 * current activity and sets the message as HTML. Cancel only dismisses; confirm dismisses and then
 * sends. Each dialog owns a Request that is also the CGCallback for the presenter call, so the
 * toast text and the user-center refresh choice travel with it. The presenter comes from
 * CGRemoveAccountManager.
 */
package com.caltanix.sdk.account.removal;

import android.app.Activity;
import android.app.Dialog;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.caltanix.sdk.CGCallback;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.account.cn.CGAccountCN;
import com.caltanix.sdk.account.cn.Utils.DialogUtil;
import com.caltanix.sdk.account.cn.views.WindowManagerCN;
import com.caltanix.sdk.account.removal.global.CGRemoveAccountManager;
import com.caltanix.sdk.utils.ResourceUtils;

import org.json.JSONObject;

/**
 * The account deletion dialogs: asking for deletion, and revoking a deletion still in its waiting
 * period. Each confirmed request goes to the account's deletion presenter, and the user center
 * shows the new status.
 */
public class CGRemovalAccountDialogUtils {

    public static void showContinueDeleteAccountView() {
        // The configured agreement text replaces the default prompt unless it is empty.
        String text = CGAccountCN.ENTIRE_AGREEMENT_OF_ACCOUNT_DELETION.isEmpty() ? "注销后账号数据将被删除，确定注销账号吗？" : CGAccountCN.ENTIRE_AGREEMENT_OF_ACCOUNT_DELETION;
        show(text, "确认注销", true, "已申请注销账号");
    }

    /**
     * fromUserCenter: the user center shows the status afterwards.
     */
    public static void showRevokeAccountView(boolean fromUserCenter) {
        // The flag is set on the returned Request and is read only when the request completes.
        show("账号正在注销中，是否撤销注销？", "撤销注销", false, "已撤销注销").refreshUserCenter = fromUserCenter;
    }

    private static Request show(String text, String confirmText, boolean delete, String doneMessage) {
        Activity activity = ContextConstantUtils.getCurrentActivity();
        // A null root means the view is inflated standalone and then handed to the dialog builder.
        View view = LayoutInflater.from(activity).inflate(ResourceUtils.getLayoutId(activity, "dd_login_out_dialog"), null);
        TextView cancel = view.findViewById(ResourceUtils.getId(activity, "withe_button"));
        TextView confirm = view.findViewById(ResourceUtils.getId(activity, "green_button"));
        ((TextView) view.findViewById(ResourceUtils.getId(activity, "warning_tx"))).setText(Html.fromHtml(text));
        cancel.setText("取消");
        confirm.setText(confirmText);
        final Dialog dialog = DialogUtil.buildNoNavigationDialog(activity, view);
        // delete picks deleteAccount when true and revokeDeleteAccount when false once the user
        // confirms.
        final Request request = new Request(delete, doneMessage);
        cancel.setOnClickListener(v -> dialog.dismiss());
        confirm.setOnClickListener(v -> {
            // The dialog is dismissed before sending, so it is gone while the request runs.
            dialog.dismiss();
            request.send();
        });
        dialog.show();
        return request;
    }

    private static class Request implements CGCallback {
        private final boolean delete;
        private final String doneMessage;
        /**
         * This defaults to true, so the delete dialog always refreshes the user center; only the
         * revoke path can turn it off.
         */
        boolean refreshUserCenter = true;

        Request(boolean delete, String doneMessage) {
            this.delete = delete;
            this.doneMessage = doneMessage;
        }

        void send() {
            if (delete) {
                CGRemoveAccountManager.getInstance().getAccountDeletionCNInterface().deleteAccount(this);
            } else {
                CGRemoveAccountManager.getInstance().getAccountDeletionCNInterface().revokeDeleteAccount(this);
            }
        }

        @Override
        public void onSuccess(JSONObject result) {
            // The toast comes first, then the user center reload, which does nothing when no user
            // center is in the stack.
            WindowManagerCN.getInstance().toastMessage(doneMessage);
            if (refreshUserCenter) {
                WindowManagerCN.getInstance().reloadUserCenter();
            }
        }

        @Override
        public void onError(CGError error) {
            // Errors only toast the message, and the user center is not refreshed.
            WindowManagerCN.getInstance().toastMessage(error.getErrMsg());
        }
    }
}
