/*
 * Immutable progress snapshot that the downloader builds and passes to listeners, holding
 * per-mille progress, its derived percent, and byte counts.
 */
package com.caltanix.sdk.download;

import com.caltanix.sdk.proguardkeep.Proguard;

/**
 * 文件下载进度信息.
 */
public final class CGFileDownloadProgress implements Proguard {
    private final int permille;
    private final float percent;
    private final long downloadedBytes;
    private final long totalBytes;

    CGFileDownloadProgress(int permille, long downloadedBytes, long totalBytes) {
        // Values are clamped before percent is derived, e.g. 1234 becomes 1000 (100.0%) and 455
        // gives 45.5; negative byte counts become 0.
        this.permille = Math.max(0, Math.min(1000, permille));
        this.percent = this.permille / 10F;
        this.downloadedBytes = Math.max(0L, downloadedBytes);
        this.totalBytes = Math.max(0L, totalBytes);
    }

    public int getPermille() {
        return permille;
    }

    /**
     * 百分比数值，等于 permille / 10.
     */
    public float getPercent() {
        return percent;
    }

    public long getDownloadedBytes() {
        return downloadedBytes;
    }

    public long getTotalBytes() {
        return totalBytes;
    }
}
