/*
 * An event log assembled by its Builder, which writes most values into the Gson JsonObject under
 * fixed keys and copies a few into the base fields. getParamsJson serialises that object, and
 * getType, getTag and getLogLevel read single keys back from it. getLogs renders a bracketed text
 * line from the fields and keys, ending in a JSON object of the non-empty extras and span ids.
 * isSend returns isInerSend, which starts true; no code in this class changes it.
 */
package com.caltanix.sdk.utils.LogUtils.bean;

import android.text.TextUtils;

import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class CGEventReportLog
extends CGBaseLogBean
{

    private boolean isInerSend = true;

    public static class Builder
    {
        /**
         * The Builder fills one instance and build returns that same object, so any builder call
         * made after build still changes the returned log.
         */
        private CGEventReportLog currentLog = new CGEventReportLog();

        /**
         * Module and eventName stay null here, but the payload is created so later builder calls
         * can add keys.
         */
        public Builder() {
            currentLog.mJsonObject = new JsonObject();
        }

        /**
         * className is written only to the payload, under "call_stack_symbols", which getTag and
         * getLogs read back.
         */
        public Builder(String className, String module, String eventName) {
            currentLog.mJsonObject = new JsonObject();
            currentLog.module = module;
            currentLog.eventName = eventName;
            currentLog.mJsonObject.addProperty("call_stack_symbols", className);
            currentLog.mJsonObject.addProperty("module", module);
        }
        public Builder eventType(CGLog.EventType eventType) {
            currentLog.logEventType = eventType;
            // eventType must not be null, since name() is called on it; its name is stored under
            // "config_etag".
            currentLog.mJsonObject.addProperty("config_etag", eventType.name());
            return this;
        }
        public Builder errorCode(int code) {
            currentLog.errorCode = code;
            // Stored as a JSON number; getString later reads it back as text.
            currentLog.mJsonObject.addProperty("error_code", code);
            return this;
        }
        public Builder logLevel(CGLog.LogLevel level) {
            // level must not be null, since name() is called on it.
            currentLog.mJsonObject.addProperty("log_level", level.name());
            return this;
        }
        public Builder logType(CGLog.LogType logType) {
            // A null logType is stored as "", so getType returns "" for it.
            currentLog.mJsonObject.addProperty("log_type", logType!=null?logType.name():"");
            return this;
        }

        public Builder module(String module) {
            currentLog.module = module;
            currentLog.mJsonObject.addProperty("module", module);
            return this;
        }

        public Builder subModule(String subModule) {
            currentLog.subModule = subModule;
            currentLog.mJsonObject.addProperty("sub_module", subModule);
            return this;
        }

        public Builder className(String className) {
            currentLog.mJsonObject.addProperty("call_stack_symbols", className);
            return this;
        }

        public Builder eventParams(String eventParams) {
            // Each JSON key differs from its parameter name: eventParams goes under
            // "target_user_id", reservedParams under "source_state" and errorCause under
            // "current_state"; getLogs renders these as "attrs", "extra" and "error".
            currentLog.mJsonObject.addProperty("target_user_id", eventParams);
            return this;
        }

        public Builder reservedParams(String reservedParams) {
            currentLog.mJsonObject.addProperty("source_state", reservedParams);
            return this;
        }

        public Builder errorCause(String errorCause) {
            currentLog.mJsonObject.addProperty("current_state", errorCause);
            return this;
        }

        public Builder logs(String logs) {
            currentLog.mJsonObject.addProperty("log", logs);
            return this;
        }

        public Builder methodName(String methodName) {
            // The method name fills both serviceName and "service_name".
            currentLog.serviceName = methodName;
            currentLog.mJsonObject.addProperty("service_name", methodName);
            return this;
        }


        public Builder setHttpUrl(String httpUrl) {
            // "http_url" appears only in getParamsJson output, not in getLogs.
            currentLog.mJsonObject.addProperty("http_url", httpUrl);
            return this;
        }

        public CGEventReportLog build() {
            return currentLog;
        }
    }

    @Override
    public String getParamsJson() {
        // For a log from the Builder the payload is never null, and it also carries any span ids
        // set later.
        return mJsonObject.toString();
    }

    @Override
    public String getType() {
        if (mJsonObject.has("log_type")) {
            return mJsonObject.get("log_type").getAsString();
        }
        return "";
    }

    @Override
    public String getTag() {
        // The null check matters because a null className is stored as JsonNull, and calling
        // getAsString on JsonNull throws.
        if (mJsonObject.has("call_stack_symbols") && !mJsonObject.get("call_stack_symbols").isJsonNull()) {
            return mJsonObject.get("call_stack_symbols").getAsString();
        }
        return "";
    }

    @Override
    public String getLogLevel() {
        if (mJsonObject.has("log_level")) {
            return mJsonObject.get("log_level").getAsString();
        }
        return "";
    }

    @Override
    public String getLogs() {
        // Example: module "payment", className "Demo", eventName "init", and no serviceName,
        // eventType or extras give "[payment][Demo][][init][][{}]".
        StringBuilder logs = new StringBuilder();

        //模块(module): 参数module中的values
        appendField(logs, this.module);
        //类名、方法名(className): 参数className中的values
        appendField(logs, this.getString("call_stack_symbols"));
        //方法名(serviceName): 参数serviceName中的values
        appendField(logs, this.serviceName);
        //事件名(eventName): 参数eventName中的values
        appendField(logs, this.eventName);
        //事件类型(eventType): 参数eventType的名称
        appendField(logs, this.getString("config_etag"));

        String attr_v = this.getString("target_user_id");
        String err_v = this.getString("current_state");
        String extra_v = this.getString("source_state");
        String logs_v = this.getString("log");

        JsonObject extra = new JsonObject();
        // Empty and missing values are left out, so the trailing object can be "{}".
        if (!TextUtils.isEmpty(attr_v)) {
            extra.addProperty("attrs", attr_v);
        }
        if (!TextUtils.isEmpty(err_v)){
            extra.addProperty("error", err_v);
        }
        if (!TextUtils.isEmpty(extra_v)){
            extra.addProperty("extra", extra_v);
        }
        if (!TextUtils.isEmpty(logs_v)){
            extra.addProperty("log", logs_v);
        }
        // The span ids come from the base fields, not from the payload.
        if (!TextUtils.isEmpty(spanId)) {
            extra.addProperty("spanId", spanId);
        }
        if (!TextUtils.isEmpty(parentSpanId)) {
            extra.addProperty("parentSpanId", parentSpanId);
        }

        appendField(logs, extra.toString());
        return logs.toString();
    }

    /**
     * Returns "" for a missing key or JsonNull. A number, such as an error code, comes back in its
     * string form.
     */
    private String getString(String key) {
        String result = "";
        if (mJsonObject != null && mJsonObject.has(key)) {
            JsonElement attr = mJsonObject.get(key);
            if (attr != null && !attr.isJsonNull()) {
                result = attr.getAsString();
            }
        }
        return result;
    }

    private void appendField(StringBuilder logs, String value) {
        logs.append('[');
        // A null value is rendered as "[]", so every field keeps its place in the line.
        logs.append(value == null ? "" : value);
        logs.append(']');
    }


    /**
     * 是否由 SDK 内部发送
     */
    @Override
    public boolean isSend() {
        return isInerSend;
    }


}
