/*
 * Base for the CN account popup windows. The constructor binds annotated fields to views found by
 * resource name and hooks up an optional close view. show refreshes the window through reload and
 * shows it centred over the current activity. dismiss also removes the window from WindowManagerCN
 * and then calls windowFinish. One static loading dialog, shared by all windows, covers requests.
 */
package com.caltanix.sdk.account.cn.views;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.PopupWindow;
import android.widget.ProgressBar;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.ViewAnnotation.ViewBindId;
import com.caltanix.sdk.utils.ResourceUtils;

import java.lang.reflect.Field;

/**
 * A CN account window: a popup over the game built from its layout, whose @ViewBindId fields are
 * bound to the layout's views. WindowManagerCN keeps the windows that show in a stack; a view
 * with id "dd_window_close" closes the window.
 */
public abstract class BaseWindow extends PopupWindow {
    /**
     * A single dialog shared by all windows; showLoadingDialog never stacks a second one.
     */
    private static Dialog loadingDialog;
    private final WindowId windowId;
    protected CallBack callBack;

    public interface CallBack {
        /**
         * error is null when the window's job succeeded.
         */
        void callback(CGError error);
    }

    public BaseWindow(View view, WindowId windowId) {
        // Focusable, so the popup takes input from the game.
        super(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        this.windowId = windowId;
        // Walks from the concrete class up to, but not including, BaseWindow, so annotated fields
        // of in-between subclasses are bound as well.
        for (Class<?> type = getClass(); type != BaseWindow.class; type = type.getSuperclass()) {
            // Binding runs inside this constructor, before subclass field initializers; a bound
            // field must have no initializer, or it would overwrite the view.
            for (Field field : type.getDeclaredFields()) {
                ViewBindId bind = field.getAnnotation(ViewBindId.class);
                if (bind != null) {
                    field.setAccessible(true);
                    try {
                        // An id not in the layout leaves the field null.
                        field.set(this, view.findViewById(ResourceUtils.getId(view.getContext(), bind.id())));
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        // The close view is optional; layouts without it need another way to dismiss.
        View close = view.findViewById(ResourceUtils.getId(view.getContext(), "dd_window_close"));
        if (close != null) {
            close.setOnClickListener(v -> dismiss());
        }
    }

    /**
     * The window's layout inflated in the current activity.
     */
    protected static View inflate(String layout) {
        Activity activity = ContextConstantUtils.getCurrentActivity();
        // Inflated with no parent, so the root's layout parameters are not applied.
        return LayoutInflater.from(activity).inflate(ResourceUtils.getLayoutId(activity, layout), null);
    }

    protected void bindClick(String id, View.OnClickListener listener) {
        View view = getContentView();
        // The id must exist in the layout, or this throws NullPointerException.
        view.findViewById(ResourceUtils.getId(view.getContext(), id)).setOnClickListener(listener);
    }

    public static BaseWindow createWindowById(WindowId windowId) {
        switch (windowId) {
            case Login:
                return new DDLoginWindow();
            case EmailAccount:
                return new DDEmailAccountWindow();
            case ChangePassword:
                return new DDChangePasswordWindow();
            case ResetPassword:
                return new DDResetPasswordWindow();
            case DDUserCenter:
                return new DDUserCenterWindow();
            case ClearLoginStatus:
                return new DDClearLoginStatusWindow();
            case IdCard:
                return new DDIdCardWindow();
            default:
                // A window id with no case here throws instead of returning null.
                throw new IllegalArgumentException("no window " + windowId);
        }
    }

    public WindowId getWindowId() {
        return windowId;
    }

    public void setCallBack(CallBack callBack) {
        this.callBack = callBack;
    }

    /**
     * Shown centred over the current activity.
     */
    void show() {
        Activity activity = ContextConstantUtils.getCurrentActivity();
        // reload runs on every show, so a window shown again shows fresh data.
        reload();
        // Touching outside closes the window only when the subclass allows closing by the user.
        setOutsideTouchable(canBeClosedByUser());
        // Needs a current activity; the popup is anchored to its decor view.
        showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    }

    /**
     * A request the window made has ended: an error is shown, success closes the window.
     */
    public void onRequestResult(CGError error) {
        if (error != null) {
            // The window stays open on error so the user can retry; the error's extra text is
            // shown in preference to its message.
            WindowManagerCN.getInstance().toastMessage(error.getExtra() != null ? error.getExtra() : error.getErrMsg());
        } else {
            dismiss();
        }
    }

    @Override
    public void dismiss() {
        // Order matters: the popup closes, the manager drops it, and only then does windowFinish
        // run.
        super.dismiss();
        WindowManagerCN.getInstance().removeWindow(this);
        windowFinish();
    }

    protected boolean canBeClosedByUser() {
        return true;
    }

    public String getWindowType() {
        return getClass().getSimpleName();
    }

    /**
     * Called once the window has closed.
     */
    public void windowFinish() {
    }

    /**
     * Fills the window's views before it shows.
     */
    public void reload() {
    }

    public static void showLoadingDialog() {
        Activity activity = ContextConstantUtils.getCurrentActivity();
        // Without an activity there is nothing to show; when a dialog already shows, the new
        // request shares it.
        if (activity == null || (loadingDialog != null && loadingDialog.isShowing())) {
            return;
        }
        loadingDialog = new Dialog(activity);
        loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        loadingDialog.setContentView(new ProgressBar(activity));
        // Not cancelable, so the back key cannot hide it while a request runs.
        loadingDialog.setCancelable(false);
        loadingDialog.show();
    }

    public static void dismissLoadingDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            // Nulled so the next showLoadingDialog creates a fresh dialog.
            loadingDialog = null;
        }
    }
}
