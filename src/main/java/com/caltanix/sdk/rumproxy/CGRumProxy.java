/*
 * Each method writes one log line and keeps no state. Alarms go out at warning level and
 * everything else at info level.
 */
package com.caltanix.sdk.rumproxy;

import android.util.Log;

import com.caltanix.sdk.utils.LogUtils.bean.CGServiceMonitoringLog;
import com.google.gson.JsonObject;

/**
 * Entry point of the SDK's RUM uploads. The RUM collector is an outside telemetry service that this
 * build does not reach: each event is written to the Android log under the tag "CGRum" instead.
 */
public class CGRumProxy {
    private static final String TAG = "CGRum";
    private static final CGRumProxy instance = new CGRumProxy();

    public static CGRumProxy getInstance() {
        return instance;
    }

    /**
     * traceJosnEvent and traceEvent write the same line: the channel, then the name, then the
     * event's JSON text.
     */
    public void traceJosnEvent(String name, JsonObject event, CGRumImpl.RumType rumType) {
        Log.i(TAG, rumType + " " + name + " " + event);
    }

    public void traceEvent(String eventName, JsonObject event, CGRumImpl.RumType rumType) {
        Log.i(TAG, rumType + " " + eventName + " " + event);
    }

    public void tracePaymentEvent(JsonObject event) {
        Log.i(TAG, CGRumImpl.RumType.RUM_PAYMENT + " " + event);
    }

    public void reportAlarmData(StatisticsAlarmsParams params) {
        // params must not be null, because its JSON is read to build the line.
        Log.w(TAG, "alarm " + params.toJson());
    }

    public void traceServiceMonitoring(CGServiceMonitoringLog log) {
        // Reads the log's mJsonObject field directly; a null field is printed as null.
        Log.i(TAG, "service " + log.mJsonObject);
    }
}
