/*
 * Stand-in for the game's Unity plug-in file helper: keeps the context it is started with.
 */
package com.utils;

import android.content.Context;

public class FileHelper {
    private static Context context;

    public static void Init(Context appContext) {
        context = appContext;
    }
}
