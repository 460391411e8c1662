/*
 * Public mutable fields with no defaults; all four are null until the SDK sets them.
 */
package com.caltanix.sdk.mediachannel.bean;

/**
 * The login result the SDK hands back to the media channel: result "0" for success or the error
 * code, the channel user's id and name, and the error message.
 */
public class CGMediaLoginResultBean {
    public String result;
    public String id;
    public String name;
    public String msg;
}
