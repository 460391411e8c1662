/*
 * Builds one BI event log for each SDK-internal event and hands it to LogUtil.traceEvent. The
 * singleton holds no state, so every caller shares the one instance.
 */
package com.caltanix.sdk.bi;

import com.caltanix.sdk.typecollection.BiSingleEventName;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGEventReportLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;

/**
 * The SDK's own BI events, reported as event logs.
 */
public class CGBi {
    private static final CGBi instance = new CGBi();

    public static CGBi getInstance() {
        return instance;
    }

    /**
     * params is the event's JSON text.
     */
    public void sdkInnerEventReport(String eventName, BiSingleEventName group, String params) {
        // The group's enum name goes in as the method name, and the event name is also the log
        // text, so each event name appears twice in the record.
        LogUtil.traceEvent(new CGEventReportLog.Builder("CGBi", CGNormalReportLog.BI_MODULE, eventName)
                .eventType(CGLog.EventType.record)
                .methodName(group.name())
                .logType(CGLog.LogType.bi)
                .logLevel(CGLog.LogLevel.d)
                .eventParams(params)
                .logs(eventName)
                .build());
    }
}
