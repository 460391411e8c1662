/*
 * Builds the base file name shared by an update's files.
 */
package com.caltanix.sdk.appupdate;

/**
 * 更新文件命名。
 */
final class AppUpdateUtils {

    private AppUpdateUtils() {
    }

    /**
     * 同一版本、同一下载地址得到同一个文件名。
     */
    static String fileBaseName(long versionCode, String downloadUrl) {
        // For example, version 12 and a URL whose hashCode is 255 give update_12_ff; negative
        // hashes print as eight hex digits.
        return "update_" + versionCode + "_" + Integer.toHexString(downloadUrl.hashCode());
    }
}
