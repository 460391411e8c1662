/*
 * Holds the survey settings and opens a survey, by its code, in a full-screen web page. initialize
 * reads a domain, path and suffix from the config and marks the module ready only when all three
 * are non-empty. openWjxSurvey rejects calls when there is no current activity, a survey is
 * already open, the module is not ready or the code is empty. Otherwise it builds the URL, starts
 * FullScreenWebViewActivity and keeps the delegate. That activity later calls onClose, which
 * clears the busy flag and reports the result to the stored delegate.
 */
package com.caltanix.sdk.marketing.wjx;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.marketing.BaseMarketingHelper;
import com.caltanix.sdk.proguardkeep.Proguard;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.CGLogUtil;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

import org.json.JSONObject;

/**
 * 问卷相关接口
  */
public class CGWjxHelper extends BaseMarketingHelper {
    public static final String LOG_TAG = CGWjxHelper.class.getSimpleName();
    /**
     * Query parameter name that FullScreenWebViewActivity looks for in each navigated URL; any
     * non-empty value counts as a finished survey.
     */
    public static final String SO_JUMP_INDEX = "sojumpindex";
    private String domain;
    private String path;
    private String suffix;
    /**
     * Delegate from the latest accepted openWjxSurvey call; each accepted call replaces it, and
     * onClose reports to it.
     */
    public OpenWjxSurveyDelegate wjxDelegate;
    /**
     * Set by openWjxSurvey and cleared only by onClose, so a second open is refused until the web
     * page closes.
     */
    private boolean isExecuting = false;

    private CGWjxHelper() {
    }

    public static CGWjxHelper getInstance() {
        return CGWjxHelper.SingletonHolder.INSTANCE;
    }

    private static final String SUB_MODULE_VERSION = String.format(
        "%s.%s", "8.0.0.0", 0
    );

    static private CGLogUtil mLogUtil = new CGLogUtil("marketing",CGWjxHelper.class.getSimpleName());
    /**
     * 模块初始化接口
     */
    @Override
    public void initialize(JSONObject config) throws Exception {
        traceRum(new CGNormalReportLog
            .Builder(LOG_TAG,CGNormalReportLog.MARKETING_MODULE)
            .logLevel(CGLog.LogLevel.d)
            .logs(String.format("Module:%s,Version:%s", LOG_TAG, SUB_MODULE_VERSION))
            .build()
        );

        traceRum(new CGNormalReportLog
            .Builder(LOG_TAG,CGNormalReportLog.MARKETING_MODULE)
            .logLevel(CGLog.LogLevel.d)
            .logs("caltanix wjx init!")
            .build());
        // optString yields an empty string for a missing key, so a missing key leaves the module
        // not ready.
        this.domain = config.optString("mobile_wjx_domain");
        this.path = config.optString("mobile_wjx_path");
        this.suffix = config.optString("mobile_wjx_suffix");
        // The flag is only ever set here, never cleared, so calling again with an incomplete
        // config does not undo an earlier success.
        if (!TextUtils.isEmpty(domain) && !TextUtils.isEmpty(path) && !TextUtils.isEmpty(suffix)) {
            moduleInitialized = true;
        }
    }

