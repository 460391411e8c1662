/*
 * Wraps the SDK's LogUtil event tracing for the payment module, tagging every event built here
 * with PAYMENT_MODULE. The begin, success, fail and record helpers fix the event type and, except
 * for reportLog, mark the log type rum. reportLogRumBegin and reportLogRumSuccess first turn an
 * arbitrary params object into a JsonObject. If tracing fails, the failure is reported again as a
 * record event where the code routes it there, or only printed otherwise. The web-pay span helpers
 * open and close a span named "webpay", and the span-id getters query the active payment-module
 * span.
 */
package com.caltanix.sdk.payment.log;

import android.util.Log;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.error.CGSDKError;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGEventReportLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class LogUtilPayment {
    private static final String TAG = "LogUtilPayment";
    public static final String EVENT_WEBPAY_OPENURL = "webpay_openurl";
    public static final String EVENT_WEBPAY_REQUEST_CASHIER_URL = "webpay_request_cashier_url";
    public static final String EVENT_WEBPAY_INIT = "webpay_init";
    public static final String EVENT_WEBPAY_LAUNCH_CASHIER = "webpay_launch_cashier";

    public static final String SPAN_WEBPAY = "webpay";

    /**
     * Opens the span closed by endWebPaySpan. Events traced in between can fall under it, as
     * getActiveSpanId reads the active payment-module span.
     */
    public static void beginWebPaySpan() {
        LogUtil.beginSpan(SPAN_WEBPAY, CGNormalReportLog.PAYMENT_MODULE);
    }

    public static void endWebPaySpan() {
        LogUtil.endSpan(SPAN_WEBPAY);
    }

    /**
     * A non-null error always forces level e, whatever logLevel is passed. Any exception while
     * building or tracing is only printed, so logging never throws to the caller.
     */
    private static void reportLogRum(String eventName, String tag, String methodName, JsonObject params,
                                     String log, CGLog.EventType eventType, CGLog.LogLevel logLevel,
                                     CGError error) {
        try {
            CGEventReportLog.Builder builder = new CGEventReportLog.Builder(tag, CGNormalReportLog.PAYMENT_MODULE, eventName)
                    .eventType(eventType)
                    .methodName(methodName)
                    .logType(CGLog.LogType.rum)
                    .logLevel(error != null ? CGLog.LogLevel.e : logLevel)
                    .logs(log);

            if (params != null) {
                builder.eventParams(params.toString());
            }
            if (error != null) {
                builder.errorCause(error.toJsonString()).errorCode(error.getErrCode());
            }
            LogUtil.traceEvent(builder.build());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the same event as reportLogRum but sets no log type, so the builder's default type
     * applies instead of rum.
     */
    public static void reportLog(String eventName, String tag, String methodName, JsonObject params,
                                 String log, CGLog.EventType eventType, CGLog.LogLevel logLevel,
                                 CGError error) {
        try {
            CGEventReportLog.Builder builder = new CGEventReportLog.Builder(tag, CGNormalReportLog.PAYMENT_MODULE, eventName)
                    .eventType(eventType)
                    .methodName(methodName)
                    .logLevel(error != null ? CGLog.LogLevel.e : logLevel)
                    .logs(log);

            if (params != null) {
                builder.eventParams(params.toString());
            }
            if (error != null) {
                builder.errorCause(error.toJsonString()).errorCode(error.getErrCode());
            }
            LogUtil.traceEvent(builder.build());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Params are normalized before sending. A JsonObject passes through unchanged, and a JsonArray
     * is wrapped as {"data": [...]}. Any other object goes through Gson: a List of two strings
     * becomes an array and is wrapped under "data". A plain String becomes a JSON primitive, which
     * is neither object nor array, so the event is sent with no params.
     */
    public static void reportLogRumBegin(String eventName, String tag, String methodName, Object params, String log) {
        try {
            JsonObject paramsElement = null;
            if (params instanceof JsonObject) {
                paramsElement = (JsonObject) params;
            } else if (params instanceof JsonArray) {
                paramsElement = new JsonObject();
                paramsElement.add("data", (JsonArray)params);
            } else if (params != null ){
                JsonElement element = new Gson().toJsonTree(params);
                if (element != null && element.isJsonObject()){
                    paramsElement = element.getAsJsonObject();
                }else if (element != null && element.isJsonArray()) {
                    paramsElement = new JsonObject();
                    paramsElement.add("data", element.getAsJsonArray());
                }

            }
            LogUtilPayment.reportLogRum(eventName, tag, methodName, paramsElement, log, CGLog.EventType.begin, CGLog.LogLevel.d, null);
        } catch (Exception e) {
            // If normalization or tracing throws, a record event carrying the stack trace is sent
            // instead, without params.
            LogUtilPayment.reportLogRumRecord(eventName, tag, methodName, null,
                    "reportLogRumBegin LogUtilPayment exception: " + Log.getStackTraceString(e), null);
        }
    }

    /**
     * Same params normalization as reportLogRumBegin, with the event marked success.
     */
    public static void reportLogRumSuccess(String eventName, String tag, String methodName, Object params, String log) {
        try {
            JsonObject paramsElement = null;
            if (params instanceof JsonObject) {
                paramsElement = (JsonObject) params;
            } else if (params instanceof JsonArray) {
                paramsElement = new JsonObject();
                paramsElement.add("data", (JsonArray)params);
            } else if (params != null ){
                JsonElement element = new Gson().toJsonTree(params);
                if (element != null && element.isJsonObject()){
                    paramsElement = element.getAsJsonObject();
                }else if (element != null && element.isJsonArray()) {
                    paramsElement = new JsonObject();
                    paramsElement.add("data", element.getAsJsonArray());
                }

            }
            LogUtilPayment.reportLogRum(eventName, tag, methodName, paramsElement, log, CGLog.EventType.success, CGLog.LogLevel.d, null);
        } catch (Exception e) {
            LogUtilPayment.reportLogRumRecord(eventName, tag, methodName, null,
                    "LogUtilPayment exception: " + Log.getStackTraceString(e), null);
        }
    }

    /**
     * This CGError overload delegates to reportLogRum, which catches its own exceptions and takes
     * its error code from getErrCode.
     */
    public static void reportLogRumFailed(String eventName, String tag, String methodName, JsonObject params, String log, CGError error) {
        LogUtilPayment.reportLogRum(eventName, tag, methodName, params, log, CGLog.EventType.fail, CGLog.LogLevel.e, error);
    }

    /**
     * This CGSDKError overload builds the event itself and takes the error code from getUniCode.
     * Exceptions are re-reported as a record event rather than only printed.
     */
    public static void reportLogRumFailed(String eventName, String tag, String methodName, JsonObject params, String log, CGSDKError error) {
        try {
            CGEventReportLog.Builder builder = new CGEventReportLog.Builder(tag, CGNormalReportLog.PAYMENT_MODULE, eventName)
                    .eventType(CGLog.EventType.fail)
                    .methodName(methodName)
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.e)
                    .logs(log);

            if (params != null) {
                builder.eventParams(params.toString());
            }
            if (error != null) {
                builder.errorCause(error.toJsonString()).errorCode(error.getUniCode());
            }
            LogUtil.traceEvent(builder.build());
        } catch (Exception e) {
            LogUtilPayment.reportLogRumRecord(eventName, tag, methodName, null,
                    "LogUtilPayment exception: " + Log.getStackTraceString(e), null);
        }
    }

    /**
     * A record event is logged at level d, which becomes e when an error is given.
     */
    public static void reportLogRumRecord(String eventName, String tag, String methodName, JsonObject params,
                                          String log, CGError error) {
        reportLogRum(eventName, tag, methodName, params, log, CGLog.EventType.record, CGLog.LogLevel.d, error);
    }


    /**
     * Returns the span id LogUtil tracks as active for the payment module, such as one opened by
     * beginWebPaySpan.
     */
    public static String getActiveSpanId() {
        return LogUtil.getActiveSpanId(CGNormalReportLog.PAYMENT_MODULE);
    }
    public static String getActiveParentSpanId() {
        return LogUtil.getActiveParentSpanId(CGNormalReportLog.PAYMENT_MODULE);
    }
}
