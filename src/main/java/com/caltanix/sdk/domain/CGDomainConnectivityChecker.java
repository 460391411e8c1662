/*
 * Modules register an info with their domains in order. Each registration or retry starts a new
 * thread that probes those domains in turn and stops at the first one that gives any HTTP
 * response. The result is either that domain or a FailedToConnectToAccountServer error with a null
 * domain, and it goes to the info's callback on the main thread. The map keeps the latest info for
 * each module name, so retries reuse it. Checks for one module that overlap each call back
 * separately.
 */
package com.caltanix.sdk.domain;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.utils.CGMainThreadUtils;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Finds, for each registered module, the first of its domains that answers HTTP, in the
 * background, and reports it on the main thread.
 */
public class CGDomainConnectivityChecker {
    private static final CGDomainConnectivityChecker instance = new CGDomainConnectivityChecker();
    /**
     * The limit applies to both connecting and reading, so one domain that does not answer can
     * hold a check for up to about ten seconds before the next is tried.
     */
    private static final int TIMEOUT_MS = 5000;
    private final Map<String, CGDomainConnectivityInfo> infos = new ConcurrentHashMap<>();

    public static CGDomainConnectivityChecker getInstance() {
        return instance;
    }

    /**
     * Replaces the module's earlier registration and checks its domains at once.
     */
    public void registerDomainConnectivityInfo(CGDomainConnectivityInfo info) {
        infos.put(info.module, info);
        check(info);
    }

    /**
     * Checks the module's domains again, as after a failed request; unknown modules are ignored.
     */
    public void retryCheckModuleDomain(String module) {
        CGDomainConnectivityInfo info = infos.get(module);
        if (info != null) {
            check(info);
        }
    }

    private void check(final CGDomainConnectivityInfo info) {
        new Thread(() -> {
            String found = null;
            for (String domain : info.domains) {
                if (answers(domain)) {
                    found = domain;
                    break;
                }
            }
            final String domain = found;
            final CGError error = domain == null ? CGError.FailedToConnectToAccountServer : null;
            CGMainThreadUtils.runOnUiThread(() -> info.callback.domainConnectivityCheckCallback(error, domain, info.module));
        }, "domain-check").start();
    }

    private static boolean answers(String domain) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(domain).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // Any response code counts as an answer, 500 included. Only an exception, such as a
            // timeout or an unknown host, makes the domain fail.
            connection.getResponseCode();
            connection.disconnect();
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
