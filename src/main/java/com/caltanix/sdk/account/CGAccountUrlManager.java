/*
 * Picks the passport URL for each method, either from the balancer settings or from
 * RuntimeConstantsUtils.
 */
package com.caltanix.sdk.account;

import android.text.TextUtils;

import com.caltanix.sdk.utils.RuntimeConstantsUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The account server URL of each passport method: the balancer domain for the methods the config
 * lists under mobile_passport_service_balancer, else the passport endpoint.
 */
public class CGAccountUrlManager {
    private static String balancerDomain = "";
    private static List<String> balancerMethods = new ArrayList<>();

    public static void setMobilePassportServiceBalancerDomain(String domain) {
        balancerDomain = domain;
    }

    public static void setMobilePassportServiceBalancerMethodList(List<String> methods) {
        // Stores the caller's list itself, not a copy.
        balancerMethods = methods;
    }

    public static String getAccountPassportUrl(boolean isServer, String method) {
        // For server calls the method is ignored and the server endpoint is always used.
        return isServer ? RuntimeConstantsUtils.getPassportServerEndpoint() : getAccountPassportClientUrl(method);
    }

    public static String getAccountPassportClientUrl(String method) {
        // Both conditions must hold, so an empty domain sends even a listed method to the client
        // endpoint. With "login" listed and the domain set, a "login" call returns the domain.
        if (!TextUtils.isEmpty(balancerDomain) && balancerMethods.contains(method)) {
            return balancerDomain;
        }
        return RuntimeConstantsUtils.getPassportClientEndpoint();
    }
}
