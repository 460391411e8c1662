/*
 * Holds package-private fields that CGDomainConnectivityChecker reads. The domains list is stored
 * as passed, so its order decides which answering domain wins.
 */
package com.caltanix.sdk.domain;

import java.util.List;

/**
 * The domains a module can use, in order of preference, and whom to tell which one answers.
 */
public class CGDomainConnectivityInfo {
    final List<String> domains;
    final String module;
    final CGDomainConnectivityCheckCallback callback;

    public CGDomainConnectivityInfo(List<String> domains, String module, CGDomainConnectivityCheckCallback callback) {
        this.domains = domains;
        this.module = module;
        this.callback = callback;
    }
}
