/*
 * Plain holder of two mutable names; both start null until set.
 */
package com.caltanix.sdk.internal;

/**
 * The module and sub-module a request is reported under in service monitoring.
 */
public class NetworkExtendedParameters {
    public String moduleName;
    public String subModuleName;
}
