package com.caltanix.sdk.utils.LogUtils.bean;

/**
 * An "application not responding" report; LogUtil uploads it as a RUM_ANR event.
 */
public abstract class CGAnrReportLog extends CGBaseLogBean {
}
