/*
 * Stand-in for the media channel's jar: the content provider through which the installer reads a
 * downloaded update APK (the files of AppUpdateFileStore's directory), read-only.
 */
package com.mediachannel.local;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.caltanix.sdk.appupdate.AppUpdateFileStore;

import java.io.File;
import java.io.FileNotFoundException;

public class CGMediaFileProvider extends ContentProvider {
    static final String APK_TYPE = "application/vnd.android.package-archive";

    /**
     * content://<package>.cg_media_fileprovider/<file name>
     */
    static Uri uriFor(Context context, File file) {
        return new Uri.Builder().scheme("content").authority(context.getPackageName() + ".cg_media_fileprovider")
                .appendPath(file.getName()).build();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = new File(AppUpdateFileStore.directory(getContext()), uri.getLastPathSegment());
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return APK_TYPE;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
