/*
 * Immutable snapshot of download progress. The package-private constructor takes percent in tenths
 * and clamps it to 0..1000 before dividing, so getPercent stays within 0.0 to 100.0; both byte
 * counts are floored at zero.
 */
package com.caltanix.sdk.appupdate;

import com.caltanix.sdk.proguardkeep.Proguard;

public final class CGAppUpdateProgress implements Proguard{

    private final float percent;
    private final long downloadedBytes;
    private final long totalBytes;

    CGAppUpdateProgress(int percentTimesTen, long downloadedBytes, long totalBytes) {
        // For example, 456 gives 45.6, 1200 is clamped to 1000 and gives 100.0, and -5 gives 0.0.
        int clamped = Math.max(0, Math.min(1000, percentTimesTen));
        this.percent = clamped / 10f;
        this.downloadedBytes = Math.max(0L, downloadedBytes);
        this.totalBytes = Math.max(0L, totalBytes);
    }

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
