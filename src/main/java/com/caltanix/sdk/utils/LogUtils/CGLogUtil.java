/*
 * Holds a module and a tag, fixed at construction, and turns each LogParams into a
 * CGNormalReportLog printed through LogUtil.terminal. Callers build the params from
 * setTerminalBuilder and then pass them to logToTerminal.
 */
package com.caltanix.sdk.utils.LogUtils;

import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;

/**
 * Prints a module's log lines under its module name and tag.
 */
public class CGLogUtil {
    private final String module;
    private final String tag;

    public CGLogUtil(String module, String tag) {
        this.module = module;
        this.tag = tag;
    }

    public LogParams.Builder setTerminalBuilder() {
        return new LogParams.Builder();
    }

    public void logToTerminal(LogParams params) {
        // No log type is set here, so the bean's type reads as "" and its isSend is false.
        LogUtil.terminal(new CGNormalReportLog.Builder(tag, module).logLevel(params.logLevel).logs(params.logs).build());
    }
}
