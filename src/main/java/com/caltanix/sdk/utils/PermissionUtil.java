/*
 * One permission check that answers "not granted" for a null context instead of failing.
 */
package com.caltanix.sdk.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class PermissionUtil {

    /**
     * True when the app holds the permission; a null context holds none.
     */
    public static boolean checkPermission(Context context, String permission) {
        // Only PERMISSION_GRANTED gives true; a denied or unknown permission name gives false.
        return context != null && context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
