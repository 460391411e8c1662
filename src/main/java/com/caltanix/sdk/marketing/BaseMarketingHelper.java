/*
 * Subclasses must implement traceRum to receive RUM report logs. helperInitialized starts false
 * and is protected so that subclasses can set it.
 */
package com.caltanix.sdk.marketing;

import com.caltanix.sdk.BaseModule;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;

/**
 * A marketing helper that CGMarketing loads by adapter name and hands the module's calls on to.
 * helperInitialized is set by helpers whose outside SDK reports its start later.
 */
public abstract class BaseMarketingHelper extends BaseModule {
    protected boolean helperInitialized = false;

    public abstract void traceRum(CGNormalReportLog log);
}
