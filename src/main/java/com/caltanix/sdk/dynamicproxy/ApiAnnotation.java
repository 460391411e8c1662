/*
 * The annotation is kept at run time, so reflection can read clazz from an annotated method; it
 * may only be placed on methods.
 */
package com.caltanix.sdk.dynamicproxy;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a public SDK API method with the API class it belongs to.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ApiAnnotation {
    String clazz();
}
