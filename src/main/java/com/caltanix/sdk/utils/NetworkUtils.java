/*
 * Builds one Volley RequestQueue lazily on the first add and sends every later request through it.
 */
package com.caltanix.sdk.utils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.caltanix.sdk.ContextConstantUtils;

/**
 * The SDK's Volley queue.
 */
public class NetworkUtils {
    private static RequestQueue requestQueue;

    /**
     * Synchronized on the class, so two first calls cannot create two queues. The first call needs
     * an active context, and the queue keeps its application context rather than an activity.
     */
    public static synchronized void add(Request<?> request) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(ContextConstantUtils.getActiveContext().getApplicationContext());
        }
        requestQueue.add(request);
    }
}
