/*
 * setScaleFactor divides the screen's shorter side by 720 and keeps the result in a static field.
 */
package com.caltanix.sdk.utils.view;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * Scale of the SDK's windows against the 720 px short side they were designed for.
 */
public class UIUtils {
    private static final float DESIGN_SHORT_SIDE_PX = 720f;
    private static float scaleFactor = 1f;

    public static void setScaleFactor(Activity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // The shorter side is used so portrait and landscape give the same factor; a 1080x2340
        // screen gives 1080 / 720 = 1.5.
        scaleFactor = Math.min(metrics.widthPixels, metrics.heightPixels) / DESIGN_SHORT_SIDE_PX;
    }
}
