/*
 * Stand-in for the media channel's jar: the channel core that CGCnMediaCoreManager loads as
 * "<cg_media_channel_class_path>.CGMediaCore". It initialises at once, asks with a plain dialog
 * before the game exits, reads the update info from the channel's server (the local MediaServer,
 * at "media_channel.server_url" of the SDK config), hands the update to CGAppUpdateController and
 * opens the system installer for a downloaded APK.
 */
package com.mediachannel.local;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.util.Log;

import com.caltanix.sdk.CGCallback;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.appupdate.CGAppUpdateConfig;
import com.caltanix.sdk.appupdate.CGAppUpdateController;
import com.caltanix.sdk.appupdate.CGAppUpdateInfo;
import com.caltanix.sdk.appupdate.CGAppUpdateListener;
import com.caltanix.sdk.appupdate.CGAppUpdateRestoreCallback;
import com.caltanix.sdk.appupdate.CGCheckUpdateAppCallback;
import com.caltanix.sdk.appupdate.appinstall.CGAppInstallCallback;
import com.caltanix.sdk.error.CGAppUpdateErrors;
import com.caltanix.sdk.media.CGCnMediaCoreManager;
import com.caltanix.sdk.mediachannel.bean.GameUserData;
import com.caltanix.sdk.mediachannel.protocal.CGAbstractMediaChCore;
import com.caltanix.sdk.utils.CGMainThreadUtils;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class CGMediaCore extends CGAbstractMediaChCore {
    private static final String TAG = "CGMediaCore";
    private boolean initialized;

    @Override
    public int channelId() {
        return 1;
    }

    @Override
    public String channelName() {
        return "local";
    }

    @Override
    public boolean hasInitialized() {
        return initialized;
    }

    @Override
    public void initMedia(CGCallback cgCallback) {
        initialized = true;
        cgCallback.onSuccess(answer("channel_name", channelName()));
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate");
    }

    @Override
    public void onStart() {
        Log.d(TAG, "onStart");
    }

    @Override
    public void onRestart() {
        Log.d(TAG, "onRestart");
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume");
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause");
    }

    @Override
    public void onStop() {
        Log.d(TAG, "onStop");
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult " + requestCode);
    }

    /**
     * Answers {"exit": true} when the player confirms, {"exit": false} when the game goes on.
     */
    @Override
    public void callMediaExitUI(final CGCallback callback) {
        new AlertDialog.Builder(ContextConstantUtils.getCurrentActivity())
                .setTitle("退出游戏")
                .setMessage("确定要退出游戏吗？")
                .setCancelable(false)
                .setPositiveButton("退出", (dialog, which) -> callback.onSuccess(answer("exit", true)))
                .setNegativeButton("继续游戏", (dialog, which) -> callback.onSuccess(answer("exit", false)))
                .show();
    }

    @Override
    public void submitGameUserData(GameUserData gameUserData) {
        Log.d(TAG, "submitGameUserData " + new Gson().toJson(gameUserData));
    }

    @Override
    public void getAppUpdateInfo(final CGCheckUpdateAppCallback callback) {
        JSONObject settings = (JSONObject) ContextConstantUtils.getNormalKV(CGCnMediaCoreManager.MEDIA_SETTINGS_CONFIG);
        Request request = new Request.Builder().url(settings.optString("server_url") + "/update_info").build();
        new OkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final CGAppUpdateInfo info = CGAppUpdateInfo.fromString(response.body().string());
                CGMainThreadUtils.runOnUiThread(() -> {
                    if (info == null) {
                        callback.onAppUpdateInfoError(CGAppUpdateErrors.create(CGAppUpdateErrors.CHANNEL_UPDATE_INFO_ERROR, "unreadable update info"));
                    } else {
                        callback.onAppUpdateInfoSuccess(info);
                    }
                });
            }

            @Override
            public void onFailure(Call call, IOException e) {
                CGMainThreadUtils.runOnUiThread(() -> callback.onAppUpdateInfoError(
                        CGAppUpdateErrors.create(CGAppUpdateErrors.CHANNEL_UPDATE_INFO_ERROR, "update info request failed", e)));
            }
        });
    }

    @Override
    public void startApkUpdate(CGAppUpdateInfo info, CGAppUpdateConfig config, CGAppUpdateListener listener) {
        CGAppUpdateController.startApkUpdate(info, config, listener);
    }

    @Override
    public void restoreApkUpdate(CGAppUpdateRestoreCallback callback) {
        CGAppUpdateController.restoreApkUpdate(callback);
    }

    /**
     * Opens the system installer on the APK, shared through CGMediaFileProvider.
     */
    @Override
    public void installApk(File apkFile, CGAppInstallCallback callback) {
        if (apkFile == null || !apkFile.isFile()) {
            callback.onInstallFailed(CGAppUpdateErrors.create(CGAppUpdateErrors.INSTALL_ERROR, "apk file not found"));
            return;
        }
        Activity activity = ContextConstantUtils.getCurrentActivity();
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(CGMediaFileProvider.uriFor(activity, apkFile), CGMediaFileProvider.APK_TYPE)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            activity.startActivity(intent);
            callback.onInstallOpenSuccess();
        } catch (RuntimeException e) {
            callback.onInstallFailed(CGAppUpdateErrors.create(CGAppUpdateErrors.INSTALL_ERROR, "installer unavailable", e));
        }
    }

    private static JSONObject answer(String key, Object value) {
        try {
            return new JSONObject().put(key, value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
