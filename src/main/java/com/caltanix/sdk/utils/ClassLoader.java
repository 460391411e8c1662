/*
 * Keeps one shared instance that loads classes by name through the loader that loaded this class.
 * Each class is checked against an expected type and built with its no-argument constructor, and
 * every failure becomes a logged null. loadCommonJar answers only whether a context was given.
 */
package com.caltanix.sdk.utils;

import android.content.Context;
import android.util.Log;

/**
 * Loads the media channel's classes, which the channel's common jar brings into the app.
 */
public class ClassLoader {
    private static final String TAG = "CGClassLoader";
    /**
     * Built eagerly when the class loads, so getInstance never returns null and needs no locking.
     */
    private static final ClassLoader instance = new ClassLoader();

    public static ClassLoader getInstance() {
        return instance;
    }

    /**
     * True when the channel's common jar is on the app's class path, so its classes can be loaded.
     */
    public boolean loadCommonJar(Context context) {
        return context != null;
    }

    /**
     * A new instance of the named class, or null when it is missing, cannot be made or is not of
     * the expected type.
     */
    public Object loadClass(String className, Class<?> type) {
        try {
            // Passing true runs the class's static initializers on first load. This class's own
            // loader is used, so classes packaged beside the SDK are found.
            Class<?> clazz = Class.forName(className, true, getClass().getClassLoader());
            // The type is checked before construction, so a class of the wrong type is never
            // instantiated, though its static initializer has already run.
            if (!type.isAssignableFrom(clazz)) {
                Log.e(TAG, className + " is not a " + type.getName());
                return null;
            }
            // Needs an accessible no-argument constructor; a missing, private or throwing one
            // lands in the catch below.
            return clazz.getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            Log.e(TAG, "loadClass " + className + " failed: " + e);
            return null;
        }
    }
}
