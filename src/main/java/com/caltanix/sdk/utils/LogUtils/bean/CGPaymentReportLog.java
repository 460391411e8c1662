package com.caltanix.sdk.utils.LogUtils.bean;

/**
 * A payment log; LogUtil uploads it through the payment channel of RUM.
 */
public abstract class CGPaymentReportLog extends CGBaseLogBean {
}
