/*
 * Runs one APK update flow at a time. startApkUpdate and restoreApkUpdate hop to the main thread,
 * where a session holding the update info, config, listener and target files is created and its
 * dialog is shown through the shared UI controller. Clicks on the dialog's primary button drive
 * the session through READY, DOWNLOADING, PAUSED, FAILED, COMPLETED and CANCELLED, creating a
 * downloader whose callbacks post state, progress and listener notifications back to the main
 * thread. The static activeSession and activeDownloader are the shared state, and LOCK guards
 * changes to them. Stale callbacks are filtered out by comparing their session against
 * activeSession.
 */
package com.caltanix.sdk.appupdate;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.error.CGAppUpdateErrors;
import com.caltanix.sdk.error.CGSDKError;
import com.caltanix.sdk.utils.CGMainThreadUtils;
import com.caltanix.sdk.utils.LogUtil;

import java.io.File;

/**
 * 应用更新流程控制器。
 *
 * <p>统一维护当前更新 session、下载器和更新弹窗，避免同一时间出现多个更新流程。</p>
 */
public final class CGAppUpdateController {
    private static final String LOG_TAG = "CGAppUpdateController";
    /**
     * Guards activeDownloader and every write to activeSession. Java monitors are reentrant, so
     * handlePrimaryClick can call pauseAppDownload and resumeAppDownload while it already holds
     * this lock.
     */
    private static final Object LOCK = new Object();
    private static final CGAppUpdateController INSTANCE = new CGAppUpdateController();
    /**
     * One dialog controller is shared by every session. Its listener routes primary-button clicks
     * and close events back into this class, passing the session that the dialog was showing.
     */
    private static final CGAppUpdateUIController UI_CONTROLLER = new CGAppUpdateUIController(new CGAppUpdateUIController.Listener() {
        @Override
        public void onPrimaryClick(CGAppUpdateSession session) {
            handlePrimaryClick(session);
        }

        @Override
        public void onClosed(CGAppUpdateSession session) {
            notifyDialogClosed(session);
        }
    });

    /**
     * Volatile because getState, getProgress and the main-thread notifiers read it without LOCK.
     * It is written only inside LOCK, and it stays set after completion, failure or cancellation
     * until a new session replaces it.
     */
    private static volatile CGAppUpdateSession activeSession;
    /**
     * Non-null while a download is running or paused. Every read and write happens inside LOCK,
     * and the downloader listener nulls it on completion, cancellation or failure.
     */
    private static CGAppUpdateDownloader activeDownloader;

    private CGAppUpdateController() {
    }

