/*
 * Callers hand either a JSON result or an error back through it.
 */
package com.caltanix.sdk;

import org.json.JSONObject;

/**
 * Result of an asynchronous SDK call: a JSON result or a {@link CGError}.
 */
public interface CGCallback {
    void onSuccess(JSONObject result);

    void onError(CGError error);
}
