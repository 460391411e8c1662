/*
 * Holds one update session: the context, the update info, the config and the listener, plus the
 * download files, the state and the latest progress. The constructor rejects a null context, info
 * or config; it prefers the application context and places both files in AppUpdateFileStore's
 * directory. state and progress are volatile, so a write from one thread is visible to reads on
 * others.
 */
package com.caltanix.sdk.appupdate;

import android.content.Context;

import java.io.File;

final class CGAppUpdateSession {

    final Context context;
    final CGAppUpdateInfo result;
    final CGAppUpdateConfig config;
    final CGAppUpdateListener listener;
    final File directory;
    final File partFile;
    final File apkFile;
    volatile CGAppUpdateState state = CGAppUpdateState.IDLE;
    volatile CGAppUpdateProgress progress;

    CGAppUpdateSession(Context appContext, CGAppUpdateInfo result, CGAppUpdateConfig config,
                       CGAppUpdateListener listener) {
        if (appContext == null || result == null || config == null) {
            throw new IllegalArgumentException("session arguments must not be null");
        }
        Context applicationContext = appContext.getApplicationContext();
        // getApplicationContext can return null, in which case the given context is kept.
        this.context = applicationContext == null ? appContext : applicationContext;
        this.result = result;
        this.config = config;
        // The listener is not checked and may be null.
        this.listener = listener;
        this.directory = AppUpdateFileStore.directory(this.context);
        // The base name comes from the version code and the download URL, and the .part and .apk
        // files differ only by extension.
        String baseName = AppUpdateUtils.fileBaseName(result.getVersionCode(),
                result.getDownloadUrl());
        // Stale-file cleanup runs once per session and receives the base name before either file
        // path is built.
        AppUpdateFileStore.deleteStaleFiles(directory, baseName);
        this.partFile = new File(directory, baseName + ".part");
        this.apkFile = new File(directory, baseName + ".apk");
    }
}
