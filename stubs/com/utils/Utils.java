/*
 * Stand-in for the game's Unity plug-in helpers: keeps the context and activity it is started with.
 */
package com.utils;

import android.app.Activity;
import android.content.Context;

public class Utils {
    private static Context context;
    private static Activity activity;

    public static void Init(Context appContext, Activity gameActivity) {
        context = appContext;
        activity = gameActivity;
    }
}
