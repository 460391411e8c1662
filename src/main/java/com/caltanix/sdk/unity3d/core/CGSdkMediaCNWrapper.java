/*
 * Bridges the SDK's media exit screen and its app-update flow to a Unity host. Each asynchronous
 * SDK callback becomes a JSON string holding a callback function name plus an optional message or
 * error field, which is handed to CGWrapperUtils.UnitSendMessage. callMediaExitUI replies to the
 * callback passed to it. The update methods reply to the single static callback stored by
 * setDelegate, so setDelegate should run first or their results are dispatched with a null
 * callback. createCallback, sendMessage and sendError build the payload, and send logs it and
 * dispatches it.
 */
package com.caltanix.sdk.unity3d.core;

import com.caltanix.sdk.CGCallback;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.CGSdk;
import com.caltanix.sdk.appupdate.CGAppUpdateConfig;
import com.caltanix.sdk.appupdate.CGAppUpdateInfo;
import com.caltanix.sdk.appupdate.CGAppUpdateListener;
import com.caltanix.sdk.appupdate.CGAppUpdateManager;
import com.caltanix.sdk.appupdate.CGAppUpdateProgress;
import com.caltanix.sdk.appupdate.CGAppUpdateRestoreCallback;
import com.caltanix.sdk.appupdate.CGCheckUpdateAppCallback;
import com.caltanix.sdk.appupdate.appinstall.CGAppInstallCallback;
import com.caltanix.sdk.error.CGAppUpdateErrors;
import com.caltanix.sdk.error.CGSDKError;
import com.caltanix.sdk.unity3d.CGWrapperUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.Locale;

import org.json.JSONObject;

public class CGSdkMediaCNWrapper {
    private static final String LOG_TAG = CGSdkMediaCNWrapper.class.getSimpleName();
    /**
     * Shared serializer, used only by json(progress) to turn download progress objects into
     * message strings.
     */
    private static final Gson GSON = new Gson();

    /**
     * Read each time an SDK callback fires, not when a request starts, so calling setDelegate
     * mid-download redirects all later events to the new receiver.
     */
    public static CGSDKUnityCallBack internlUnityCallback;

