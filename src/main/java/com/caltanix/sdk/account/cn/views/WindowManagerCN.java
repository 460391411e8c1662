/*
 * Acts as a singleton hub for the CN account UI. showWindow pushes a window onto a deque and shows
 * it on the UI thread, removeWindow takes it out, and lookups scan from the newest window down.
 * Login and logout dismiss every window. A login error goes to the top window, and password
 * results go to the window with the matching id. Bind results reach the user center and the phone
 * bind dialog registered through addDialog. Toasts go to the current activity on the UI thread and
 * are skipped when there is none.
 */
package com.caltanix.sdk.account.cn.views;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.account.cn.CGSessionCN;
import com.caltanix.sdk.account.cn.Utils.DialogId;
import com.caltanix.sdk.account.cn.view.BindMobileDialog;
import com.caltanix.sdk.account.removal.CGRemovalAccountDialogUtils;
import com.caltanix.sdk.bi.CGBi;
import com.caltanix.sdk.typecollection.BiSingleEventName;
import com.caltanix.sdk.utils.CGMainThreadUtils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.EnumMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Shows the CN account windows, keeps those that show in a stack (the newest on top) and the
 * dialogs by id, and hands the account's results to the window that waits for them.
 */
public class WindowManagerCN {
    private static final WindowManagerCN instance = new WindowManagerCN();
    /**
     * ArrayDeque push and peek both work at the head, so the head is always the newest window.
     */
    private final Deque<BaseWindow> stack = new ArrayDeque<>();
    /**
     * Holds one dialog per DialogId; calling addDialog again with the same id replaces the earlier
     * dialog.
     */
    private final Map<DialogId, Dialog> dialogs = new EnumMap<>(DialogId.class);

    public static WindowManagerCN getInstance() {
        return instance;
    }

    public void showWindow(final BaseWindow window) {
        CGMainThreadUtils.runOnUiThread(() -> {
            // The window is pushed before show(), so the stack lists it from the moment it starts
            // showing.
            stack.push(window);
            window.show();
        });
    }

    private void showWindow(WindowId windowId) {
        // The window is created inside the UI-thread task, so its construction, including
        // inflation, also happens on the UI thread.
        CGMainThreadUtils.runOnUiThread(() -> showWindow(BaseWindow.createWindowById(windowId)));
    }

    public void showLogin() {
        showWindow(WindowId.Login);
    }

    public void showEmailAccount() {
        showWindow(WindowId.EmailAccount);
    }

    public void showChangePassword() {
        showWindow(WindowId.ChangePassword);
    }

    public void showResetPassword() {
        showWindow(WindowId.ResetPassword);
    }

    public void showUserCenter() {
        showWindow(WindowId.DDUserCenter);
    }

    public void showIdCard() {
        // Only one IdCard window is wanted at a time, so the stack is checked before a new one is
        // built.
        if (!isShowWindow(WindowId.IdCard)) {
            showWindow(WindowId.IdCard);
        }
    }

    public void showContinueDeleteAccountWindow() {
        CGRemovalAccountDialogUtils.showContinueDeleteAccountView();
    }

    void removeWindow(BaseWindow window) {
        // ArrayDeque.remove(Object) removes only the first matching entry, which is the newest
        // one.
        stack.remove(window);
    }

    private BaseWindow find(WindowId windowId) {
        // The scan starts at the head, so when two windows share an id the newer one is returned.
        for (BaseWindow window : stack) {
            if (window.getWindowId() == windowId) {
                return window;
            }
        }
        return null;
    }

    public boolean isShowWindow(WindowId windowId) {
        return find(windowId) != null;
    }

    public int getStackSize() {
        return stack.size();
    }

    public boolean isMainLoginInStack() {
        return isShowWindow(WindowId.Login);
    }

    public boolean isUserCenterInStack() {
        return isShowWindow(WindowId.DDUserCenter);
    }

    public boolean isChangePasswordInStack() {
        return isShowWindow(WindowId.ChangePassword);
    }

