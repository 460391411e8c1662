/*
 * Reasons a channel logout can carry: anti-addiction, or any other cause.
 */
package com.caltanix.sdk.account;

public enum CGChannelLogoutReason {

    ANTI_ADDICTION,

    OTHER
}
