/*
 * Marks a view field with a resource id name. It is kept at runtime, so reflection can read it
 * while binding.
 */
package com.caltanix.sdk.ViewAnnotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A view field bound to the view with this resource id name when its window is built.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ViewBindId {
    String id();
}
