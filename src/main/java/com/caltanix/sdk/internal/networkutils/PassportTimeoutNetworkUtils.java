/*
 * Sets the retry policy on the request, then queues it through NetworkUtils.
 */
package com.caltanix.sdk.internal.networkutils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.caltanix.sdk.utils.NetworkUtils;

/**
 * Login and account-info requests: a shorter timeout and no retry, so a login never waits for a
 * second attempt.
 */
public class PassportTimeoutNetworkUtils {
    public static final int PASSPORT_TIMEOUT_MS = 15 * 1000;

    public static void add(Request<?> request) {
        // Zero retries means a single attempt of up to 15,000 ms. The backoff multiplier has no
        // effect when there is no retry.
        request.setRetryPolicy(new DefaultRetryPolicy(PASSPORT_TIMEOUT_MS, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        NetworkUtils.add(request);
    }
}
