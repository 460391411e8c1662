/*
 * Receives the outcome of one short-link payload request from CGShortLinkManager, together with
 * the monitor's link type.
 */
package com.caltanix.sdk.shortlink.callback;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.shortlink.CGBuildShortLinkType;

public interface ICGPayLoadResultHandler {
    /**
     * jsonObject is the link's payload as JSON text ("{}" when it could not be fetched).
     */
    void OnPayLoadResult(CGError error, String jsonObject, CGBuildShortLinkType type);
}
