/*
 * Builds and sends event-trace records for the app-update flow. Four package-level entry points
 * (begin, success, failure, record) each fix an event type and a default log level, then forward
 * to one private method. That method assembles a report log, attaches the serialized params and
 * error details when present, and hands the result to LogUtil.traceEvent. Exceptions thrown while
 * building or sending are caught and written as a warning, so they do not reach the caller.
 */
package com.caltanix.sdk.appupdate;

import android.util.Log;

import com.caltanix.sdk.error.CGSDKError;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGEventReportLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.google.gson.JsonObject;

final class AppUpdateEventReporter {

    static void reportBegin(String eventName,
                            String tag,
                            String methodName,
                            JsonObject params,
                            String logs) {
        reportEvent(eventName, tag, methodName, params, logs,
                CGLog.EventType.begin, CGLog.LogLevel.d, null);
    }

    static void reportSuccess(String eventName,
                              String tag,
                              String methodName,
                              JsonObject params,
                              String logs) {
        reportEvent(eventName, tag, methodName, params, logs,
                CGLog.EventType.success, CGLog.LogLevel.d, null);
    }

    static void reportFailure(String eventName,
                              String tag,
                              String methodName,
                              JsonObject params,
                              String logs,
                              CGSDKError error) {
        // Failure is the only entry point whose default level is e; the others start at d.
        reportEvent(eventName, tag, methodName, params, logs,
                CGLog.EventType.fail, CGLog.LogLevel.e, error);
    }

    static void reportRecord(String eventName,
                             String tag,
                             String methodName,
                             JsonObject params,
                             String logs,
                             CGSDKError error) {
        // A record keeps level d by default, but reportEvent raises it to e whenever an error is
        // passed, as happens for a failed install result.
        reportEvent(eventName, tag, methodName, params, logs,
                CGLog.EventType.record, CGLog.LogLevel.d, error);
    }

    private static void reportEvent(String eventName,
                                    String tag,
                                    String methodName,
                                    JsonObject params,
                                    String logs,
                                    CGLog.EventType eventType,
                                    CGLog.LogLevel defaultLogLevel,
                                    CGSDKError error) {
        try {
            // A non-null error overrides defaultLogLevel, so any event that carries an error is
            // logged at level e whatever its type.
            CGEventReportLog.Builder builder = new CGEventReportLog.Builder(
                    tag,
                    CGNormalReportLog.CORE_MODULE,
                    eventName)
                    .eventType(eventType)
                    .methodName(methodName)
                    .logType(CGLog.LogType.rum)
                    .logLevel(error != null ? CGLog.LogLevel.e : defaultLogLevel)
                    .logs(logs);

            // Params are sent as their JSON text; null params, as passed by reportBegin callers,
            // leave the field unset.
            if (params != null) {
                builder.eventParams(params.toString());
            }

            // The error contributes both its full JSON form and its numeric uni code, so the trace
            // can be filtered by code.
            if (error != null) {
                builder.errorCause(error.toJsonString())
                        .errorCode(error.getUniCode());
            }

            LogUtil.traceEvent(builder.build());
        } catch (Exception e) {
            LogUtil.terminal(LogUtil.LogType.w, tag,
                    "reportEvent failed: " + Log.getStackTraceString(e));
        }
    }
}
