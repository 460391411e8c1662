/*
 * Copies six fields of a CGNormalReportLog into a JSON object at construction. Later changes to
 * the log are not seen, and toJson returns that same object rather than a copy.
 */
package com.caltanix.sdk.rumproxy;

import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.google.gson.JsonObject;

/**
 * An alarm raised from a failed module log: its module, method, error code and message.
 */
public class StatisticsAlarmsParams {
    public enum EventType {
        error, timeout
    }

    private final JsonObject params = new JsonObject();

    public StatisticsAlarmsParams(CGNormalReportLog log) {
        // A log with no event type is reported as error.
        params.addProperty("event_type", (log.getEventType() == null ? EventType.error : log.getEventType()).name());
        params.addProperty("module", log.getModule());
        params.addProperty("sub_module", log.getSubModule());
        params.addProperty("service_name", log.getServiceName());
        params.addProperty("error_code", log.getErrorCode());
        params.addProperty("message", log.getLogs());
    }

    public JsonObject toJson() {
        return params;
    }
}
