/*
 * Enums whose constant names are what log beans store as text. CGNormalReportLog writes name(), so
 * renaming a constant changes the logged value.
 */
package com.caltanix.sdk.utils.LogUtils;

import com.caltanix.sdk.proguardkeep.Proguard;

/**
 * Levels, upload types and span event types of the SDK's log beans.
 */
public class CGLog implements Proguard {
    public enum LogLevel implements Proguard {
        /**
         * LogLevel.w, for example, is stored as the text "w" under log_level.
         */
        v, d, w, e, m
    }

    /**
     * Where a log bean is uploaded; only "rum" logs leave the device.
     */
    public enum LogType implements Proguard {
        bi, rum, bizlog
    }

    /**
     * begin opens a span, success and fail end it, record and console are spanless.
     */
    public enum EventType implements Proguard {
        begin, success, fail, record, console
    }
}
