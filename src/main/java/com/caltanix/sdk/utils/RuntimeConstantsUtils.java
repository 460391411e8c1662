/*
 * One static endpoint string backs both passport getters, while the environment is fixed text.
 */
package com.caltanix.sdk.utils;

/**
 * Values the account sets while the program runs: the passport (account server) endpoint chosen
 * from the account config, and the server environment.
 */
public class RuntimeConstantsUtils {
    /**
     * Starts as "", so getters called before the setter answer an empty endpoint; each later set
     * replaces the value.
     */
    private static String passportEndpoint = "";

    public static void setChinaPassportEndpoint(String endpoint) {
        passportEndpoint = endpoint;
    }

    public static String getPassportClientEndpoint() {
        return passportEndpoint;
    }

    /**
     * The same account server answers the server-side methods.
     */
    public static String getPassportServerEndpoint() {
        return passportEndpoint;
    }

    public static String getEnvironment() {
        return "production";
    }
}
