/*
 * A small mutable holder filled by its Builder. The fields are package-private so that CGLogUtil
 * reads them directly.
 */
package com.caltanix.sdk.utils.LogUtils;

/**
 * One terminal log line of a module: its level and text.
 */
public class LogParams {
    /**
     * Defaults to debug level and empty text when the builder leaves these unset.
     */
    CGLog.LogLevel logLevel = CGLog.LogLevel.d;
    String logs = "";

    public static class Builder {
        /**
         * build returns this same object, not a copy, so a setter called after build changes
         * params already handed out.
         */
        private final LogParams params = new LogParams();

        public Builder logLevel(CGLog.LogLevel logLevel) {
            params.logLevel = logLevel;
            return this;
        }

        public Builder logs(String logs) {
            params.logs = logs;
            return this;
        }

        public LogParams build() {
            return params;
        }
    }
}
