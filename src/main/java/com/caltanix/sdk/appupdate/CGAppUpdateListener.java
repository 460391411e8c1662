package com.caltanix.sdk.appupdate;

import com.caltanix.sdk.error.CGSDKError;
import com.caltanix.sdk.proguardkeep.Proguard;

import java.io.File;

/**
 * App 更新流程回调。
 */
public interface CGAppUpdateListener extends Proguard {
    /**
     * APK 下载开始。
     */
    void onDownloadStart();

    /**
     * APK 下载进度变化。
     *
     * @param progress 当前下载进度
     */
    void onDownloadProgress(CGAppUpdateProgress progress);

    /**
     * APK 下载已暂停。
     *
     * @param progress 当前下载进度
     */
    void onDownloadPaused(CGAppUpdateProgress progress);

    /**
     * APK 下载已继续。
     *
     * @param progress 当前下载进度
     */
    void onDownloadResumed(CGAppUpdateProgress progress);

    /**
     * APK 下载完成。
     *
     * @param apkFile 下载完成的 APK 文件
     */
    void onDownloadCompleted(File apkFile);

    /**
     * APK 下载失败。
     *
     * @param error 失败原因
     */
    void onDownloadFailed(CGSDKError error);

    /**
     * 弹窗被关闭。
     */
    void onDialogClosed();
}
