/*
 * Routes SDK log messages to Logcat and, for beans whose type is "rum", on to CGRumProxy for
 * reporting. Console output is gated by static switches: error level always prints, other levels
 * print only when LOG, the whitelist flag or isDebug is set, and d and m lines also need LOG.
 * Before printing, traceEvent stamps span ids on a bean through applySpan, which draws on the
 * module spans that beginSpan and endSpan open and close in RumSpanUtil. LogToFile collects one
 * JSON entry per class and method pair into a shared object, which getLogMap exposes and
 * clearLogSet resets.
 */
package com.caltanix.sdk.utils;

import android.text.TextUtils;
import android.util.Log;

import com.caltanix.sdk.proguardkeep.Proguard;
import com.caltanix.sdk.rumproxy.CGRumImpl;
import com.caltanix.sdk.rumproxy.CGRumProxy;
import com.caltanix.sdk.rumproxy.StatisticsAlarmsParams;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.RumSpanUtil;
import com.caltanix.sdk.utils.LogUtils.bean.CGAnrReportLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGBaseLogBean;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGPaymentReportLog;
import com.caltanix.sdk.utils.VerificationTool.VerificationUtils;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用于打印日志
 */
@SuppressWarnings("all")
public class LogUtil implements Proguard {
    private static String LOG_TAG = "🍺[centuryGame]🍺";
    /**
     * Master switch for console output, changed through setLOG. It is the only flag that lets d
     * and m lines through logDebug.
     */
    private static boolean LOG = false;
    /**
     * Created lazily by LogToFile and set to null by clearLogSet. It is volatile so that
     * getLogMap, which is not synchronized, sees the latest reference.
     */
    private static volatile JSONObject logJson;
    /**
     * Step counter for LogToFile, starting at 1; clearLogSet does not reset it.
     */
    private static AtomicInteger logCount = new AtomicInteger(1);
    private static String TOSERVER_NAME = "server_log";
    private static String ANR_NAME = "anr_log";
    private static AtomicInteger STEP = new AtomicInteger(0);

    private static boolean IN_WHILE_LIST = false;
    private static boolean isDebug = false;
    /**
     * Tags whose rum upload is suppressed. Only presence of the key matters; the stored value is
     * always "1". The map stays null until setRumBlackListKey is first called.
     */
    private static ConcurrentHashMap<String, String> rumBlackList;

    public enum LogType implements Proguard {
        v, d, w, e, m
    }

    public enum NetLogType implements Proguard {
        bi, rum, bizlog
    }

    public static void terminal(LogType logType, NetLogType netLogType, String TAG, String msg) {
        // Error lines pass this gate even when all three flags are off.
        if (LOG || IN_WHILE_LIST || LogUtil.isDebug || logType == LogType.e) {
            switch (logType) {
                case v:
                    Log.v(getTag(TAG), msg);
                    break;
                case d:
                case m:
                    // d and m both go through logDebug, which prints only when LOG is true, so
                    // IN_WHILE_LIST or isDebug alone does not show them.
                    logDebug(TAG, msg);
                    break;
                case w:
                    Log.w(getTag(TAG), msg);
                    break;
                case e:
                    Log.e(getTag(TAG), msg);
                    break;
            }
        }
    }

    public static void terminal(LogType logType, String TAG, String msg) {
        if (LOG || IN_WHILE_LIST || LogUtil.isDebug || logType == LogType.e) {
            switch (logType) {
                case v:
                    Log.v(getTag(TAG), msg);
                    break;
                case d:
                case m:
                    logDebug(TAG, msg);
                    break;
                case w:
                    Log.w(getTag(TAG), msg);
                    break;
                case e:
                    Log.e(getTag(TAG), msg);
                    break;
            }
        }
    }

