/*
 * Every getter goes through getIdentifier, which asks the app's Resources for a name of a given
 * type in the context's own package. The typed getters only fix the type string. getString also
 * turns a missing id into "" instead of failing.
 */
package com.caltanix.sdk.utils;

import android.content.Context;

/**
 * Resources looked up by name in the app's package, so the SDK needs no R of its own. A missing
 * name gives id 0.
 */
public class ResourceUtils {

    private static int getIdentifier(Context context, String name, String type) {
        // Searches the package the context names, so getLayoutId(ctx, "dd_wechat_capture") finds
        // that layout only when the app ships it.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int getId(Context context, String name) {
        return getIdentifier(context, name, "id");
    }

    public static int getLayoutId(Context context, String name) {
        return getIdentifier(context, name, "layout");
    }

    public static int getStyleId(Context context, String name) {
        return getIdentifier(context, name, "style");
    }

    public static int getDrawableId(Context context, String name) {
        return getIdentifier(context, name, "drawable");
    }

    /**
     * The string, or "" when the app has none under that name.
     */
    public static String getString(Context context, String name) {
        int id = getIdentifier(context, name, "string");
        // Passing id 0 to getString would throw Resources.NotFoundException, so the zero id is
        // checked first.
        return id == 0 ? "" : context.getString(id);
    }
}
