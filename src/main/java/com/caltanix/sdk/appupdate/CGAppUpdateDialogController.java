/*
 * Builds and drives a non-cancellable update dialog whose title, body and button labels come from
 * the session's config, falling back to string resources when a config value is empty. The
 * constructor inflates the layout and wires the close button, the primary button and the back key;
 * show() then displays the dialog and sizes its window. Callers switch the dialog between its
 * downloading, paused and retry looks and push progress, and every such update is ignored unless
 * the dialog is showing. User actions never change download state here: they are only reported to
 * the Listener, which may be null.
 */
package com.caltanix.sdk.appupdate;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.caltanix.sdk.utils.ResourceUtils;
import com.caltanix.sdk.utils.view.UIUtils;

import java.util.Locale;

/**
 * 应用更新弹窗控制。
 * 弹窗只负责展示和交互，用户动作通过 {@link Listener} 回调。
 */
final class CGAppUpdateDialogController {
    /**
     * Receives user actions; onClosed comes both from the close button and from any cancel of the
     * dialog.
     */
    interface Listener {
        void onPrimaryClick(CGAppUpdateDialogController controller);

        void onClosed(CGAppUpdateDialogController controller);
    }

    private final Dialog dialog;
    private final TextView content;
    private final TextView primary;
    private final View progressGroup;
    private final ProgressBar progressBar;
    private final TextView percent;
    private final TextView size;
    /**
     * Supplies the config texts and the context used for resource lookups after construction.
     */
    private final CGAppUpdateSession session;
    private final Listener listener;

