/*
 * A static store that setConfig fills and any code can read. Each field stays empty until a config
 * arrives, and a key missing from the config also gives empty text.
 */
package com.caltanix.sdk.domain;

import org.json.JSONObject;

/**
 * URLs from the "url_config" section of the SDK config: the server-time request and the account
 * protocol pages.
 */
public class CGUrlConfigHolder {
    private static String currentTimestampUrl = "";
    private static String termsOfServiceUrl = "";
    private static String privacyPolicyUrl = "";

    public static void setConfig(JSONObject urlConfig) {
        // A null section keeps the earlier URLs instead of clearing them.
        if (urlConfig == null) {
            return;
        }
        currentTimestampUrl = urlConfig.optString("current_timestamp_url");
        termsOfServiceUrl = urlConfig.optString("terms_of_service_url");
        privacyPolicyUrl = urlConfig.optString("privacy_policy_url");
    }

    public static boolean isCurrentTimestampRequestUrl(String url) {
        // Matching is by prefix, so a request URL with query text still counts. An empty
        // configured URL matches nothing rather than everything.
        return !currentTimestampUrl.isEmpty() && url != null && url.startsWith(currentTimestampUrl);
    }

    public static String getTermsOfServiceUrl() {
        return termsOfServiceUrl;
    }

    public static String getPrivacyPolicyUrl() {
        return privacyPolicyUrl;
    }
}
