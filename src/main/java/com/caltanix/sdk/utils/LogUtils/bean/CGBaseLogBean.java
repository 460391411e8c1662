/*
 * Abstract base for SDK log records. It holds public fields for module, error code, event types,
 * names and span ids, with plain getters for them. Subclasses implement the abstract methods that
 * render the record as a JSON string, as log text, and as a type, level and tag, and that decide
 * whether the SDK sends it. The span setters keep each field and the optional JSON payload in
 * step.
 */
package com.caltanix.sdk.utils.LogUtils.bean;

import com.caltanix.sdk.proguardkeep.Proguard;
import com.caltanix.sdk.rumproxy.StatisticsAlarmsParams;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.google.gson.JsonObject;

public abstract class CGBaseLogBean
implements Proguard
{
    /**
     * These module names are public static but not final, so any code can reassign them. Matching
     * with List.contains is case-sensitive, so the capitalised "Cgsid" differs from "cgsid".
     */
    public static String CORE_MODULE = "core";
    public static String BI_MODULE = "bi";
    public static String MARKETING_MODULE = "marketing";

    public static String CAFFEINE_MODULE = "caffeine";
    public static String RUM_MODULE = "rum";
    public static String SMARTHELP_MODULE = "smarthelp";

    public static String ACCOUNT_MODULE = "account";
    public static String SHARE_MODULE = "share";
    public static String PAYMENT_MODULE = "payment";
    public static String SOCIAL_MODULE = "social";

    public static String WECHAT_MODULE = "wechat";
    public static String QQ_MODULE = "qq";
    public static String TAPTAP_MODULE = "taptap";

    public static String GOOGLE_MODULE = "google";
    public static String HUAWEI_MODULE = "huawei";
    public static String NAVER_MODULE = "naver";

    public static String ALIPAY_MODULE = "alipay";
    public static String WECHAT_PAY_MODULE = "wechatpay";
    public static String GOOGLE_PAY_MODULE = "googlepay";

    public static String COMPLIANCESUITE_MODULE = "compliancesuite";
    public static String FACEBOOK_MODULE = "facebook";
    public static String ADJUST_MODULE = "adjust";
    public static String FIREBASE_MODULE = "firebase";
    public static String TOOLS_MODULE = "tools";

    public static String CN_MODULE = "cn";
    public static String CGSID_MODULE = "Cgsid";
    public static String ADVERTISING_MODULE = "advertising";
    public static String GLOBAL_MODULE = "global";

    public static String DB_MODULE = "database";
    public static String GOOGLE_PGS_MODULE = "google_pgs";
    public static String DOMAIN_CONNECTIVITY_MODULE = "network";


    /**
     * An event type from StatisticsAlarmsParams, kept apart from logEventType, which uses CGLog's
     * own enum.
     */
    public StatisticsAlarmsParams.EventType eventType;

    public int errorCode;

    public String module;
    public String subModule;
    public String thirdSdkErrorCode;
    public CGLog.EventType logEventType;
    public String eventName;
    public String serviceName;
    public String parentSpanId;
    public String spanId;

    /**
     * The payload is null unless a subclass creates it. Only the span setters check for null
     * before writing to it.
     */
    public JsonObject mJsonObject;

    public abstract String getParamsJson();

    public abstract String getLogs();

    public abstract String getType();

    public abstract String getLogLevel();

    public abstract boolean isSend();

    public abstract String getTag();

    public int getErrorCode() {
        return errorCode;
    }

    public String getModule() {
        return module;
    }

    public String getSubModule() {
        return subModule;
    }

    public String getThirdSdkErrorCode() {
        return thirdSdkErrorCode;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getEventName() {
        return eventName;
    }

    public StatisticsAlarmsParams.EventType getEventType() {
        return eventType;
    }

    public String getParentSpanId() {
        return parentSpanId;
    }

    public String getSpanId() {
        return spanId;
    }

    public CGLog.EventType getLogEventType() {
        return this.logEventType;
    }

    /**
     * The field is always set, but "span_id" is written only when a payload exists; with Gson, a
     * null id is stored as JsonNull.
     */
    public void setSpanId(String spanId) {
        this.spanId = spanId;
        if (mJsonObject != null) {
            mJsonObject.addProperty("span_id", spanId);
        }
    }

    /**
     * Works like setSpanId, writing the value under "parent_span_id".
     */
    public void setParentSpanId(String parentSpanId) {
        this.parentSpanId = parentSpanId;
        if (mJsonObject != null) {
            mJsonObject.addProperty("parent_span_id", parentSpanId);
        }
    }
}
