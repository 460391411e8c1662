/*
 * Keeps update packages in one directory under the app's internal files dir. deleteStaleFiles
 * removes every file there that does not belong to the current base name.
 */
package com.caltanix.sdk.appupdate;

import android.content.Context;

import java.io.File;

/**
 * 更新安装包所在的目录。
 */
public final class AppUpdateFileStore {
    private static final String DIRECTORY = "cg_app_update";

    private AppUpdateFileStore() {
    }

    public static File directory(Context context) {
        return new File(context.getFilesDir(), DIRECTORY);
    }

    /**
     * 删除其它版本留下的文件；同名的 .part 保留，用于断点续传。
     */
    static void deleteStaleFiles(File directory, String baseName) {
        File[] files = directory.listFiles();
        // listFiles returns null when the directory is missing or cannot be read, and then there
        // is nothing to delete.
        if (files == null) {
            return;
        }
        for (File file : files) {
            // The dot keeps similar names apart. With base update_5_ab, update_5_ab.apk stays but
            // update_5_abc.apk is deleted.
            if (!file.getName().startsWith(baseName + ".")) {
                file.delete();
            }
        }
    }
}
