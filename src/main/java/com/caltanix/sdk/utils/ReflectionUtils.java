/*
 * Both helpers find the class with Class.forName, look up a public method by its exact parameter
 * types and invoke it. On any exception they log a warning and return null. A null answer can
 * therefore mean a failure, a void method or a method that returned null.
 */
package com.caltanix.sdk.utils;

import android.util.Log;

/**
 * Calls into optional SDK parts by class name, so a part that is not packaged is skipped: each
 * call answers null when the class or method is missing or throws.
 */
public class ReflectionUtils {
    private static final String TAG = "ReflectionUtils";

    /**
     * Calls a public static method. Null parameter types mean a method without parameters.
     */
    public static Object invokeStaticMethod(String className, String methodName, Class<?>[] parameterTypes, Object... args) {
        try {
            // Class.forName runs the class's static initializers. An exception thrown inside the
            // target arrives wrapped in an InvocationTargetException and is caught below.
            return Class.forName(className).getMethod(methodName, parameterTypes).invoke(null, args);
        } catch (Exception e) {
            Log.w(TAG, "invokeStaticMethod " + className + "." + methodName + " failed: " + e);
            return null;
        }
    }

    /**
     * Calls a public method on the class's singleton, the instance its static getInstance()
     * returns.
     */
    public static Object invokeInstanceMethod(String className, String methodName, Class<?>[] parameterTypes, Object[] args) {
        try {
            Class<?> clazz = Class.forName(className);
            // A class whose getInstance is missing, takes parameters or is not static fails here
            // and answers null.
            Object instance = clazz.getMethod("getInstance").invoke(null);
            // args is passed as the array itself, so its length and element types must match
            // parameterTypes.
            return clazz.getMethod(methodName, parameterTypes).invoke(instance, args);
        } catch (Exception e) {
            Log.w(TAG, "invokeInstanceMethod " + className + "." + methodName + " failed: " + e);
            return null;
        }
    }
}
