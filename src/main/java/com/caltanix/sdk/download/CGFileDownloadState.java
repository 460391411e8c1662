/*
 * Downloader lifecycle; no public call leaves COMPLETED, FAILED or CANCELLED.
 */
package com.caltanix.sdk.download;

/**
 * 文件下载状态.
 */
public enum CGFileDownloadState {
    IDLE,
    DOWNLOADING,
    PAUSED,
    COMPLETED,
    FAILED,
    CANCELLED
}
