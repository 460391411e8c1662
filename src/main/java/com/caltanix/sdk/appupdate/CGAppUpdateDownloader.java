/*
 * Downloads the update APK through CGFileDownloader and checks the finished file before telling
 * the listener it is complete. Progress and pause events are converted to CGAppUpdateProgress and
 * passed on. The final 1000‰ progress is held back until validation of the downloaded archive
 * succeeds, so a listener never sees a full bar for a rejected file. The version check always
 * runs, while the package-name and MD5 checks depend on compile-time flags. Download failures are
 * mapped to app update error codes, and start, pause, resume and cancel are plain delegations.
 */
package com.caltanix.sdk.appupdate;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.caltanix.sdk.download.CGFileDownloadError;
import com.caltanix.sdk.download.CGFileDownloadListener;
import com.caltanix.sdk.download.CGFileDownloadProgress;
import com.caltanix.sdk.download.CGFileDownloader;
import com.caltanix.sdk.error.CGAppUpdateErrors;
import com.caltanix.sdk.error.CGSDKError;
import com.caltanix.sdk.utils.LogUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Locale;

/**
 * 应用更新期间的安装包下载器。
 * {@link CGFileDownloader} 负责处理下载细节，
 * 下载完成时只向外提供一次完整文件通知。
 */
final class CGAppUpdateDownloader {
    /**
     * onCompleted is reached only after validation passes; a rejected file arrives as onFailed
     * instead.
     */
    interface Listener {
        void onProgress(CGAppUpdateProgress progress);

        void onPaused(CGAppUpdateProgress progress);

        void onCompleted(File apkFile);

        void onCancelled();

        void onFailed(CGSDKError error);
    }

    private static final String LOG_TAG = "CGAppUpdateDownloader";
    /**
     * Size of each chunk read while hashing the APK.
     */
    private static final int BUFFER_SIZE = 32 * 1024;

    // 包名校验和 MD5 校验当前保持关闭。
    private static final boolean ENABLE_PACKAGE_NAME_VALIDATION = false;
    private static final boolean ENABLE_MD5_VALIDATION = false;

    private final Context context;
    private final CGFileDownloader fileDownloader;
    /**
     * Supplies the target version code and the expected MD5 that validation compares against, and
     * the download URL.
     */
    private final CGAppUpdateInfo result;
    /**
     * Every validation step reads the archive at this path.
     */
    private final File apkFile;
    private final Listener listener;

    CGAppUpdateDownloader(
            Context context,
            CGAppUpdateInfo result,
            File partFile,
            File apkFile,
            final Listener listener) {
        // All five arguments are required, so a null fails here at construction rather than later
        // inside a download callback.
        if (context == null || result == null || partFile == null || apkFile == null || listener == null) {
            throw new IllegalArgumentException("downloader arguments must not be null");
        }
        // Holding the application context keeps a passed Activity from being retained; the given
        // context is kept if getApplicationContext returns null.
        Context applicationContext = context.getApplicationContext();
        this.context = applicationContext != null ? applicationContext : context;
        this.result = result;
        this.apkFile = apkFile;
        this.listener = listener;
        this.fileDownloader = new CGFileDownloader(result.getDownloadUrl(), partFile, apkFile, new CGFileDownloadListener() {
            @Override
            public void onProgress(CGFileDownloadProgress progress) {
                // Values below 1000‰ are forwarded; the file downloader's own 1000‰ tick is
                // dropped here and sent again from onCompleted after validation.
                if (progress.getPermille() < 1000) {
                    listener.onProgress(toAppProgress(progress));
                }
            }

            @Override
            public void onPaused(CGFileDownloadProgress progress) {
                listener.onPaused(toAppProgress(progress));
            }

            @Override
            public void onCompleted(File file) {
                logDebug("file download completed, start APK validation");
                try {
                    validateApk();
                    logDebug("APK validation passed, file=" + filePath(file));
                    // Reports the full bar, with downloaded and total both set to the file length,
                    // just before completion.
                    listener.onProgress(new CGAppUpdateProgress(1000, file.length(), file.length()));
                    listener.onCompleted(file);
                } catch (Exception e) {
                    // 删除已下载文件，避免误触发安装流程。
                    logError("APK validation failed: " + e.getMessage());
                    file.delete();
                    // Any validation exception, including one from the package manager, becomes
                    // APK_INVALID with the exception kept as its cause.
                    listener.onFailed(CGAppUpdateErrors.create(CGAppUpdateErrors.APK_INVALID, "APK 校验失败", e));
                }
            }

            @Override
            public void onCancelled() {
                listener.onCancelled();
            }

            @Override
            public void onFailed(CGFileDownloadError error) {
                // A null error is logged as "null" instead of being dereferenced.
                logError("file download failed, code=" + (error == null ? "null" : error.getCode())
                    + ", message=" + (error == null ? "null" : error.getMessage()));
                listener.onFailed(toUpdateError(error));
            }
        });
    }

    void start() {
        fileDownloader.start();
    }

    void pause() {
        fileDownloader.pause();
    }

