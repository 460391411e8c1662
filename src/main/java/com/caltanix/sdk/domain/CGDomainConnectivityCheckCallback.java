/*
 * Through this callback CGDomainConnectivityChecker reports, on the main thread, the domain it
 * picked for a module.
 */
package com.caltanix.sdk.domain;

import com.caltanix.sdk.CGError;

public interface CGDomainConnectivityCheckCallback {
    /**
     * error is null when domain answered; from is the module that registered the check.
     */
    void domainConnectivityCheckCallback(CGError error, String domain, String from);
}
