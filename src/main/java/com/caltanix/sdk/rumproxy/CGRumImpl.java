/*
 * RumType only tags an event; CGRumProxy writes the constant's name into each log line.
 */
package com.caltanix.sdk.rumproxy;

/**
 * The RUM (real user monitoring) channels an event is uploaded on.
 */
public class CGRumImpl {
    public enum RumType {
        RUM_NORMAL, RUM_PAYMENT, RUM_ANR
    }
}
