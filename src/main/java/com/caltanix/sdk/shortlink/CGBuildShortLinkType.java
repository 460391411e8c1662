/*
 * Carried from the monitor config to the payload handler with each result.
 */
package com.caltanix.sdk.shortlink;

/**
 * What a short link leads to.
 */
public enum CGBuildShortLinkType {
    CGBuildShortLinkTypeWebShop,
    CGBuildShortLinkTypeWebShopCN
}