    public static void terminal(CGBaseLogBean cgLogBean) {
        if (cgLogBean == null) {
            terminal(LogType.e, LOG_TAG, "trace log fail: log bean is null");
            return;
        }

        // The level is a String here. A level other than v, d, m, w or e prints nothing, but the
        // bean still goes on to the upload steps below.
        String logType = cgLogBean.getLogLevel();
        String logTag = cgLogBean.getTag();
        String logMessage = cgLogBean.getLogs();

        if (LOG || IN_WHILE_LIST || isDebug || logType.equals("e")) {
            switch (logType) {
                case "v":
                    Log.v(getTag(logTag), logMessage);
                    break;
                case "d":
                case "m":
                    logDebug(logTag, logMessage);
                    break;
                case "w":
                    Log.w(getTag(logTag), logMessage);
                    break;
                case "e":
                    Log.e(getTag(logTag), logMessage);
                    break;
            }
        }

        /*
         * send payment exception type by separate api
         */
        CGRumImpl.RumType logEventType = CGRumImpl.RumType.RUM_NORMAL;
        // A payment bean goes to the payment API here. If its type is "rum", it is also uploaded
        // below, tagged RUM_PAYMENT.
        if (cgLogBean instanceof CGPaymentReportLog) {
            CGRumProxy.getInstance().tracePaymentEvent(cgLogBean.mJsonObject);
            logEventType = CGRumImpl.RumType.RUM_PAYMENT;
        } else if (cgLogBean instanceof CGAnrReportLog) {
            // ANR beans return right after their own upload, so neither the rum-type check nor the
            // blacklist below applies to them.
            CGRumProxy.getInstance().traceJosnEvent(ANR_NAME, cgLogBean.mJsonObject, CGRumImpl.RumType.RUM_ANR);
            return;
        } else if (cgLogBean instanceof CGNormalReportLog) {
            CGNormalReportLog cgNormalReportLog = (CGNormalReportLog) cgLogBean;
            // Only error codes above 1 raise an alarm report. The bean then still goes on to the
            // rum upload as RUM_NORMAL.
            if (cgNormalReportLog.getErrorCode() > 1) {
                StatisticsAlarmsParams statisticsAlarmsParams = new StatisticsAlarmsParams(cgNormalReportLog);
                CGRumProxy.getInstance().reportAlarmData(statisticsAlarmsParams);
            }
        }

        if (cgLogBean.getType().equals("rum")) {
            // A blacklisted tag has already been printed to the console above; only its upload is
            // skipped.
            if (rumBlackList != null && rumBlackList.containsKey(logTag)) {
                return;
            }

            CGRumProxy.getInstance().traceJosnEvent(TOSERVER_NAME, cgLogBean.mJsonObject, logEventType);
        }
    }

    public static void traceEvent(CGBaseLogBean cgLogBean) {
        if (cgLogBean == null) {
            terminal(LogType.e, LOG_TAG, "trace log fail: log bean is null");
            return;
        }

        String logType = cgLogBean.getLogLevel();
        String logTag = cgLogBean.getTag();
        final CGLog.EventType event = cgLogBean.getLogEventType();
        //span id
        if (!(event == CGLog.EventType.record || event == CGLog.EventType.console)) {
            // Record and console events get no span ids from this step.
            applySpan(cgLogBean, event);
        }
        String logMessage = cgLogBean.getLogs();

        if (LOG || IN_WHILE_LIST || isDebug || logType.equals("e")) {
            switch (logType) {
                case "v":
                    Log.v(getTag(logTag), logMessage);
                    break;
                case "d":
                case "m":
                    logDebug(logTag, logMessage);
                    break;
                case "w":
                    Log.w(getTag(logTag), logMessage);
                    break;
                case "e":
                    Log.e(getTag(logTag), logMessage);
                    break;
            }
        }

        // Unlike terminal(CGBaseLogBean), every upload here uses RUM_NORMAL and goes through
        // traceEvent with the bean's event name.
        CGRumImpl.RumType logEventType = CGRumImpl.RumType.RUM_NORMAL;
        if (cgLogBean.getType().equals("rum")) {
            if (rumBlackList != null && rumBlackList.containsKey(logTag)) {
                return;
            }

            CGRumProxy.getInstance().traceEvent(cgLogBean.eventName, cgLogBean.mJsonObject, logEventType);
        }
    }

    /**
     * Chooses span ids in this order: a default span keyed by "<module>_<eventName>", then the
     * module's active span and parent from beginSpan, and otherwise a new default span, but only
     * for a begin event. Example: a begin for module "pay" and event "buy" with no active span
     * creates a default span for "pay_buy". The matching end event finds that span, reuses it and
     * removes it.
     */
    private static void applySpan(CGBaseLogBean cgLogBean, CGLog.EventType event) {
        if (cgLogBean == null) {
            return;
        }

        String module = cgLogBean.getModule();
        String event_name = cgLogBean.getEventName();

        String span = RumSpanUtil.currentSpanIdForModule(module);
        String parentSpan = RumSpanUtil.currentParentSpanIdForModule(module);

        String defaultEventId = module + "_" + event_name;

        String defaultSpanId = RumSpanUtil.getDefaultSpanId(defaultEventId);

        if (defaultSpanId != null) {
            cgLogBean.setSpanId(defaultSpanId);
            cgLogBean.setParentSpanId(null);

            // Only a begin event keeps the default span; any other event type consumes it. A
            // second begin with the same id reuses the span instead of creating another.
            if (event != CGLog.EventType.begin) { //end event delete span
                RumSpanUtil.removeDefaultSpanId(defaultEventId);
            }
        } else if (span != null) {
            cgLogBean.setSpanId(span);
            cgLogBean.setParentSpanId(parentSpan);
        } else {
            // A non-begin event with no span of any kind is sent with null span ids.
            cgLogBean.setSpanId(event == CGLog.EventType.begin ? RumSpanUtil.createDefaultSpanId(defaultEventId) : null);
            cgLogBean.setParentSpanId(null);
        }
    }

    public static void beginSpan(String module) {
        RumSpanUtil.beginSpan(module);
    }

    public static void beginSpan(String module, String eName) {
        // A single event name is wrapped in a one-element list for RumSpanUtil.
        RumSpanUtil.beginSpan(module, Collections.singletonList(eName));
    }