    /**
     * The context is only checked for null and is not kept; every caller gets the same instance.
     */
    public static CGAppUpdateController getInstance(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context == null");
        }
        return INSTANCE;
    }

    /**
     * With no session yet this reports IDLE rather than null. Otherwise it returns the active
     * session's state, even when that state is COMPLETED or CANCELLED.
     */
    public CGAppUpdateState getState() {
        CGAppUpdateSession session = activeSession;
        return session == null ? CGAppUpdateState.IDLE : session.state;
    }

    public CGAppUpdateProgress getProgress() {
        CGAppUpdateSession session = activeSession;
        return session == null ? null : session.progress;
    }

    /**
     * Package-level shortcuts that read the same static session as the instance getters.
     */
    static CGAppUpdateState getCurrentState() {
        return INSTANCE.getState();
    }

    static CGAppUpdateProgress getCurrentProgress() {
        return INSTANCE.getProgress();
    }

    public static void startApkUpdate(final CGAppUpdateInfo info,
                                      CGAppUpdateConfig config,
                                      final CGAppUpdateListener listener) {
        // A null info is logged with versionCode 0 and reaches startOnMainThread as null, which
        // then reports INVALID_ARGUMENT to the listener.
        logDebug("startApkUpdate dispatch, versionCode=" + (info == null ? 0L : info.getVersionCode()));
        // A null config is replaced by a default one. The main-thread work receives the result of
        // info.copy() taken at call time, not the caller's object.
        final CGAppUpdateConfig safeConfig = config == null ? new CGAppUpdateConfig() : config;
        final CGAppUpdateInfo safeResult = info == null ? null : info.copy();
        CGMainThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                startOnMainThread(safeResult, safeConfig, listener);
            }
        });
    }

    public static void restoreApkUpdate(final CGAppUpdateRestoreCallback callback) {
        logDebug("restoreApkUpdate dispatch");
        CGMainThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                restoreOnMainThread(callback);
            }
        });
    }

    /**
     * Only a DOWNLOADING session with a live downloader can be paused. The state flips to PAUSED
     * at once, before the downloader's onPaused callback arrives, which lets notifyPaused tell a
     * current pause from one already undone by a resume.
     */
    public static void pauseAppDownload() {
        synchronized (LOCK) {
            CGAppUpdateSession session = activeSession;
            if (session == null || session.state != CGAppUpdateState.DOWNLOADING || activeDownloader == null) {
                logDebug("pause ignored, no running downloader");
                return;
            }
            logDebug("pause download request");
            activeDownloader.pause();
            session.state = CGAppUpdateState.PAUSED;
        }
    }

    /**
     * Mirrors pause: only a PAUSED session with a live downloader passes, and its state returns to
     * DOWNLOADING under LOCK. The downloader call and the resumed notification, carrying the
     * downloader's own progress snapshot, happen after the lock is released.
     */
    public static void resumeAppDownload() {
        CGAppUpdateSession session;
        CGAppUpdateDownloader downloader;
        synchronized (LOCK) {
            session = activeSession;
            downloader = activeDownloader;
            if (session == null || downloader == null || session.state != CGAppUpdateState.PAUSED) {
                logDebug("resume ignored, no paused session");
                return;
            }
            session.state = CGAppUpdateState.DOWNLOADING;
        }
        logDebug("resume download request");
        downloader.resume();
        notifyResumed(session, downloader.getProgress());
    }

    /**
     * A COMPLETED session is left alone, because the cleanup would delete the finished APK. With a
     * live downloader, files are not touched here; cleanup is left to the listener's onCancelled
     * handler. Without one, for example in READY or FAILED, the files are deleted and the state is
     * set directly.
     */
    public static void cancelAppDownload() {
        CGAppUpdateSession session;
        CGAppUpdateDownloader downloader;
        synchronized (LOCK) {
            session = activeSession;
            downloader = activeDownloader;
            if (session != null && session.state == CGAppUpdateState.COMPLETED) {
                logDebug("cancel ignored, download already completed");
                return;
            }
        }
        if (downloader != null) {
            logDebug("cancel download request");
            downloader.cancel();
            return;
        }
        if (session != null) {
            logDebug("cancel session without active downloader");
            cleanupAndNotifyCancelled(session);
        }
    }

    /**
     * 创建并展示新的更新 session。
     */
    private static void startOnMainThread(CGAppUpdateInfo info,
                                          CGAppUpdateConfig config,
                                          CGAppUpdateListener listener) {
        // Checked first, so a missing URL fails even when no Activity is in the foreground. Both
        // early failures go only to the given listener and create no session.
        if (info == null || TextUtils.isEmpty(info.getDownloadUrl())) {
            notifyFailure(listener, CGAppUpdateErrors.create(
                    CGAppUpdateErrors.INVALID_ARGUMENT,
                    "更新结果缺少有效的 APK 下载地址"
            ));
            return;
        }
        Activity activity = ContextConstantUtils.getCurrentActivity();
        if (activity == null) {
            notifyFailure(listener, CGAppUpdateErrors.create(
                    CGAppUpdateErrors.CONTEXT_UNAVAILABLE,
                    "当前没有可用的 Activity"
            ));
            return;
        }
        CGAppUpdateSession session = null;
        try {
            synchronized (LOCK) {
                // Any live downloader, running or paused, blocks a new update. The caller's
                // listener gets UPDATE_IN_PROGRESS, and the existing session and dialog are left
                // as they are.
                if (activeDownloader != null) {
                    notifyFailure(listener, CGAppUpdateErrors.create(
                            CGAppUpdateErrors.UPDATE_IN_PROGRESS,
                            "已有应用更新正在下载"
                    ));
                    return;
                }
                // A dialog with no download behind it, for example for a READY or FAILED session,
                // is dismissed, and its session is replaced by the new one.
                if (UI_CONTROLLER.isShowing()) {
                    logDebug("dismiss previous update dialog");
                    UI_CONTROLLER.dismiss();
                }
                // The session keeps the application context rather than the Activity.
                // activeSession is assigned only after show returns, so if show throws,
                // activeSession still refers to the previous session.
                session = new CGAppUpdateSession(activity.getApplicationContext(), info, config, listener);
                UI_CONTROLLER.show(session, activity);
                session.state = CGAppUpdateState.READY;
                activeSession = session;
            }
            logDebug("update session created, partFile=" + session.partFile.getAbsolutePath()
                    + ", apkFile=" + session.apkFile.getAbsolutePath());
            logDebug("update dialog shown, state=READY");
        } catch (Exception e) {
            // Clears activeSession only if it already points at the new session. It then dismisses
            // whatever dialog is showing and reports CONTEXT_UNAVAILABLE with the cause.
            synchronized (LOCK) {
                if (activeSession == session) {
                    activeSession = null;
                }
                UI_CONTROLLER.dismiss();
            }
            notifyFailure(listener, CGAppUpdateErrors.create(
                    CGAppUpdateErrors.CONTEXT_UNAVAILABLE,
                    "无法打开应用更新弹窗",
                    e
            ));
        }
    }

    /**
     * 恢复当前未完成更新的弹窗展示。
     */
    private static void restoreOnMainThread(CGAppUpdateRestoreCallback callback) {
        Activity activity = ContextConstantUtils.getCurrentActivity();
        if (activity == null) {
            logError("restore update failed, current Activity is null");
            notifyRestoreFailure(callback, CGAppUpdateErrors.create(
                    CGAppUpdateErrors.CONTEXT_UNAVAILABLE,
                    "当前没有可用的 Activity"
            ));
            return;
        }
        CGAppUpdateSession session;
        CGAppUpdateState state = CGAppUpdateState.IDLE;
        CGAppUpdateProgress progress = null;
        CGSDKError error = null;
        boolean dialogShowing = false;
        // The decision is made under LOCK, its results are carried out in the locals, and the
        // dialog work runs after the lock is released. No session, or a COMPLETED, CANCELLED or
        // IDLE one, gives an INVALID_ARGUMENT error. A READY session is restored with null
        // progress.
        synchronized (LOCK) {
            session = activeSession;
            if (session == null) {
                error = CGAppUpdateErrors.create(
                        CGAppUpdateErrors.INVALID_ARGUMENT,
                        "没有可恢复的应用更新任务"
                );
            } else if (session.state == CGAppUpdateState.COMPLETED) {
                error = CGAppUpdateErrors.create(
                        CGAppUpdateErrors.INVALID_ARGUMENT,
                        "应用更新已完成，无需恢复弹窗"
                );
            } else if (session.state == CGAppUpdateState.CANCELLED || session.state == CGAppUpdateState.IDLE) {
                error = CGAppUpdateErrors.create(
                        CGAppUpdateErrors.INVALID_ARGUMENT,
                        "当前更新任务不可恢复"
                );
            } else if (UI_CONTROLLER.isShowing()) {
                dialogShowing = true;
                state = session.state;
            } else {
                state = session.state;
                // Progress is read live from the downloader when one exists, falling back to the
                // last value a notifier stored. For example, a PAUSED session whose downloader
                // returns null progress is shown with session.progress.
                if (state == CGAppUpdateState.DOWNLOADING || state == CGAppUpdateState.PAUSED) {
                    CGAppUpdateDownloader downloader = activeDownloader;
                    progress = downloader == null ? null : downloader.getProgress();
                    if (progress == null) {
                        progress = session.progress;
                    }
                } else if (state == CGAppUpdateState.FAILED) {
                    progress = session.progress;
                }
            }
        }
        if (error != null) {
            logError("restore update failed, error=" + errorText(error));
            notifyRestoreFailure(callback, error);
            return;
        }
        // A dialog already on screen counts as a successful restore and is not redrawn.
        if (dialogShowing) {
            logDebug("restore update ignored, dialog is already showing");
            notifyRestoreSuccess(callback);
            return;
        }
        try {
            UI_CONTROLLER.showRestored(session, activity, state, progress);
            logDebug("restore update success, state=" + state);
            notifyRestoreSuccess(callback);
        } catch (RuntimeException e) {
            logError("restore update dialog failed: " + e.getMessage());
            UI_CONTROLLER.dismiss();
            notifyRestoreFailure(callback, CGAppUpdateErrors.create(
                    CGAppUpdateErrors.CONTEXT_UNAVAILABLE,
                    "无法恢复应用更新弹窗",
                    e
            ));
        }
    }

    private static void notifyDialogClosed(CGAppUpdateSession session) {
        if (session == null || session.listener == null) {
            return;
        }
        // Listener exceptions are caught and logged so they do not propagate into the dialog
        // controller; the restore notifiers below do the same.
        try {
            session.listener.onDialogClosed();
        } catch (RuntimeException e) {
            logError("dialog closed callback failed: " + e.getMessage());
        }
    }

    private static void notifyRestoreSuccess(CGAppUpdateRestoreCallback callback) {
        if (callback == null) {
            return;
        }
        try {
            callback.onRestoreSuccess();
        } catch (RuntimeException e) {
            logError("restore success callback failed: " + e.getMessage());
        }
    }

    private static void notifyRestoreFailure(CGAppUpdateRestoreCallback callback, CGSDKError error) {
        if (callback == null) {
            return;
        }
        try {
            callback.onRestoreFailed(error);
        } catch (RuntimeException e) {
            logError("restore failure callback failed: " + e.getMessage());
        }
    }

    /**
     * Clicks from a dialog whose session has been replaced are dropped. READY and FAILED both
     * start a download, but only a click from READY fires onDownloadStart, so a retry after a
     * failure does not report a new start. DOWNLOADING pauses and PAUSED resumes; any other state,
     * such as COMPLETED, is ignored.
     */
    private static void handlePrimaryClick(final CGAppUpdateSession session) {
        synchronized (LOCK) {
            if (activeSession != session) {
                logDebug("primary click ignored, session is no longer active");
                return;
            }
            CGAppUpdateState state = session.state;
            if (state == CGAppUpdateState.READY || state == CGAppUpdateState.FAILED) {
                logDebug("primary click starts download");
                if (state == CGAppUpdateState.READY) {
                    notifyUpdateClick(session);
                }
                // The state and dialog switch to DOWNLOADING before the downloader exists, so the
                // next click already takes the pause branch.
                session.state = CGAppUpdateState.DOWNLOADING;
                UI_CONTROLLER.showDownloading(session);
                startDownload(session);
                return;
            }
            if (state == CGAppUpdateState.DOWNLOADING) {
                logDebug("primary click pauses download");
                pauseAppDownload();
                UI_CONTROLLER.showPaused(session);
                return;
            }
            if (state == CGAppUpdateState.PAUSED) {
                logDebug("primary click resumes download");
                resumeAppDownload();
                UI_CONTROLLER.showDownloading(session);
                return;
            }
            logDebug("primary click ignored, state=" + state);
        }
    }

    private static void notifyUpdateClick(CGAppUpdateSession session) {
        if (session == null || session.listener == null) {
            return;
        }
        try {
            session.listener.onDownloadStart();
        } catch (RuntimeException e) {
            logError("update click callback failed: " + e.getMessage());
        }
    }

    /**
     * Rechecks under LOCK, so a repeated start for the same session, or a start for a replaced
     * session, creates no second downloader. start() is called while the lock is still held.
     */
    private static void startDownload(CGAppUpdateSession session) {
        synchronized (LOCK) {
            if (activeSession != session || activeDownloader != null) {
                logDebug("start download ignored, session is inactive or downloader exists");
                return;
            }
            activeDownloader = new CGAppUpdateDownloader(
                    session.context,
                    session.result,
                    session.partFile,
                    session.apkFile,
                    createDownloaderListener(session)
            );
            logDebug("downloader created, partFile=" + session.partFile.getAbsolutePath());
            activeDownloader.start();
            logDebug("downloader started, state=DOWNLOADING");
        }
    }

    /**
     * Each downloader gets a listener bound to its own session, so its callbacks can later be
     * compared with activeSession. The downloader reference is cleared synchronously on the
     * callback's thread, while the state and UI changes are posted to the main thread.
     */
    private static CGAppUpdateDownloader.Listener createDownloaderListener(final CGAppUpdateSession session) {
        return new CGAppUpdateDownloader.Listener() {
            @Override
            public void onProgress(CGAppUpdateProgress progress) {
                notifyProgress(session, progress);
            }

            @Override
            public void onPaused(CGAppUpdateProgress progress) {
                logDebug("downloader paused, percent=" + percent(progress));
                notifyPaused(session, progress);
            }

            @Override
            public void onCompleted(File apkFile) {
                logDebug("downloader completed, file=" + (apkFile == null ? "null" : apkFile.getAbsolutePath()));
                clearActiveDownloader(session);
                notifyCompleted(session);
            }

            @Override
            public void onCancelled() {
                logDebug("downloader cancelled");
                clearActiveDownloader(session);
                cleanupAndNotifyCancelled(session);
            }

            @Override
            public void onFailed(CGSDKError error) {
                logError("downloader failed, error=" + errorText(error));
                clearActiveDownloader(session);
                notifySessionFailure(session, error);
            }
        };
    }

    /**
     * Only the active session's downloader is cleared, so a late callback from an older session
     * cannot null out a newer download.
     */
    private static void clearActiveDownloader(CGAppUpdateSession session) {
        synchronized (LOCK) {
            if (activeSession == session) {
                activeDownloader = null;
            }
        }
    }

    /**
     * Progress is stored on the session even after it stops being active, but only the active
     * session's dialog is updated; the listener is told in either case.
     */
    private static void notifyProgress(final CGAppUpdateSession session, final CGAppUpdateProgress progress) {
        CGMainThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                session.progress = progress;
                if (activeSession == session) {
                    UI_CONTROLLER.updateProgress(session, progress);
                }
                if (session.listener != null) {
                    session.listener.onDownloadProgress(progress);
                }
            }
        });
    }

    /**
     * Switches the dialog back to the downloading view and refreshes the bar with the snapshot
     * taken in resumeAppDownload. That snapshot may be null, which percent logs as unknown.
     */
    private static void notifyResumed(final CGAppUpdateSession session, final CGAppUpdateProgress progress) {
        CGMainThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                session.state = CGAppUpdateState.DOWNLOADING;
                logDebug("notify resumed, percent=" + percent(progress));
                session.progress = progress;
                if (activeSession == session) {
                    UI_CONTROLLER.showDownloading(session);
                    UI_CONTROLLER.updateProgress(session, progress);
                }
                if (session.listener != null) {
                    session.listener.onDownloadResumed(progress);
                }
            }
        });
    }

    private static void notifyPaused(final CGAppUpdateSession session, final CGAppUpdateProgress progress) {
        CGMainThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A resume since the pause has set DOWNLOADING; the late callback changes nothing.
                if (session.state != CGAppUpdateState.PAUSED) {
                    return;
                }
                session.state = CGAppUpdateState.PAUSED;
                logDebug("notify paused, percent=" + percent(progress));
                session.progress = progress;
                if (activeSession == session) {
                    UI_CONTROLLER.showPaused(session);
                }
                if (session.listener != null) {
                    session.listener.onDownloadPaused(progress);
                }
            }
        });
    }

    /**
     * The listener receives the session's apkFile, not the file the downloader reported. The
     * dialog closes only if this session is still active, and activeSession keeps pointing at the
     * completed session.
     */
    private static void notifyCompleted(final CGAppUpdateSession session) {
        CGMainThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                session.state = CGAppUpdateState.COMPLETED;
                logDebug("notify completed, state=COMPLETED");
                if (activeSession == session) {
                    UI_CONTROLLER.dismiss();
                }
                if (session.listener != null) {
                    session.listener.onDownloadCompleted(session.apkFile);
                }
            }
        });
    }

    /**
     * FAILED lets the next primary click restart the download, and showRetry offers that click.
     * The last stored progress is kept, and restoreApkUpdate shows it.
     */
    private static void notifySessionFailure(final CGAppUpdateSession session, final CGSDKError error) {
        CGMainThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                session.state = CGAppUpdateState.FAILED;
                logError("notify download failure, error=" + errorText(error));
                if (activeSession == session) {
                    UI_CONTROLLER.showRetry(session);
                }
                if (session.listener != null) {
                    session.listener.onDownloadFailed(error);
                }
            }
        });
    }

    /**
     * Used for failures that happen before a session exists. The error is logged and then
     * delivered to the given listener on the main thread; with a null listener it is only logged.
     */
    private static void notifyFailure(final CGAppUpdateListener listener, final CGSDKError error) {
        logError("update failure before download, error=" + errorText(error));
        CGMainThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onDownloadFailed(error);
                }
            }
        });
    }

    /**
     * Runs on whichever thread reports the cancel and deletes both the partial file and the final
     * file. The state becomes CANCELLED only for the active session, which restoreApkUpdate then
     * rejects.
     */
    private static void cleanupAndNotifyCancelled(CGAppUpdateSession session) {
        logDebug("cleanup cancelled update files");
        if (session.partFile.exists()) {
            session.partFile.delete();
        }
        if (session.apkFile.exists()) {
            session.apkFile.delete();
        }
        synchronized (LOCK) {
            if (activeSession == session) {
                session.state = CGAppUpdateState.CANCELLED;
            }
        }
        CGMainThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // 取消时不改动弹窗状态。
            }
        });
    }

    /**
     * Null progress is logged as unknown instead of being dereferenced; errorText treats a null
     * error the same way.
     */
    private static String percent(CGAppUpdateProgress progress) {
        return progress == null ? "unknown" : String.valueOf(progress.getPercent());
    }

    private static String errorText(CGSDKError error) {
        return error == null ? "null" : error.toJsonString();
    }

    /**
     * Both log helpers go through LogUtil.terminal with this class's tag, using d for flow steps
     * and e for failures.
     */
    private static void logDebug(String message) {
        LogUtil.terminal(LogUtil.LogType.d, LOG_TAG, message);
    }

    private static void logError(String message) {
        LogUtil.terminal(LogUtil.LogType.e, LOG_TAG, message);
    }
}