    /**
     * 打开问卷
     *
     * @param code            问卷编号
     * @param questionParams  可以设置问卷附加参数
     * @param wjxDelegate 打开问卷回调
     */
    public void openWjxSurvey(final String code, final JsonObject questionParams, final OpenWjxSurveyDelegate wjxDelegate) {
        final Activity activity = ContextConstantUtils.getCurrentActivity();
        if (activity == null) {
            traceRum(new CGNormalReportLog
                .Builder(LOG_TAG,CGNormalReportLog.MARKETING_MODULE)
                .logLevel(CGLog.LogLevel.e)
                .logType(CGLog.LogType.rum)
                .methodName("openWjxSurvey")
                .logs(CGError.CGActivityIsNull.toJsonString())
                .build());
            if (wjxDelegate != null) {
                wjxDelegate.onOpenWjxSurveyCallback(CGError.CGActivityIsNull);
            }
            return;
        }
        // The checks run in a fixed order and the first failing one decides the error: no
        // activity, busy, not configured, then empty code.
        if (isExecuting) {
            traceRum(new CGNormalReportLog
                .Builder(LOG_TAG,CGNormalReportLog.MARKETING_MODULE)
                .logLevel(CGLog.LogLevel.e)
                .logType(CGLog.LogType.rum)
                .methodName("openWjxSurvey")
                .logs(CGError.CGFunctionExecuting.toJsonString())
                .build());
            if (wjxDelegate != null) {
                wjxDelegate.onOpenWjxSurveyCallback(CGError.CGFunctionExecuting);
            }
            return;
        }
        if (!moduleInitialized) {
            traceRum(new CGNormalReportLog
                .Builder(LOG_TAG,CGNormalReportLog.MARKETING_MODULE)
                .logLevel(CGLog.LogLevel.e)
                .logType(CGLog.LogType.rum)
                .methodName("openWjxSurvey")
                .logs(CGError.CGUnConfiguredFPCS.toJsonString())
                .build());
            if (wjxDelegate != null) {
                wjxDelegate.onOpenWjxSurveyCallback(CGError.CGUnConfiguredFPCS);
            }
            return;
        }
        if (TextUtils.isEmpty(code)) {
            traceRum(new CGNormalReportLog
                .Builder(LOG_TAG,CGNormalReportLog.MARKETING_MODULE)
                .logLevel(CGLog.LogLevel.e)
                .logType(CGLog.LogType.rum)
                .methodName("openWjxSurvey")
                .logs(CGError.CGParamsError.toJsonString())
                .build());
            if (wjxDelegate != null) {
                wjxDelegate.onOpenWjxSurveyCallback(CGError.CGParamsError);
            }
            return;
        }
        // The busy flag and the delegate are set before the page is posted, so a call made before
        // the activity appears is already refused.
        isExecuting = true;
        this.wjxDelegate = wjxDelegate;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // For example, domain D, path P, code 42, suffix S and params {"a":1} give
                // "D/P/42.S?a=1"; with null or empty params the query part is empty.
                String url = String.format("%s/%s/%s.%s%s", domain, path, code, suffix, jsonToQuery(questionParams));
                LogUtil.terminal(new CGNormalReportLog
                    .Builder(LOG_TAG,CGNormalReportLog.MARKETING_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .methodName("openWjxSurvey")
                    .logType(CGLog.LogType.rum)
                    .logs("openWjxSurvey url :" + url)
                    .build());
                Intent intent = new Intent(activity, FullScreenWebViewActivity.class);
                intent.putExtra("url", url);
                activity.startActivity(intent);
            }
        });
    }

    /**
     * Called from FullScreenWebViewActivity when the page closes: true when the survey reached its
     * jump URL, false for back or the return button.
     */
    public void onClose(boolean finishRequest) {
        isExecuting = false;
        LogUtil.terminal(new CGNormalReportLog
            .Builder(LOG_TAG,CGNormalReportLog.MARKETING_MODULE)
            .logLevel(CGLog.LogLevel.d)
            .logs("onDialogDismiss status: " + finishRequest)
            .build());
        if (wjxDelegate != null) {
            // A null error means success; otherwise the delegate receives CGUserCancelled.
            wjxDelegate.onOpenWjxSurveyCallback(finishRequest ? null : CGError.CGUserCancelled);
        }
    }

    private static class SingletonHolder {
        private static final CGWjxHelper INSTANCE = new CGWjxHelper();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns "" for a null or empty object, otherwise "?k1=v1&k2=v2", keys and values URL-encoded
     * and numbers as written. Each value must be a JSON primitive. Primitives that are neither
     * numbers nor strings, such as booleans, are written with an empty value ("k=").
     */
    public String jsonToQuery(JsonObject jsonObject) {
        StringBuilder sb = new StringBuilder();
        // 遍历json的所有key
        if (jsonObject != null && jsonObject.size() > 0) {
            sb.append("?");
            // For example, {"a":1,"b":"x y"} builds "?a=1&b=x%20y&"; the trailing "&" is removed
            // below.
            for (Map.Entry<String, JsonElement> entry : jsonObject.entrySet()) {
                String key = entry.getKey();
                JsonElement jsonElement = entry.getValue();
                String val = "";
                if (jsonElement.getAsJsonPrimitive().isNumber()) {
                    val = jsonElement.getAsString();
                } else if (jsonElement.getAsJsonPrimitive().isString()) {
                    val = jsonElement.getAsString();
                }
                sb.append(Uri.encode(key)).append("=").append(Uri.encode(val)).append("&");
            }
        }
        // A non-empty builder always ends with "&", because it holds at least one entry once "?"
        // is added, so dropping the last character removes only that separator.
        if (sb.length() > 0) {
            sb.setLength(sb.length() - 1);
        }
        return sb.toString();
    }

    @Override
    public void traceRum(CGNormalReportLog log) {
        // Null logs are ignored; the rest go to LogUtil.terminal.
        if (log != null) {
            LogUtil.terminal(log);
        }
    }

    @Override
    public boolean isUserLoginRequired() {
        return false;
    }

    /**
     * Receives the final outcome of an accepted open, or an immediate error when openWjxSurvey
     * refuses the call.
     */
    public interface OpenWjxSurveyDelegate extends Proguard {
        /**
         * 打开问卷结果callback
         *
         * @param error 打开问卷的结果error, null-表示成功
         */
        void onOpenWjxSurveyCallback(CGError error);
    }
}