    public static void beginSpan(String module, List<String> tipList) {
        RumSpanUtil.beginSpan(module, tipList);
    }

    public static void beginIsolatedSpan(String module, List<String> tipList) {
        RumSpanUtil.beginIsolatedSpan(module, tipList);
    }

    public static void endSpan(String module) {
        RumSpanUtil.endSpan(module);
    }

    public static String getActiveSpanId(String bizModule) {
        return RumSpanUtil.currentSpanIdForModule(bizModule);
    }

    public static String getActiveParentSpanId(String bizModule) {
        return RumSpanUtil.currentParentSpanIdForModule(bizModule);
    }

    private static void logDebug(String TAG, String msg) {
        if (LOG) Log.d(getTag(TAG), msg);
    }

    private static String getTag(String TAG) {
        // Example: TAG "Net" gives "🍺[caltaNix]🍺-Net"; a null or empty TAG leaves a trailing
        // "-".
        return String.format(Locale.getDefault(), "%s-%s", LOG_TAG, (TextUtils.isEmpty(TAG) ? "" : TAG));
    }

    public static void setInWhileList(boolean inWhileList) {
        IN_WHILE_LIST = inWhileList;
    }

    public static void setIsDebug(boolean debug) {
        isDebug = debug;
    }

    public static void setLOG(boolean LOG) {
        // While a verification check is running, output is forced on and the requested value is
        // ignored.
        if (VerificationUtils.isSdkVerifyCheckStart()) {
            LogUtil.LOG = true;
        } else {
            LogUtil.LOG = LOG;
        }
    }

    public static boolean isLOG() {
        return LOG;
    }

    public static void setRumBlackListKey(String key) {
        if (rumBlackList == null) {
            // The map is created lazily, and keys are never removed from it in this class.
            rumBlackList = new ConcurrentHashMap<>();
        }
        rumBlackList.put(key, "1");
    }

    public static synchronized void LogToFile(String params, String methodName, String callClass) {
        // The number is taken before the duplicate check, so a skipped duplicate still uses up a
        // step.
        int number = logCount.getAndIncrement();

        String logInfo = String.format(Locale.getDefault(), "step:%d---类名：%s ---方法名：%s---参数：%s", number, callClass, methodName, (TextUtils.isEmpty(params) ? "" : params));
        // This first print is at level d, so it appears only when LOG is on.
        terminal(LogType.d, null, LOG_TAG, "LogToFile:" + logInfo);
        if (logJson == null) {
            logJson = new JSONObject();
        }
        JSONObject logitem = new JSONObject();
        try {
            logitem.put("MethodName", methodName);
            logitem.put("class", callClass);
            if (!TextUtils.isEmpty(params)) {
                logitem.put("params", params);
            }
            String sign = String.format(Locale.getDefault(), "%s-%s", callClass, methodName);
            // The entry key is "<class>-<method>", for example "Pay-buy". A repeat call for the
            // same pair keeps the first entry and returns before the final print.
            if (logJson.has(sign)) {
                return;
            }
            logJson.put(sign, logitem);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Level m also goes through logDebug, so this line also needs LOG.
        terminal(LogType.m, NetLogType.rum, "apiTestPrint", logInfo);
    }

    public static synchronized void clearLogSet() {
        if (logJson != null) {
            // After this reset, getLogMap returns null until the next LogToFile starts a new
            // object.
            logJson = null;
        }
    }

    public static JSONObject getLogMap() {
        return logJson;
    }

    /**
     * 将json格式化打印，方便阅读
     *
     * @param jsonStr
     * @param headString
     */
    public static String getJsonFormate(String jsonStr, String headString) {
        String lineSeparator = System.getProperty("line.separator");
        String message = jsonStr;
        try {
            // Only text beginning with "{" or "[" is reformatted, with 4-space indentation. Other
            // text, or text that fails to parse, is returned unchanged.
            if (jsonStr.startsWith("{")) {
                JSONObject jsonObject = new JSONObject(jsonStr);
                message = jsonObject.toString(4);// 返回格式化的json字符串，其中的数字4是缩进字符数

            } else if (jsonStr.startsWith("[")) {
                JSONArray jsonArray = new JSONArray(jsonStr);
                message = jsonArray.toString(4);
            }
        } catch (JSONException ignored) {
        }
        // The result is five spaces, a line break, the header, another line break, then the
        // message.
        return "     " + lineSeparator + headString + lineSeparator + message;
    }

    private static String getCallerClassName() {
        StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
        for (int i = 1; i < stackTraceElements.length; i++) {
            String runClassName = stackTraceElements[i].getClassName();
            // 如果是LogUtil 或者Thread 的 栈信息，就不需要记录了。
            if (!runClassName.equals(LogUtil.class.getName()) && (runClassName.indexOf("java.lang.Thread") != 0)) {
                // 获取到运行的方法对应类名。
                return runClassName;
            }
        }
        return "UNKNOWN";
    }

}
