/*
 * Stand-in for the CrashSight crash-reporting SDK: the extra text and bytes the game attached for
 * crash reports, none until the game sets them.
 */
package com.uqm.crashsight.core.api.crash;

public class UQMCrash {
    private static String attachmentMessage = "";
    private static byte[] attachment;

    public static String attachmentMessageForException(int crashType) {
        return attachmentMessage;
    }

    public static byte[] attachmentForException(int crashType) {
        return attachment;
    }
}
