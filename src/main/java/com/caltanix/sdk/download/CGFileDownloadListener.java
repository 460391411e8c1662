package com.caltanix.sdk.download;

import com.caltanix.sdk.proguardkeep.Proguard;

import java.io.File;

/**
 * 文件下载回调.
 */
public interface CGFileDownloadListener extends Proguard {
    /**
     * 下载进度. percent 为百分比数值，范围 0 到 100.
     */
    void onProgress(CGFileDownloadProgress progress);

    /**
     * 下载暂停. 可在 resume 时续传该 part 文件.
     */
    void onPaused(CGFileDownloadProgress progress);

    /**
     * 下载完成. 文件已 rename 到 destinationFile.
     */
    void onCompleted(File file);

    /**
     * 下载失败. 当前 part 文件保留.
     */
    void onFailed(CGFileDownloadError error);

    /**
     * 下载取消. part 文件与目标文件会被删除.
     */
    void onCancelled();
}
