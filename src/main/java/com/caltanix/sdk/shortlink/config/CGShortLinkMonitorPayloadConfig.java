/*
 * Built through Builder. Without calls to type or requestUrl the fields stay null, and a null
 * requestUrl means CGShortLinkManager requests nothing.
 */
package com.caltanix.sdk.shortlink.config;

import com.caltanix.sdk.shortlink.CGBuildShortLinkType;

/**
 * Which short links to watch for: their type and the URL they start with, where their payload
 * is asked for.
 */
public class CGShortLinkMonitorPayloadConfig {
    private CGBuildShortLinkType type;
    private String requestUrl;

    public CGBuildShortLinkType getType() {
        return type;
    }

    public String getRequestUrl() {
        return requestUrl;
    }

    public static class Builder {
        private final CGShortLinkMonitorPayloadConfig config = new CGShortLinkMonitorPayloadConfig();

        public Builder type(CGBuildShortLinkType type) {
            config.type = type;
            return this;
        }

        public Builder requestUrl(String requestUrl) {
            config.requestUrl = requestUrl;
            return this;
        }

        public CGShortLinkMonitorPayloadConfig build() {
            // Returns the same object that the builder keeps changing, so calling type or
            // requestUrl after build still changes the built config.
            return config;
        }
    }
}