    public boolean isResetPasswordInStack() {
        return isShowWindow(WindowId.ResetPassword);
    }

    public void addDialog(DialogId dialogId, Dialog dialog) {
        dialogs.put(dialogId, dialog);
    }

    public boolean bindPhoneIsShowing() {
        Dialog dialog = dialogs.get(DialogId.BindPhone);
        return dialog != null && dialog.isShowing();
    }

    private void closeAll() {
        // The loop iterates over a copy, so it is not disturbed if a dismiss removes the window
        // from the stack.
        for (BaseWindow window : new ArrayList<>(stack)) {
            window.dismiss();
        }
    }

    /**
     * The login windows have done their job.
     */
    public void onLoginSuccess() {
        closeAll();
    }

    public void onLoginError(CGError error) {
        // The loading dialog closes first. With no window open, the error is then dropped.
        BaseWindow.dismissLoadingDialog();
        if (!stack.isEmpty()) {
            // The newest window gets the error. For example, an email login started over the login
            // window reports its error in the email window.
            stack.peek().onRequestResult(error);
        }
    }

    public void onLogout() {
        closeAll();
    }

    /**
     * The bound accounts changed: the user center shows them again, and the phone bind dialog is
     * done once the account has a phone.
     */
    public void onBindAccountSuccess() {
        reloadUserCenter();
        // The dialog is told only once the session has a mobile number, so a bind that leaves the
        // number empty keeps it open.
        if (bindPhoneIsShowing() && !TextUtils.isEmpty(CGSessionCN.getInstance().getMobile())) {
            ((BindMobileDialog) dialogs.get(DialogId.BindPhone)).onBindResult(null);
        }
    }

    public void reloadUserCenter() {
        BaseWindow userCenter = find(WindowId.DDUserCenter);
        if (userCenter != null) {
            userCenter.reload();
        }
    }

    public void onBindAccountError(CGError error) {
        if (bindPhoneIsShowing()) {
            ((BindMobileDialog) dialogs.get(DialogId.BindPhone)).onBindResult(error);
        } else {
            // Without the dialog the error is only toasted, and extra is used over the error
            // message when it is present.
            toastMessage(error.getExtra() != null ? error.getExtra() : error.getErrMsg());
        }
    }

    public void onChangePasswordPending(String fpid) {
        toastMessage("密码修改成功");
        // A ChangePassword window must be in the stack, because find's result is used directly.
        find(WindowId.ChangePassword).onRequestResult(null);
    }

    public void onChangePasswordError(CGError error) {
        find(WindowId.ChangePassword).onRequestResult(error);
    }

    public void onResetPasswordPending(String fpid) {
        toastMessage("重置密码邮件已发送");
        // Likewise, a ResetPassword window must be in the stack when this runs.
        find(WindowId.ResetPassword).onRequestResult(null);
    }

    public void onResetPasswordError(CGError error) {
        find(WindowId.ResetPassword).onRequestResult(error);
    }

    /**
     * Back in the game: the top window shows fresh data.
     */
    public void onResume() {
        if (!stack.isEmpty()) {
            // Only the top window reloads. Windows below it keep their old data until they are on
            // top when the game resumes again.
            stack.peek().reload();
        }
    }

    public void reportBI(String eventName, JSONObject params) {
        // params is sent as its JSON string, tagged with the self_attribution_event name.
        CGBi.getInstance().sdkInnerEventReport(eventName, BiSingleEventName.self_attribution_event, params.toString());
    }

    public void toastMessage(String message) {
        toastMakeTextOnUIThread(ContextConstantUtils.getCurrentActivity(), message);
    }

    public void toastMakeTextOnUIThread(final Context context, final String message) {
        // Without a current activity the message is dropped without any error.
        if (context == null) {
            return;
        }
        CGMainThreadUtils.runOnUiThread(() -> Toast.makeText(context, message, Toast.LENGTH_SHORT).show());
    }
}