    CGAppUpdateDialogController(CGAppUpdateSession session, Activity activity, Listener listener) {
        this.session = session;
        this.listener = listener;
        UIUtils.setScaleFactor(activity);
        dialog = new Dialog(activity, ResourceUtils.getStyleId(activity, "CGAppUpdateDialogTheme"));
        View view = LayoutInflater.from(activity).inflate(ResourceUtils.getLayoutId(activity, "cg_app_update_dialog"), null, false);
        dialog.setContentView(view);
        // Outside touches and the normal back-key cancel are both disabled, so the dialog leaves
        // the screen only through the close button or dismiss().
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        TextView tvTitle = view.findViewById(ResourceUtils.getId(activity, "cg_app_update_title"));
        content = view.findViewById(ResourceUtils.getId(activity, "cg_app_update_content"));
        ImageView close = view.findViewById(ResourceUtils.getId(activity, "cg_app_update_close"));
        primary = view.findViewById(ResourceUtils.getId(activity, "cg_app_update_primary"));
        progressGroup = view.findViewById(ResourceUtils.getId(activity, "cg_app_update_progress_group"));
        progressBar = view.findViewById(ResourceUtils.getId(activity, "cg_app_update_progress"));
        percent = view.findViewById(ResourceUtils.getId(activity, "cg_app_update_percent"));
        size = view.findViewById(ResourceUtils.getId(activity, "cg_app_update_size"));

        tvTitle.setText(TextUtils.isEmpty(session.config.getTitle())
            ? ResourceUtils.getString(activity, "cg_app_update_default_title")
            : session.config.getTitle());
        content.setText(TextUtils.isEmpty(session.config.getContent())
            ? ResourceUtils.getString(activity, "cg_app_update_default_content")
            : session.config.getContent());
        primary.setText(initialButtonText(activity));

        // In a forced update the close button is hidden and gets no click listener, so the user
        // cannot close the dialog.
        if (session.config.isForceUpdate()) {
            close.setVisibility(View.GONE);
        } else {
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is told before the dialog is dismissed, so isShowing() still
                    // returns true inside onClosed.
                    notifyClosed();
                    dialog.dismiss();
                }
            });
        }

        primary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (CGAppUpdateDialogController.this.listener != null) {
                    CGAppUpdateDialogController.this.listener.onPrimaryClick(CGAppUpdateDialogController.this);
                }
            }
        });

        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                // Keys other than back pass through untouched; for back, the release is consumed,
                // which keeps back from closing the dialog.
                if (keyCode != KeyEvent.KEYCODE_BACK) {
                    return false;
                }
                return keyEvent.getAction() == KeyEvent.ACTION_UP;
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                // A cancel is reported the same way as the close button.
                notifyClosed();
            }
        });
    }

    void show() {
        dialog.show();
        // Runs after dialog.show(), so the attributes are applied to the window that is actually
        // being shown.
        configureWindow();
    }

    void dismiss() {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    boolean isShowing() {
        return dialog.isShowing();
    }

    CGAppUpdateSession getSession() {
        return session;
    }

    /**
     * Each show method sets the button label, the button style and the body text together, so one
     * state change always updates all three.
     */
    void showDownloading() {
        setPrimaryText(pauseButtonText());
        setPrimaryButtonStyle(true);
        setContentText(downloadingText());
    }

    void showPaused() {
        setPrimaryText(resumeButtonText());
        setPrimaryButtonStyle(false);
        setContentText(pausedText());
    }

    void showRetry() {
        setPrimaryText(retryButtonText());
        setPrimaryButtonStyle(false);
        setContentText(failedText());
    }

    void updateProgress(CGAppUpdateProgress appUpdateProgress) {
        // Progress pushed while the dialog is hidden, or null progress, is dropped; the bars show
        // nothing until the next update after show().
        if (!isShowing() || appUpdateProgress == null) {
            return;
        }
        progressGroup.setVisibility(View.VISIBLE);
        // The bar value is the percent in tenths, so 42.35 becomes 424, while the label rounds it
        // to "更新进度 42%".
        progressBar.setProgress(Math.round(appUpdateProgress.getPercent() * 10f));
        percent.setText(String.format(Locale.US, "更新进度 %d%%", Math.round(appUpdateProgress.getPercent())));
        // The size view is optional, so the byte text is written only when the layout contains it.
        if (size != null) {
            size.setText(formatFileSize(appUpdateProgress.getDownloadedBytes()) + "/" + formatFileSize(appUpdateProgress.getTotalBytes()));
        }
    }

    private void notifyClosed() {
        if (listener != null) {
            listener.onClosed(this);
        }
    }

    /**
     * Each text helper returns the config value when it is non-empty and otherwise loads the named
     * string resource.
     */
    private String downloadingText() {
        if (!TextUtils.isEmpty(session.config.getDownloadingContent())) {
            return session.config.getDownloadingContent();
        }
        return ResourceUtils.getString(session.context, "cg_app_update_downloading");
    }

    private String pausedText() {
        if (!TextUtils.isEmpty(session.config.getPausedContent())) {
            return session.config.getPausedContent();
        }
        return ResourceUtils.getString(session.context, "cg_app_update_paused");
    }

    private String failedText() {
        if (!TextUtils.isEmpty(session.config.getFailedContent())) {
            return session.config.getFailedContent();
        }
        return ResourceUtils.getString(session.context, "cg_app_update_failed");
    }

    /**
     * Resolved against the activity passed to the constructor rather than session.context.
     */
    private String initialButtonText(Activity activity) {
        if (!TextUtils.isEmpty(session.config.getInitialButtonText())) {
            return session.config.getInitialButtonText();
        }
        return ResourceUtils.getString(activity, "cg_app_update_now");
    }

    private String pauseButtonText() {
        if (!TextUtils.isEmpty(session.config.getPauseButtonText())) {
            return session.config.getPauseButtonText();
        }
        return ResourceUtils.getString(session.context, "cg_app_update_pause");
    }

    private String resumeButtonText() {
        if (!TextUtils.isEmpty(session.config.getResumeButtonText())) {
            return session.config.getResumeButtonText();
        }
        return ResourceUtils.getString(session.context, "cg_app_update_resume");
    }

    private String retryButtonText() {
        if (!TextUtils.isEmpty(session.config.getRetryButtonText())) {
            return session.config.getRetryButtonText();
        }
        return ResourceUtils.getString(session.context, "cg_app_update_retry");
    }

    /**
     * Drops the window's default background and sizes the window to its content; if the dialog has
     * no window, nothing changes.
     */
    private void configureWindow() {
        Window window = dialog.getWindow();
        if (window == null) {
            return;
        }
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(layoutParams);
    }

    /**
     * Like setContentText and setPrimaryButtonStyle, this does nothing before show() or after
     * dismissal.
     */
    private void setPrimaryText(String text) {
        if (isShowing()) {
            primary.setText(text);
        }
    }

    private void setContentText(String text) {
        if (isShowing()) {
            content.setText(text);
        }
    }

    /**
     * pause true selects the pause drawable and text colour; false restores the primary look used
     * in the paused and retry states.
     */
    private void setPrimaryButtonStyle(boolean pause) {
        if (!isShowing()) {
            return;
        }
        // 下载中使用暂停按钮样式和绿色文字，否则回到主按钮样式。
        String drawableName = pause
            ? "cg_app_update_pause_button"
            : "cg_app_update_primary_button";
        primary.setBackgroundResource(ResourceUtils.getDrawableId(session.context, drawableName));
        primary.setTextColor(Color.parseColor(pause ? "#07C261" : "#FFFFFF"));
    }

    /**
     * Sizes are shown in mebibytes with one decimal: 5242880 gives "5.0M" and 1536000 gives
     * "1.5M"; zero or a negative value gives "0B".
     */
    private static String formatFileSize(long size) {
        if (size <= 0) {
            return "0B";
        }
        return String.format(Locale.US, "%.1fM", size / (1024f * 1024f));
    }
}