    void resume() {
        fileDownloader.resume();
    }

    void cancel() {
        fileDownloader.cancel();
    }

    boolean isRunning() {
        return fileDownloader.isRunning();
    }

    boolean isPaused() {
        return fileDownloader.isPaused();
    }

    /**
     * Snapshot of the file downloader's current progress, in the same units as the callbacks.
     */
    CGAppUpdateProgress getProgress() {
        return toAppProgress(fileDownloader.getProgress());
    }

    private static CGAppUpdateProgress toAppProgress(CGFileDownloadProgress progress) {
        return new CGAppUpdateProgress(progress.getPermille(), progress.getDownloadedBytes(), progress.getTotalBytes());
    }

    /**
     * STORAGE and INVALID_ARGUMENT keep their meaning; every other code, and a null error, is
     * reported as NETWORK_ERROR, with a default message and no cause when the error is null.
     */
    private static CGSDKError toUpdateError(CGFileDownloadError error) {
        CGAppUpdateErrors appError;
        if (error != null && error.getCode() == CGFileDownloadError.Code.STORAGE) {
            appError = CGAppUpdateErrors.STORAGE_ERROR;
        } else if (error != null && error.getCode() == CGFileDownloadError.Code.INVALID_ARGUMENT) {
            appError = CGAppUpdateErrors.INVALID_ARGUMENT;
        } else {
            appError = CGAppUpdateErrors.NETWORK_ERROR;
        }
        return CGAppUpdateErrors.create(
            appError,
            error == null ? "APK 下载失败" : error.getMessage(),
            error == null ? null : error.getCause()
        );
    }

    /**
     * The first failing check throws and skips the rest; the exception reaches the catch in
     * onCompleted.
     */
    private void validateApk() throws Exception {
        // 包名和 MD5 校验按开关执行，version_code 校验始终执行。
        if (ENABLE_PACKAGE_NAME_VALIDATION) {
            validatePackageName();
        }
        validateVersion();
        if (ENABLE_MD5_VALIDATION) {
            validateMd5();
        }
    }

    private void validatePackageName() throws Exception {
        // 包名不一致说明下载到了错误 APK，不能进入安装流程。
        PackageInfo packageInfo = context.getPackageManager()
            .getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_META_DATA);
        // An archive that cannot be parsed gives null package info and fails, as does a package
        // name that differs from this app's.
        if (packageInfo == null || packageInfo.applicationInfo == null
            || !context.getPackageName().equals(packageInfo.packageName)) {
            throw new IOException("APK 包名不匹配");
        }
    }

    private void validateVersion() throws Exception {
        // versionCode>0 时 APK 版本必须达到目标版本。
        PackageInfo packageInfo = context.getPackageManager()
            .getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_META_DATA);
        if (packageInfo == null || packageInfo.applicationInfo == null) {
            throw new IOException("无法读取 APK 信息");
        }
        long actualVersionCode;
        // From API 28 the long version code is read; on older releases only the int versionCode
        // field exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            actualVersionCode = packageInfo.getLongVersionCode();
        } else {
            actualVersionCode = packageInfo.versionCode;
        }
        logDebug("APK version checked, actual=" + actualVersionCode + ", target=" + result.getVersionCode());
        // A target of zero or less skips the comparison, but the archive must still be readable.
        // With a target of 120, an APK at 119 fails, while 120 or 121 passes.
        if (result.getVersionCode() > 0 && actualVersionCode < result.getVersionCode()) {
            throw new IOException("APK 版本低于更新目标");
        }
    }

    private void validateMd5() throws Exception {
        // 仅在服务器下发预期 MD5 时执行校验。
        if (TextUtils.isEmpty(result.getMd5())) {
            return;
        }
        String actualMd5 = md5(apkFile);
        // The comparison ignores case, so an upper-case expected hash still matches the lower-case
        // hex from md5().
        if (!result.getMd5().equalsIgnoreCase(actualMd5)) {
            throw new IOException("APK MD5 不匹配");
        }
    }

    private String md5(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        InputStream inputStream = new BufferedInputStream(new FileInputStream(file));
        try {
            byte[] buffer = new byte[BUFFER_SIZE];
            int readLength;
            while ((readLength = inputStream.read(buffer)) != -1) {
                digest.update(buffer, 0, readLength);
            }
        } finally {
            // Closing in finally releases the file even when a read throws.
            inputStream.close();
        }
        StringBuilder builder = new StringBuilder(32);
        // Each byte becomes two lower-case hex digits, masked with 0xff so negative bytes are not
        // sign-extended, which gives a 32-character string.
        for (byte b : digest.digest()) {
            builder.append(String.format(Locale.US, "%02x", b & 0xff));
        }
        return builder.toString();
    }

    private static String filePath(File file) {
        return file == null ? "null" : file.getAbsolutePath();
    }

    private static void logDebug(String message) {
        LogUtil.terminal(LogUtil.LogType.d, LOG_TAG, message);
    }

    private static void logError(String message) {
        LogUtil.terminal(LogUtil.LogType.e, LOG_TAG, message);
    }
}
