/*
 * The private constructor makes the eagerly created instance the only one. setConfig replaces the
 * stored text, which starts empty; a null argument is stored as null.
 */
package com.caltanix.sdk.marketing.reportdata;

/**
 * Holds the "custom_report" setting of the marketing config: which data is reported to the
 * distribution channel.
 */
public class CGReportDataToChannel {
    private static final CGReportDataToChannel instance = new CGReportDataToChannel();
    private String config = "";

    private CGReportDataToChannel() {
    }

    public static CGReportDataToChannel getInstance() {
        return instance;
    }

    public void setConfig(String config) {
        this.config = config;
    }
}
