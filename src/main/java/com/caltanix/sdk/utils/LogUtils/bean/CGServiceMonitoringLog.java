/*
 * The Builder collects one server call's facts as named keys in a public JsonObject, with one
 * setter per key, and build hands back that same log. Nothing is validated or required. Unset keys
 * are simply absent, and setting a key twice keeps the last value. Numbers stay JSON numbers and
 * text stays JSON strings, with a null String stored as JSON null.
 */
package com.caltanix.sdk.utils.LogUtils.bean;

import com.google.gson.JsonObject;

/**
 * One server call as service monitoring records it: service, URL, status, latency, sizes and ids.
 */
public class CGServiceMonitoringLog {
    /**
     * The field is public and final: the reference cannot change, but any holder can still add or
     * overwrite keys after build.
     */
    public final JsonObject mJsonObject = new JsonObject();

    public static class Builder {
        /**
         * One log per Builder; build returns this instance, not a copy.
         */
        private final CGServiceMonitoringLog log = new CGServiceMonitoringLog();

        public Builder setServiceName(String serviceName) {
            log.mJsonObject.addProperty("service_name", serviceName);
            return this;
        }

        public Builder setRequestStatusCode(int statusCode) {
            log.mJsonObject.addProperty("request_status_code", statusCode);
            return this;
        }

        public Builder setHttpUrl(String url) {
            log.mJsonObject.addProperty("http_url", url);
            return this;
        }

        public Builder setHttpStatus(String status) {
            log.mJsonObject.addProperty("http_status", status);
            return this;
        }

        /**
         * Stored as an int of milliseconds, apart from the long request and received timestamps.
         * Nothing here derives one value from the others.
         */
        public Builder setHttpLatency(int latencyMs) {
            log.mJsonObject.addProperty("http_latency", latencyMs);
            return this;
        }

        public Builder setRequestSize(int size) {
            log.mJsonObject.addProperty("request_size", size);
            return this;
        }

        public Builder setResponseSize(int size) {
            log.mJsonObject.addProperty("response_size", size);
            return this;
        }

        /**
         * The parameter is named params, but its value is written under target_user_id.
         */
        public Builder setTargetUserId(String params) {
            log.mJsonObject.addProperty("target_user_id", params);
            return this;
        }

        public Builder setRequestId(String requestId) {
            log.mJsonObject.addProperty("request_id", requestId);
            return this;
        }

        public Builder setGameserverId(String gameserverId) {
            log.mJsonObject.addProperty("gameserver_id", gameserverId);
            return this;
        }

        /**
         * A long, so values past the int range are kept whole as JSON numbers.
         */
        public Builder setRequestTs(long ts) {
            log.mJsonObject.addProperty("request_ts", ts);
            return this;
        }

        public Builder setReceivedTs(long ts) {
            log.mJsonObject.addProperty("received_ts", ts);
            return this;
        }

        /**
         * The response text goes into the JSON unchanged, so a large body makes the log just as
         * large.
         */
        public Builder setResponseData(String data) {
            log.mJsonObject.addProperty("response_data", data);
            return this;
        }

        public Builder setModule(String module) {
            log.mJsonObject.addProperty("module", module);
            return this;
        }

        public Builder setSubModule(String subModule) {
            log.mJsonObject.addProperty("sub_module", subModule);
            return this;
        }

        /**
         * Unlike the other setters it has no "set" prefix; it writes the error_code key.
         */
        public Builder errorCode(int errorCode) {
            log.mJsonObject.addProperty("error_code", errorCode);
            return this;
        }

        public CGServiceMonitoringLog build() {
            return log;
        }
    }
}
