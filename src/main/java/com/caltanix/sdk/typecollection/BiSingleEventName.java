/*
 * The constant's name is sent as the method name of the BI log in CGBi.
 */
package com.caltanix.sdk.typecollection;

/**
 * Event groups a single BI event is reported under.
 */
public enum BiSingleEventName {
    self_attribution_event
}