    /**
     * Builds its payload inline instead of through send, so a null unityCallBack is not logged
     * here. Success and failure share the function name OnCallMediaExitUICallback, so Unity tells
     * them apart by whether the message or the error key is present.
     */
    public static void callMediaExitUI(CGSDKUnityCallBack unityCallBack){
        CGSdk.callMediaExitUI(new CGCallback(){

            @Override
            public void onSuccess(JSONObject jsonObject) {
                JsonObject jsonUnity = new JsonObject();
                jsonUnity.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnCallMediaExitUICallback");
                if (jsonObject != null) {
                    jsonUnity.addProperty(CGWrapperUtils.MESSAGE, jsonObject.toString());
                }

                final String unityMessage = jsonUnity.toString();
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("OnCallMediaExitUICallback success :%s", unityMessage));
                CGWrapperUtils.UnitSendMessage(unityCallBack, unityMessage);
            }

            @Override
            public void onError(CGError cgError) {
                JsonObject jsonUnity = new JsonObject();
                jsonUnity.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnCallMediaExitUICallback");
                if (cgError != null) {
                    jsonUnity.addProperty(CGWrapperUtils.ERROR, cgError.toJsonString());
                }

                final String unityMessage = jsonUnity.toString();
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("OnCallMediaExitUICallback onError :%s", unityMessage));
                CGWrapperUtils.UnitSendMessage(unityCallBack, unityMessage);
            }


        });
    }

    /**
     * Returns a fresh object each call, holding only the function-name key, so payloads never
     * share fields.
     */
    private static JsonObject createCallback(String functionName) {
        JsonObject json = new JsonObject();
        json.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, functionName);
        return json;
    }

    /**
     * 获取应用更新信息
     */
    public static void getAppUpdateInfo() {
        CGAppUpdateManager.getAppUpdateInfo(new CGCheckUpdateAppCallback() {
            @Override
            public void onAppUpdateInfoSuccess(CGAppUpdateInfo cgAppUpdateInfo) {
                // A null info still yields a message key, set to an empty string. By contrast, a
                // null message passed to sendMessage leaves the key out entirely.
                sendMessage(internlUnityCallback, "OnAppUpdateInfoSuccess", cgAppUpdateInfo == null ? "" : cgAppUpdateInfo.toJsonString());
            }

            @Override
            public void onAppUpdateInfoError(CGSDKError error) {
                sendError(internlUnityCallback, "OnAppUpdateInfoError", error);
            }
        });
    }

    /**
     * 尝试安装apk包
     *
     * @param apkFilePath 文件路径
     */
    public static void installApk(String apkFilePath) {
        // Whitespace-only paths such as "  " trim to empty and are rejected before any File is
        // made. The error is reported under OnInstallFailed, the same name the SDK failure path
        // uses, so Unity handles both alike.
        if (apkFilePath == null || apkFilePath.trim().isEmpty()) {
            sendError(internlUnityCallback, "OnInstallFailed", CGAppUpdateErrors.create(CGAppUpdateErrors.INSTALL_ERROR, "apkFilePath is empty"));
            return;
        }
        CGAppUpdateManager.installApk(new File(apkFilePath), new CGAppInstallCallback() {
            @Override
            public void onInstallOpenSuccess() {
                // A null message makes the payload carry only the function name.
                sendMessage(internlUnityCallback, "OnInstallOpenSuccess", null);
            }

            @Override
            public void onInstallFailed(CGSDKError error) {
                sendError(internlUnityCallback, "OnInstallFailed", error);
            }
        });
    }

    private static String json(CGAppUpdateProgress progress) {
        // Null progress stays null, so sendMessage omits the message key; otherwise the progress
        // object's fields are serialized by Gson.
        return progress == null ? null : GSON.toJson(progress);
    }

    /**
     * 恢复apk更新
     */
    public static void restoreApkUpdate() {
        CGAppUpdateManager.restoreApkUpdate(new CGAppUpdateRestoreCallback() {
            @Override
            public void onRestoreSuccess() {
                sendMessage(internlUnityCallback, "OnRestoreSuccess", null);
            }

            @Override
            public void onRestoreFailed(CGSDKError error) {
                sendError(internlUnityCallback, "OnRestoreFailed", error);
            }
        });
    }

    private static void send(CGSDKUnityCallBack unityCallBack, String function, JsonObject jsonObject) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, function + ":" + jsonObject);
        // A missing callback is only logged as an error; the message is still passed on to
        // UnitSendMessage with a null callback.
        if (null == unityCallBack) {
            LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, function + " callback is null");
        }

        // jsonObject must be non-null; every caller supplies the object from createCallback.
        CGWrapperUtils.UnitSendMessage(unityCallBack, jsonObject.toString());
    }

    private static void sendError(CGSDKUnityCallBack unityCallBack, String function, CGSDKError error) {
        JsonObject jsonObject = createCallback(function);
        // With a null error the payload holds only the function name, giving Unity no error
        // detail.
        if (error != null) {
            jsonObject.addProperty(CGWrapperUtils.ERROR, error.toJsonString());
        }
        send(unityCallBack, function, jsonObject);
    }

    private static void sendMessage(CGSDKUnityCallBack unityCallBack, String function, String message) {
        JsonObject jsonObject = createCallback(function);
        if (message != null) {
            jsonObject.addProperty(CGWrapperUtils.MESSAGE, message);
        }
        send(unityCallBack, function, jsonObject);
    }

    public static void setDelegate(CGSDKUnityCallBack unityCallBack) {
        // Logs only whether the callback is null, not the object itself.
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format(Locale.getDefault(), "unity setDelegate unityCallBack:%s", unityCallBack != null ? "non-null" : "null"));
        CGSdkMediaCNWrapper.internlUnityCallback = unityCallBack;
    }

    /**
     * 启动下载应用更新
     *
     * @param cgAppUpdateInfoStr 更新配置json字符串
     * @param configStr          界面配置json字符串
     */
    public static void startApkUpdate(String cgAppUpdateInfoStr, String configStr) {
        // Both JSON strings are parsed before the call. Every listener event is forwarded under
        // its own Unity function name: progress, pause and resume carry the Gson form of the
        // progress, and start, dialog close and the like carry no message.
        CGAppUpdateManager.startApkUpdate(CGAppUpdateInfo.fromString(cgAppUpdateInfoStr),
                CGAppUpdateConfig.fromJsonString(configStr), new CGAppUpdateListener() {
                    @Override
                    public void onDownloadStart() {
                        sendMessage(internlUnityCallback, "OnDownloadStart", null);
                    }

                    @Override
                    public void onDownloadProgress(CGAppUpdateProgress progress) {
                        sendMessage(internlUnityCallback, "OnDownloadProgress", json(progress));
                    }

                    @Override
                    public void onDownloadPaused(CGAppUpdateProgress progress) {
                        sendMessage(internlUnityCallback, "OnDownloadPaused", json(progress));
                    }

                    @Override
                    public void onDownloadResumed(CGAppUpdateProgress progress) {
                        sendMessage(internlUnityCallback, "OnDownloadResumed", json(progress));
                    }

                    @Override
                    public void onDownloadCompleted(File apkFile) {
                        // The absolute path gives Unity a location it can pass back to installApk;
                        // a null file is sent as an empty string, which installApk would reject as
                        // empty.
                        sendMessage(internlUnityCallback, "OnDownloadCompleted", apkFile == null ? "" : apkFile.getAbsolutePath());
                    }

                    @Override
                    public void onDownloadFailed(CGSDKError error) {
                        sendError(internlUnityCallback, "OnDownloadFailed", error);
                    }

                    @Override
                    public void onDialogClosed() {
                        sendMessage(internlUnityCallback, "OnDialogClosed", null);
                    }
                });
    }
}
