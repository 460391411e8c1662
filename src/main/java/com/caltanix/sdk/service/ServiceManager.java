/*
 * A static registry keyed by interface class; registering the same type again replaces the earlier
 * service.
 */
package com.caltanix.sdk.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Services one part of the SDK offers to another, found by their interface.
 */
public class ServiceManager {
    private static final Map<Class<?>, Object> services = new ConcurrentHashMap<>();

    public static <T> void register(Class<T> type, T service) {
        services.put(type, service);
    }

    /**
     * The registered service, or null when none is.
     */
    public static <T> T get(Class<T> type) {
        // type.cast keeps the result typed; a missing key gives null, because cast passes null
        // through.
        return type.cast(services.get(type));
    }
}
