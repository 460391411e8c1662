/*
 * Loads a media-channel core by reflection, using a package prefix read from app metadata, and
 * then forwards initialization, player data, activity lifecycle events and app-update calls to
 * that core. All state is static and shared: the loaded core, the init state, the pending caller
 * callback, the queued timeout task and the stored player data. Initialization takes one of two
 * paths. The legacy path hands the caller's callback straight to the core. The state-machine path
 * uses INIT_LOCK, a per-attempt AtomicBoolean guard and a delayed timeout task so that each
 * attempt reports exactly one result. Until initialize has loaded the core, the forwarding methods
 * either do nothing or report SDK_NOT_INITIALIZED.
 */
package com.caltanix.sdk.media;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.caltanix.sdk.CGCallback;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.appupdate.CGAppUpdateConfig;
import com.caltanix.sdk.appupdate.CGAppUpdateInfo;
import com.caltanix.sdk.appupdate.CGAppUpdateListener;
import com.caltanix.sdk.appupdate.CGAppUpdateRestoreCallback;
import com.caltanix.sdk.appupdate.CGCheckUpdateAppCallback;
import com.caltanix.sdk.appupdate.appinstall.CGAppInstallCallback;
import com.caltanix.sdk.error.CGAppUpdateErrors;
import com.caltanix.sdk.error.CGSDKError;
import com.caltanix.sdk.internal.UserInfo;
import com.caltanix.sdk.mediachannel.bean.GameUserData;
import com.caltanix.sdk.mediachannel.protocal.CGAbstractMediaChCore;
import com.caltanix.sdk.utils.CGMainThreadUtils;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGEventReportLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.SystemUtil;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class CGCnMediaCoreManager {

    /**
     * Keys under which initialize stores the loaded core's channel id and name through
     * ContextConstantUtils.setNormalKV.
     */
    public static String MEDIA_CHANNEL_NAME = "media_channel_name";
    public static String MEDIA_CHANNEL_ID = "media_channel_id";
    public static String LOG_TAG = "[FUNC_CN_MEDIA_TAG]-CGCnMediaCoreManager";

    public static String MEDIA_SETTINGS_CONFIG = "MEDIA_SETTINGS_CONFIG";
    /**
     * Metadata key whose value is the package prefix; CLASS_NAME is appended to it to form the
     * class to load.
     */
    private static String MEDIA_CLASS_PATH_TAG = "cg_media_channel_class_path";
    private static String CLASS_NAME = "CGMediaCore";
    /**
     * Set by setCnMediaGameUserData; updateUserInfo overwrites its fields and submits it, so the
     * same object is reused across submissions.
     */
    private static GameUserData mGameUserData;
    /**
     * Null until initialize loads a class; every forwarding method checks it before calling
     * through.
     */
    private static CGAbstractMediaChCore mediaChCore;

    private static final long INIT_TIMEOUT_MS = 30_000L;
    private static final String INIT_TIMEOUT_EVENT = "media-init-timeout";

    /**
     * A positive value replaces INIT_TIMEOUT_MS; zero or a negative value keeps the 30 000 ms
     * default.
     */
    private static volatile long initTimeoutMsForTest = 0L;

    public static void setInitTimeoutMsForTest(long ms) {
        initTimeoutMsForTest = ms;
    }

    /**
     * Volatile because stateMachineInitialize reads it outside INIT_LOCK on its fast path; all
     * writes happen under the lock.
     */
    private static volatile InitState initState = InitState.UNINITIALIZED;

    private static final Object INIT_LOCK = new Object();

    /**
     * Holds only the latest caller's callback while an init is in flight; a callback replaced here
     * is never invoked.
     */
    private static CGCallback pendingInitCallback;
    private static Runnable pendingInitTimeoutTask;

    private enum InitState {
        UNINITIALIZED,
        INITIALIZING,
        INITIALIZED
    }

    /**
     * Succeeds at once when the core reports it is already initialized. Otherwise it goes on only
     * when the common jar loads and the metadata prefix is non-empty. If either check fails, it
     * returns without touching the callback.
     */
    public static void initialize(final CGCallback callback) {
        LogUtil.terminal((new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.CORE_MODULE)).logLevel(CGLog.LogLevel.d).logs("call initialize!").build());

        if (hasInitializedMedia()) {
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "media already initialized!");
            callback.onSuccess(new JSONObject());
            return;
        }

        boolean loadSuccess = com.caltanix.sdk.utils.ClassLoader.getInstance().loadCommonJar(ContextConstantUtils.getActiveContext());
        String classPath = SystemUtil.getMetaData(MEDIA_CLASS_PATH_TAG);

        if (loadSuccess && !TextUtils.isEmpty(classPath)) {

            // For example, a prefix of "a.b" yields "a.b.CGMediaCore".
            String mediaClassPath = String.format("%s.%s", classPath, CLASS_NAME);

            mediaChCore = (CGAbstractMediaChCore) com.caltanix.sdk.utils.ClassLoader.getInstance().loadClass(mediaClassPath, CGAbstractMediaChCore.class);

            // Channel id and name are published before initMedia runs, so they are available even
            // if initialization later fails.
            ContextConstantUtils.setNormalKV(MEDIA_CHANNEL_ID, mediaChCore.channelId());
            ContextConstantUtils.setNormalKV(MEDIA_CHANNEL_NAME, mediaChCore.channelName());

            // The loaded core itself decides which path is used; the legacy path skips all of the
            // state, guard and timeout handling.
            if (!mediaChCore.isInitStateMachineEnabled()) {
                legacyInitialize(callback);
                return;
            }

            stateMachineInitialize(callback);
        }
    }

    private static void stateMachineInitialize(final CGCallback callback) {

        // Read without the lock; this branch is reached only when hasInitializedMedia() was false
        // but an earlier guarded attempt succeeded. It reports success without calling initMedia
        // again.
        if (initState == InitState.INITIALIZED) {
            LogUtil.terminal(LogUtil.LogType.w, null, LOG_TAG, "initState INITIALIZED but channel hasInitialized()==false, fast return");
            callback.onSuccess(new JSONObject());
            return;
        }

        synchronized (INIT_LOCK) {
            // A second call during an in-flight attempt does not start another initMedia. It only
            // swaps in its own callback, which then receives the single result.
            if (initState == InitState.INITIALIZING) {

                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "initMedia in-flight, replace pending callback only");
                pendingInitCallback = callback;
                return;
            }
            initState = InitState.INITIALIZING;
            pendingInitCallback = callback;
        }

        // A fresh guard for each attempt, so a late callback from an attempt that already timed
        // out finds that attempt's guard consumed and is dropped.
        final AtomicBoolean guard = new AtomicBoolean(false);

        CGMainThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The timeout is queued before initMedia so that a result delivered synchronously
                // inside initMedia finds the task and cancels it.
                startInitTimeout(guard);
                mediaChCore.initMedia(wrapWithGuard(guard));
            }
        });
    }

    /**
     * Both outcomes go through dispatchInitResult with the same guard, so whichever of success,
     * error or timeout arrives first wins.
     */
    private static CGCallback wrapWithGuard(final AtomicBoolean guard) {
        return new CGCallback() {
            @Override
            public void onSuccess(JSONObject data) {
                dispatchInitResult(guard, true, data, null);
            }

            @Override
            public void onError(CGError error) {
                dispatchInitResult(guard, false, null, error);
            }
        };
    }

    private static void startInitTimeout(final AtomicBoolean guard) {
        // With setInitTimeoutMsForTest(500) the wait is 500 ms; with the default of 0 it is 30 000
        // ms.
        final long timeout = initTimeoutMsForTest > 0 ? initTimeoutMsForTest : INIT_TIMEOUT_MS;
        pendingInitTimeoutTask = new Runnable() {
            @Override
            public void run() {
                // A timeout is reported to the caller as SdkNotInstall, with the extra text
                // carrying the timeout used, for example "media init timeout 30000ms".
                CGError timeoutError = CGError.SdkNotInstall;
                timeoutError.setExtra("media init timeout " + timeout + "ms");

                LogUtil.terminal(LogUtil.LogType.w, null, LOG_TAG, "initMedia timeout " + timeout + "ms, onError and rollback to UNINITIALIZED");
                // The result is consumed only if no real result arrived first. Only then is the
                // timeout recorded as an event, so a late timeout after success produces no
                // report.
                boolean consumed = dispatchInitResult(guard, false, null, timeoutError);

                if (consumed) {
                    JsonObject extras = new JsonObject();
                    extras.addProperty("channel", mediaChCore != null ? mediaChCore.channelName() : "unknown");
                    extras.addProperty("timeout", timeout);
                    reportLogRumRecord(INIT_TIMEOUT_EVENT, LOG_TAG, "initMedia", extras, "media init timeout " + timeout + "ms", timeoutError);
                }
            }
        };
        CGMainThreadUtils.runOnUiThreadWithDelay(pendingInitTimeoutTask, timeout);
    }

    /**
     * Removes the queued task and clears the reference; calling it again when nothing is queued
     * does nothing.
     */
    private static void cancelInitTimeout() {
        if (pendingInitTimeoutTask != null) {
            CGMainThreadUtils.removeCallbacks(pendingInitTimeoutTask);
            pendingInitTimeoutTask = null;
        }
    }

    /**
     * Returns true when this call claimed the attempt. Success moves the state to INITIALIZED.
     * Failure or timeout returns it to UNINITIALIZED, which lets a later initialize call start a
     * new attempt.
     */
    private static boolean dispatchInitResult(final AtomicBoolean guard,
                                              final boolean success,
                                              final JSONObject data,
                                              final CGError error) {
        // The compareAndSet lets exactly one of the three possible outcomes pass; every later one
        // only logs and returns false.
        if (!guard.compareAndSet(false, true)) {
            LogUtil.terminal(LogUtil.LogType.w, null, LOG_TAG, "initMedia stale callback dropped (guard consumed), success=" + success);
            return false;
        }

        // Cancelling happens before the state changes, so a queued timeout cannot fire after a
        // real result has been handled.
        cancelInitTimeout();

        final CGCallback target;
        // Reading and clearing the callback under the same lock as the state change means a
        // concurrent initialize either replaces the callback before this point or starts a new
        // attempt after it.
        synchronized (INIT_LOCK) {
            target = pendingInitCallback;
            initState = success ? InitState.INITIALIZED : InitState.UNINITIALIZED;
            pendingInitCallback = null;
        }

        // Still returns true because the attempt was consumed and the state has already been
        // updated.
        if (target == null) {
            LogUtil.terminal(LogUtil.LogType.w, null, LOG_TAG, "initMedia dispatch: pending callback is null, drop");
            return true;
        }

        // The caller is always notified on the UI thread. A null success payload becomes an empty
        // JSONObject.
        CGMainThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (success) {
                    target.onSuccess(data == null ? new JSONObject() : data);
                } else {
                    target.onError(error);
                }
            }
        });
        return true;
    }

    /**
     * initState is not changed here, so repeated calls each invoke initMedia, and the result comes
     * only from the core's own callback.
     */
    private static void legacyInitialize(final CGCallback callback) {
        CGMainThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mediaChCore.initMedia(callback);
            }
        });
    }

    /**
     * Builds a record-type RUM event with optional parameters and error details. Any exception
     * from building or sending it is caught and logged, so reporting cannot break the timeout path
     * that calls it.
     */
    private static void reportLogRumRecord(String eventName, String logTag, String methodName, JsonObject eventParams, String message, CGError error) {
        try {
            CGEventReportLog.Builder builder = new CGEventReportLog.Builder(
                    logTag, CGNormalReportLog.CORE_MODULE, eventName
            ).eventType(CGLog.EventType.record)
                    .methodName(methodName)
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.d)
                    .logs(message);
            if (eventParams != null) {
                builder.eventParams(eventParams.toString());
            }
            if (error != null) {
                builder.errorCause(error.toJsonString())
                        .errorCode(error.getErrCode());
            }
            LogUtil.traceEvent(builder.build());
        } catch (Exception e) {
            LogUtil.terminal(LogUtil.LogType.w, logTag, "reportEvent failed: " + Log.getStackTraceString(e));
        }
    }


    /**
     * Does nothing, and leaves the callback uncalled, when no core is loaded.
     */
    public static void callMediaExitUI(final CGCallback callback) {
        if (mediaChCore != null) {
            CGMainThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mediaChCore.callMediaExitUI(callback);
                }
            });
        }
    }


    /**
     * Stored only; it is applied and submitted on the next updateUserInfo call.
     */
    public static void setCnMediaGameUserData(GameUserData gameUserData) {
        CGCnMediaCoreManager.mGameUserData = gameUserData;
    }

    /**
     * userInfo.toString() runs before the core check, so it is evaluated even when nothing gets
     * submitted. When no data was stored, a new GameUserData is filled, but it is not kept in
     * mGameUserData.
     */
    public static void updateUserInfo(UserInfo userInfo) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "call updateUserInfo:" + userInfo.toString());
        if (mediaChCore != null) {
            GameUserData gameUserData = mGameUserData == null ? new GameUserData() : mGameUserData;
            gameUserData.setLv(userInfo.getLevel());
            gameUserData.setRoleId(userInfo.getGameUserId());
            gameUserData.setRoleName(userInfo.getGameUserName());
            gameUserData.setVip(userInfo.getVipLevel());
            gameUserData.setZoneId(userInfo.getGameServerId());

            // The creation timestamp comes from local storage, not from userInfo. When the key is
            // missing, the value becomes "0".
            gameUserData.setRoleCreateTime(String.valueOf(LocalStorageUtils.retrieveLong(ContextConstantUtils.getActiveContext(), "user_create_ts", 0L)));
            CGMainThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mediaChCore.submitGameUserData(gameUserData);
                }
            });
        }
    }

    /**
     * Reports false until a core is loaded, then delegates to the core's own flag rather than to
     * initState.
     */
    public static boolean hasInitializedMedia() {
        return mediaChCore != null ? mediaChCore.hasInitialized() : false;
    }

    /**
     * Returns 0 and an empty name while no core is loaded.
     */
    public static int getChannelId() {
        return mediaChCore != null ? mediaChCore.channelId() : 0;
    }

    public static String getChannelName() {
        return mediaChCore != null ? mediaChCore.channelName() : "";
    }

    /**
     * The lifecycle forwarders below all run only when IS_MEDIA_CN is set and a core is loaded.
     * They call the core on the calling thread rather than posting to the UI thread.
     */
    public static void onActivityCreate(Activity activity) {
        if (ContextConstantUtils.IS_MEDIA_CN) {
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "call onActivityCreate");
            if (mediaChCore != null) {
                mediaChCore.onActivityCreate(activity);
            }
        }
    }

    public static void onCreate() {
        if (ContextConstantUtils.IS_MEDIA_CN) {
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "call onCreate");
            if (mediaChCore != null) {
                mediaChCore.onCreate();
            }
        }
    }

    public static void onStart() {
        if (ContextConstantUtils.IS_MEDIA_CN) {
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "call onStart");
            if (mediaChCore != null) {
                mediaChCore.onStart();
            }
        }
    }

    public static void onResume() {
        if (ContextConstantUtils.IS_MEDIA_CN) {
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "call onResume");
            if (mediaChCore != null) {
                mediaChCore.onResume();
            }
        }
    }

    public static void onPause() {
        if (ContextConstantUtils.IS_MEDIA_CN) {
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "call onPause");
            if (mediaChCore != null) {
                mediaChCore.onPause();
            }
        }
    }

    public static void onStop() {
        if (ContextConstantUtils.IS_MEDIA_CN) {
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "call onStop");
            if (mediaChCore != null) {
                mediaChCore.onStop();
            }
        }

    }

    public static void onRestart() {
        if (ContextConstantUtils.IS_MEDIA_CN) {
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "call onRestart");
            if (mediaChCore != null) {
                mediaChCore.onRestart();
            }
        }

    }

    public static void onDestroy() {
        if (ContextConstantUtils.IS_MEDIA_CN) {
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "call onDestroy");
            if (mediaChCore != null) {
                mediaChCore.onDestroy();
            }
        }
    }

    public static void onNewIntent(Activity activity, Intent newIntent) {
        if (ContextConstantUtils.IS_MEDIA_CN) {
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "call onNewIntent");
            if (mediaChCore != null) {
                mediaChCore.onNewIntent(activity, newIntent);
            }
        }
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (ContextConstantUtils.IS_MEDIA_CN) {
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "call onActivityResult");
            if (mediaChCore != null) {
                mediaChCore.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * The four update methods share one pattern. Without a core, they report SDK_NOT_INITIALIZED
     * through the listener's failure method, synchronously on the caller's thread, and a null
     * listener is skipped. With a core, they post the call to the UI thread.
     */
    public static void startApkUpdate(final CGAppUpdateInfo appUpdateInfo,
                                      final CGAppUpdateConfig config,
                                      final CGAppUpdateListener listener) {
        if (mediaChCore == null) {
            if (listener != null) {
                listener.onDownloadFailed(CGSDKError.createError(CGAppUpdateErrors.SDK_NOT_INITIALIZED));
            }
            return;
        }
        CGMainThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mediaChCore.startApkUpdate(appUpdateInfo, config, listener);
            }
        });
    }

    /**
     * The failure goes through onAppUpdateInfoError. A null callback is passed to the core
     * unchanged when a core is loaded.
     */
    public static void getAppUpdateInfo(final CGCheckUpdateAppCallback callback) {
        if (mediaChCore == null) {
            if (callback != null) {
                callback.onAppUpdateInfoError(CGSDKError.createError(CGAppUpdateErrors.SDK_NOT_INITIALIZED));
            }
            return;
        }

        CGMainThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mediaChCore.getAppUpdateInfo(callback);
            }
        });

    }

    /**
     * Failure is reported through onInstallFailed; the file is passed through without being
     * checked.
     */
    public static void installApk(final File apkFile, final CGAppInstallCallback listener) {
        if (mediaChCore == null) {
            if (listener != null) {
                listener.onInstallFailed(CGSDKError.createError(CGAppUpdateErrors.SDK_NOT_INITIALIZED));
            }
            return;
        }
        CGMainThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mediaChCore.installApk(apkFile, listener);
            }
        });
    }

    /**
     * Failure is reported through onRestoreFailed when no core has been loaded.
     */
    public static void restoreApkUpdate(final CGAppUpdateRestoreCallback callback) {
        if (mediaChCore == null) {
            if (callback != null) {
                callback.onRestoreFailed(CGSDKError.createError(CGAppUpdateErrors.SDK_NOT_INITIALIZED));
            }
            return;
        }
        CGMainThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mediaChCore.restoreApkUpdate(callback);
            }
        });
    }
}
