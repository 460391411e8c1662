/*
 * Every Builder setter writes into a Gson JsonObject on the bean, and some also copy the value
 * into CGBaseLogBean fields. The getters read everything back from the JSON. Tag, level, type and
 * text live only in the JSON. Module, service name, event name and error code are kept in both
 * places. getParamsJson serializes the whole object with every key that was set.
 */
package com.caltanix.sdk.utils.LogUtils.bean;

import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.google.gson.JsonObject;

/**
 * A plain log line of a module: printed by LogUtil.terminal, uploaded when its type is rum, and
 * raised as an alarm when its error code is above 1.
 */
public class CGNormalReportLog extends CGBaseLogBean {

    public static class Builder {
        /**
         * One bean per Builder; build returns this instance, so setter calls after build still
         * change it.
         */
        private final CGNormalReportLog currentLog = new CGNormalReportLog();

        public Builder(String tag, String module) {
            // A fresh object for each log, so two beans never share keys.
            currentLog.mJsonObject = new JsonObject();
            currentLog.mJsonObject.addProperty("tag", tag);
            module(module);
        }

        public Builder logLevel(CGLog.LogLevel level) {
            // Stores the enum's name, so LogLevel.e becomes "e". A null level throws here.
            currentLog.mJsonObject.addProperty("log_level", level.name());
            return this;
        }

        public Builder logType(CGLog.LogType logType) {
            // A null type is stored as "" rather than left out, and getType and isSend read that
            // as not rum.
            currentLog.mJsonObject.addProperty("log_type", logType != null ? logType.name() : "");
            return this;
        }

        public Builder logs(String logs) {
            // Gson stores a null String as JSON null, which getString reads back as "".
            currentLog.mJsonObject.addProperty("log", logs);
            return this;
        }

        public Builder methodName(String methodName) {
            currentLog.serviceName = methodName;
            // Kept both in the base field and under service_name, which getLogs prints in its
            // second bracket.
            currentLog.mJsonObject.addProperty("service_name", methodName);
            return this;
        }

        public Builder eTag(String eTag) {
            currentLog.eventName = eTag;
            currentLog.mJsonObject.addProperty("e_tag", eTag);
            return this;
        }

        public Builder errorCode(int code) {
            // Kept both in the base field and as a JSON number.
            currentLog.errorCode = code;
            currentLog.mJsonObject.addProperty("error_code", code);
            return this;
        }

        public Builder eventParams(String eventParams) {
            currentLog.mJsonObject.addProperty("event_params", eventParams);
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

        public CGNormalReportLog build() {
            return currentLog;
        }
    }

    private String getString(String key) {
        // Returns "" for a missing key or for JSON null. getAsString turns numbers such as
        // error_code into text.
        return mJsonObject.has(key) && !mJsonObject.get(key).isJsonNull() ? mJsonObject.get(key).getAsString() : "";
    }

    @Override
    public String getParamsJson() {
        return mJsonObject.toString();
    }

    /**
     * "[module][method] log", with the event params appended when there are any.
     */
    @Override
    public String getLogs() {
        // With module "pay", service "buy", log "ok" and no params, this gives "[pay][buy] ok".
        // With params "x=1" it ends in " params:x=1".
        String params = getString("event_params");
        return "[" + getString("module") + "][" + getString("service_name") + "] " + getString("log")
                + (params.isEmpty() ? "" : " params:" + params);
    }

    @Override
    public String getType() {
        return getString("log_type");
    }

    @Override
    public String getLogLevel() {
        return getString("log_level");
    }

    @Override
    public boolean isSend() {
        // Only the exact lowercase name of LogType.rum counts; an unset type reads as "" and is
        // not sent.
        return "rum".equals(getType());
    }

    @Override
    public String getTag() {
        return getString("tag");
    }
}
