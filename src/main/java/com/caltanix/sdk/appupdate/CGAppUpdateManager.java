/*
 * Public entry point for checking, downloading, restoring and installing app updates. Each public
 * method checks the caller's callback, then delegates to CGCnMediaCoreManager with a wrapping
 * callback that logs, emits trace events through AppUpdateEventReporter, and forwards every result
 * to the caller unchanged. startApkUpdate takes an elapsed-realtime timestamp before delegating,
 * and its wrapper captures that timestamp so download success can report a duration.
 * Download-success tracking, which includes an MD5 pass over the APK, is queued on a shared
 * single-thread executor rather than run on the callback thread.
 */
package com.caltanix.sdk.appupdate;

import android.os.SystemClock;

import com.caltanix.sdk.appupdate.appinstall.CGAppInstallCallback;
import com.caltanix.sdk.error.CGSDKError;
import com.caltanix.sdk.media.CGCnMediaCoreManager;
import com.caltanix.sdk.proguardkeep.Proguard;
import com.caltanix.sdk.utils.LogUtil;
import com.google.gson.JsonObject;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class CGAppUpdateManager implements Proguard{

    private static final String LOG_TAG = "CGAppUpdateManager";

    /**
     * Shared by every download-success report; with one worker, reports from back-to-back
     * downloads are hashed and sent one at a time in submission order.
     */
    private static final ExecutorService TRACE_EXECUTOR = Executors.newSingleThreadExecutor();

    private static final String UPDATE_EVENT = "app_update";
    private static final String START_METHOD = "startApkUpdate";
    private static final String INSTALL_TRIGGER_METHOD = "install_trigger";
    private static final String INSTALL_RESULT_METHOD = "install_result";
    /**
     * Result code traced when the installer opens; failures trace the error's uni code instead.
     */
    private static final int INSTALL_SUCCESS_CODE = 0;

    private CGAppUpdateManager() {
    }

    /**
     * Gives log messages the literal text "null" rather than failing when the error is absent.
     */
    private static String errorText(CGSDKError error) {
        return error == null ? "null" : error.toJsonString();
    }

    public static void getAppUpdateInfo(final CGCheckUpdateAppCallback callback) {
        logDebug("getAppUpdateInfo start");
        // Unlike the other entry points, a null callback does not return early: the request is
        // still sent and its result is only logged.
        if (callback == null) {
            logError("getAppUpdateInfo callback is null");
        }
        CGCnMediaCoreManager.getAppUpdateInfo(new CGCheckUpdateAppCallback() {
            @Override
            public void onAppUpdateInfoSuccess(CGAppUpdateInfo result) {
                logDebug("getAppUpdateInfo success, versionCode="
                        + (result == null ? 0 : result.getVersionCode())
                        + ", hasDownloadUrl=" + (result != null && result.getDownloadUrl() != null && !result.getDownloadUrl().isEmpty()));
                if (callback != null) {
                    callback.onAppUpdateInfoSuccess(result);
                }
            }

            @Override
            public void onAppUpdateInfoError(CGSDKError error) {
                logError("getAppUpdateInfo failed, error=" + (error == null ? "null" : error.toJsonString()));
                if (callback != null) {
                    callback.onAppUpdateInfoError(error);
                }
            }
        });
    }

    public static void installApk(File apkFile, final CGAppInstallCallback callback) {
        // With no callback, nothing is launched and no install result is traced.
        if (callback == null) {
            logError("installApk callback is null");
            return;
        }
        logDebug("installApk installer launched");
        CGCnMediaCoreManager.installApk(apkFile, new CGAppInstallCallback() {
            @Override
            public void onInstallFailed(CGSDKError error) {
                // A null error is traced as -1 so it can never match INSTALL_SUCCESS_CODE 0.
                reportInstallResult(error == null ? -1 : error.getUniCode(), error);
                callback.onInstallFailed(error);
            }

            @Override
            public void onInstallOpenSuccess() {
                // The trace is sent before forwarding, so it is recorded even if the caller's
                // callback throws.
                reportInstallResult(INSTALL_SUCCESS_CODE, null);
                callback.onInstallOpenSuccess();
            }
        });
    }

    private static void logDebug(String message) {
        LogUtil.terminal(LogUtil.LogType.d, LOG_TAG, message);
    }

    private static void logError(String message) {
        LogUtil.terminal(LogUtil.LogType.e, LOG_TAG, message);
    }

    /**
     * Returns the lowercase hex MD5 of the file contents, read in 32 KB chunks so memory stays
     * bounded for large APKs. It returns an empty string for a null file, a path that is not a
     * regular file, or any exception while reading or digesting.
     */
    private static String md5(File file) {
        if (file == null || !file.isFile()) {
            return "";
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            InputStream inputStream = new BufferedInputStream(new FileInputStream(file));
            try {
                byte[] buffer = new byte[32 * 1024];
                int read;
                while ((read = inputStream.read(buffer)) != -1) {
                    digest.update(buffer, 0, read);
                }
            } finally {
                // Closing in finally releases the file handle even when a read throws; that
                // exception then reaches the outer catch and yields an empty string.
                inputStream.close();
            }
            byte[] digestBytes = digest.digest();
            StringBuilder hex = new StringBuilder(32);
            for (byte digestByte : digestBytes) {
                // Masking with 0xFF turns the signed byte into 0..255, so (byte) -1 formats as
                // "ff" and every byte gives exactly two digits.
                hex.append(String.format(Locale.US, "%02x", digestByte & 0xFF));
            }
            return hex.toString();
        } catch (Exception ignored) {
            return "";
        }
    }

    private static String percent(CGAppUpdateProgress progress) {
        // Null progress is logged as "unknown".
        return progress == null ? "unknown" : String.valueOf(progress.getPercent());
    }

    /**
     * Queues the download-success trace on TRACE_EXECUTOR; duration, size and hash are computed
     * when the task runs, not when it is queued.
     */
    private static void reportDownloadSuccess(final long startedAt, final File downloadedFile) {
        try {
            TRACE_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    JsonObject params = new JsonObject();
                    // Milliseconds since startApkUpdate, clamped at zero; for example, a start of
                    // 10,000 and a current time of 25,500 give 15,500.
                    params.addProperty("duration", Math.max(0L, SystemClock.elapsedRealtime() - startedAt));
                    // File.length() is 0 for a missing file, and a null file is also reported as 0
                    // bytes.
                    params.addProperty("totalBytes", downloadedFile == null ? 0L : Math.max(0L, downloadedFile.length()));
                    params.addProperty("fileMD5", md5(downloadedFile));
                    logDebug("download success tracking prepared, duration="
                            + params.get("duration").getAsLong()
                            + ", totalBytes=" + params.get("totalBytes").getAsLong());
                    AppUpdateEventReporter.reportSuccess(UPDATE_EVENT, LOG_TAG, START_METHOD, params, "startApkUpdate success");
                }
            });
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Uses INSTALL_RESULT_METHOD as both event name and method name, unlike the download events,
     * which share UPDATE_EVENT.
     */
    private static void reportInstallResult(int resultCode, CGSDKError error) {
        JsonObject params = new JsonObject();
        params.addProperty("resultCode", resultCode);
        AppUpdateEventReporter.reportRecord(INSTALL_RESULT_METHOD, LOG_TAG, INSTALL_RESULT_METHOD, params, "install_result", error);
    }

    public static void restoreApkUpdate(final CGAppUpdateRestoreCallback callback) {
        // A null callback returns before the restore is requested.
        if (callback == null) {
            logError("restoreApkUpdate callback is null");
            return;
        }
        logDebug("restoreApkUpdate start");
        CGCnMediaCoreManager.restoreApkUpdate(new CGAppUpdateRestoreCallback() {
            @Override
            public void onRestoreSuccess() {
                logDebug("restoreApkUpdate success");
                callback.onRestoreSuccess();
            }

            @Override
            public void onRestoreFailed(CGSDKError error) {
                logError("restoreApkUpdate failed, error=" + errorText(error));
                callback.onRestoreFailed(error);
            }
        });
    }

    public static void startApkUpdate(CGAppUpdateInfo result, CGAppUpdateConfig config, final CGAppUpdateListener listener) {
        // A null listener aborts before the begin event, so no begin, success or failure is traced
        // for that call.
        if (listener == null) {
            logError("startApkUpdate listener is null");
            return;
        }
        // Captured before delegating, so the traced duration is measured from this call, not from
        // onDownloadStart.
        final long startedAt = SystemClock.elapsedRealtime();
        AppUpdateEventReporter.reportBegin(UPDATE_EVENT, LOG_TAG, START_METHOD, null, "startApkUpdate begin");
        CGCnMediaCoreManager.startApkUpdate(result, config, new CGAppUpdateListener() {
            @Override
            public void onDownloadStart() {
                logDebug("download start callback");
                listener.onDownloadStart();
            }

            @Override
            public void onDownloadProgress(CGAppUpdateProgress progress) {
                listener.onDownloadProgress(progress);
            }

            @Override
            public void onDownloadCompleted(File apkFile) {
                logDebug("download completed, file=" + (apkFile == null ? "null" : apkFile.getAbsolutePath())
                        + ", bytes=" + (apkFile == null ? 0 : apkFile.length()));
                // Tracking is only queued here, so hashing the APK does not delay the listener's
                // completion callback.
                reportDownloadSuccess(startedAt, apkFile);
                listener.onDownloadCompleted(apkFile);
            }

            @Override
            public void onDownloadFailed(CGSDKError error) {
                logError("download failed, error=" + errorText(error));
                JsonObject params = new JsonObject();
                // A null error gives errCode -1, matching the convention used for install
                // failures.
                params.addProperty("errCode", error == null ? -1 : error.getUniCode());
                AppUpdateEventReporter.reportFailure(UPDATE_EVENT, LOG_TAG, START_METHOD, params, "startApkUpdate fail", error);
                listener.onDownloadFailed(error);
            }

            @Override
            public void onDialogClosed() {
                logDebug("update dialog closed");
                listener.onDialogClosed();
            }

            @Override
            public void onDownloadPaused(CGAppUpdateProgress progress) {
                logDebug("download paused, percent=" + percent(progress));
                listener.onDownloadPaused(progress);
            }

            @Override
            public void onDownloadResumed(CGAppUpdateProgress progress) {
                logDebug("download resumed, percent=" + percent(progress));
                listener.onDownloadResumed(progress);
            }
        });
    }
}
