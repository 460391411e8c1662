/*
 * Runs the China-region account flow as a lazily created singleton. initialize applies remote
 * config; login, bind, bind-or-login, logout and password or mobile-link calls then go to
 * CGSessionCNContainer for server authentication, to CGDataControl for social SDK sign-in first,
 * or to the media-channel manager when isCnMedia is set. Results return through hooks such as
 * onLoginSuccess, onLoginError and onBindAccountSuccess, which either update windows held by
 * WindowManagerCN or call the static delegate, so setDelegate must come before openSession and
 * login. After a login or bind, updateSocialInfo refetches account info, stores bind lists,
 * ID-card and privacy data, and starts the anti-addiction check. Delegate bind callbacks raised
 * while the user center is open wait in a static job queue until runJobsInQueue drains it.
 */
package com.caltanix.sdk.account.cn;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.caltanix.sdk.CGCallback;
import com.caltanix.sdk.CGDataControl;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.account.AccountInfoHolder;
import com.caltanix.sdk.account.CGAccount;
import com.caltanix.sdk.account.CGAccountType;
import com.caltanix.sdk.account.CGAccountUrlManager;
import com.caltanix.sdk.account.CGChannelLogoutReason;
import com.caltanix.sdk.account.RequestHelper;
import com.caltanix.sdk.account.bean.CGAccountInfo;
import com.caltanix.sdk.account.cn.AntiAddiction.AntiAddictionVerification;
import com.caltanix.sdk.account.cn.Utils.CGAccountCNError;
import com.caltanix.sdk.account.cn.Utils.DialogId;
import com.caltanix.sdk.account.cn.bean.AntiAddictionVerificationBean;
import com.caltanix.sdk.account.cn.media.CGCnMediaAccountManager;
import com.caltanix.sdk.account.cn.view.BindMobileDialog;
import com.caltanix.sdk.account.cn.views.BaseWindow;
import com.caltanix.sdk.account.cn.views.WindowId;
import com.caltanix.sdk.account.cn.views.WindowManagerCN;
import com.caltanix.sdk.account.removal.CGAccountRemoveGeneralStatus;
import com.caltanix.sdk.account.removal.cn.CGAccountRemovalCNInterface;
import com.caltanix.sdk.account.removal.global.CGRemoveAccountManager;
import com.caltanix.sdk.account.webshop.CGWebShopManager;
import com.caltanix.sdk.api.CGMinorPrivacyService;
import com.caltanix.sdk.bi.CGBi;
import com.caltanix.sdk.bi.events.BiKpiLoginEvent;
import com.caltanix.sdk.domain.CGDomainConnectivityCheckCallback;
import com.caltanix.sdk.domain.CGDomainConnectivityChecker;
import com.caltanix.sdk.domain.CGDomainConnectivityInfo;
import com.caltanix.sdk.domain.CGUrlConfigHolder;
import com.caltanix.sdk.internal.JobQueue;
import com.caltanix.sdk.mediachannel.bean.CGMediaLoginResultBean;
import com.caltanix.sdk.service.ServiceManager;
import com.caltanix.sdk.shortlink.CGBuildShortLinkType;
import com.caltanix.sdk.typecollection.BiSingleEventName;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.ReflectionUtils;
import com.caltanix.sdk.utils.ResourceUtils;
import com.caltanix.sdk.utils.RuntimeConstantsUtils;
import com.caltanix.sdk.utils.StringUtils;
import com.caltanix.sdk.utils.view.UIUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Statics such as delegate, sessionCN, mCallback, isCnMedia, the age tips and the protocol URLs
 * sit beside per-instance config flags. The flags are only shared because callers reach the object
 * through getInstance, including every internal path that uses getInstance().
 */
public class CGAccountCN {
    /**
     * Both URLs are reset from CGUrlConfigHolder on every initialize. A user_privacy_policy block
     * with enable set to true can then replace either one, but only with a non-empty value.
     */
    public static String ACCOUNT_USER_PRIVACY_PROTOCOL_URL;
    public static String ACCOUNT_USER_SERVER_PROTOCOL_URL;
    public static boolean enableShowLogo = true; // 登录账号时显示logo图片
    public static boolean showSupport = false;
    /**
     * 300000 ms is five minutes.
     */
    public static long ANTIADDICTION_HEART_BEAT_DEFAULT = 300000; // 防沉迷心跳包发送的周期
    private static final String LOG_TAG = "CGAccountCN";

    /**
     * Static, so one listener serves the whole process. onLogout, onCloseUserCenter, the
     * reset-password fallbacks and the bind-or-login paths call it without a null check, so it
     * must be set before those flows start.
     */
    private static CGAccount.Delegate delegate;
    /**
     * Holds the session that bindOrLoginWithConfirm got when the social account belonged to a
     * different fpid. It stays here until the delegate answers, and confirmLogin(false) drops it.
     */
    private static CGSessionCN sessionCN;
    /**
     * Receives the parsed CGAccountInfo after each successful updateSocialInfo, on both the media
     * and the normal path. It is never called with an error.
     */
    private static CGAccount.AccountInfoCallback mCallback;
    private static CGAccountCN instance = null;
    private static final String IDCARD_PATTERN_TAG = "idcard_pattern_tag";
    private static Set<CGAccountType> availableAccountTypes;

    /**
     * Holds deferred delegate bind callbacks while the user center is on the window stack. Each
     * add is preceded by clear, so at most the latest success or error waits until runJobsInQueue.
     */
    private static final JobQueue jobQueue = new JobQueue();

    private static Dialog guestAlertDialog;

    // 防沉迷年龄段文字提示信息
    public static String tips_age16 = "<font color=#1a1a1a>\u7cfb\u7edf\u8bc6\u522b\u4f60\u7684\u771f\u5b9e\u4fe1\u606f\u672a\u6ee116\u5c81\uff0c\u6839\u636e\u56fd\u5bb6\u76f8\u5173\u89c4\u5b9a\uff0c</font><font color=#06ae56>\u4f60\u4ec5\u53ef\u5728\u5468\u4e94\u3001\u5468\u516d\u3001\u5468\u65e5\u548c\u6cd5\u5b9a\u8282\u5047\u65e5\u6bcf\u665a8\u70b9\u81f39\u70b9</font><font color=#1a1a1a>\u767b\u5f55\u6e38\u620f\uff0c\u4e14</font><font color=#06ae56>\u5355\u6b21\u5145\u503c\u4e0d\u5f97\u8d85\u8fc750\u5143\u4eba\u6c11\u5e01\uff0c\u6bcf\u6708\u7d2f\u8ba1\u5145\u503c\u91d1\u989d\u4e0d\u5f97\u8d85\u8fc7200\u5143\u4eba\u6c11\u5e01</font><font color=#1a1a1a>\uff0c\u4f60\u786e\u5b9a\u4ee5\u6b64\u4fe1\u606f\u8fdb\u884c\u5b9e\u540d\u9a8c\u8bc1\u5417\uff1f</font>";
    /**
     * The three age prompts are HTML fragments with font colour tags that the UI renders.
     * initialize replaces each one only with a non-empty configured value, so an empty or missing
     * config keeps these defaults.
     */
    public static String tips_age18 = "<font color=#1a1a1a>\u7cfb\u7edf\u8bc6\u522b\u4f60\u7684\u771f\u5b9e\u4fe1\u606f\u672a\u6ee118\u5c81\uff0c\u6839\u636e\u56fd\u5bb6\u76f8\u5173\u89c4\u5b9a\uff0c</font><font color=#06ae56>\u4f60\u4ec5\u53ef\u5728\u5468\u4e94\u3001\u5468\u516d\u3001\u5468\u65e5\u548c\u6cd5\u5b9a\u8282\u5047\u65e5\u6bcf\u665a8\u70b9\u81f39\u70b9</font><font color=#1a1a1a>\u767b\u5f55\u6e38\u620f\uff0c\u4e14</font><font color=#06ae56>\u5355\u6b21\u5145\u503c\u4e0d\u5f97\u8d85\u8fc7100\u5143\u4eba\u6c11\u5e01\uff0c\u6bcf\u6708\u7d2f\u8ba1\u5145\u503c\u91d1\u989d\u4e0d\u5f97\u8d85\u8fc7400\u5143\u4eba\u6c11\u5e01</font><font color=#1a1a1a>\uff0c\u4f60\u786e\u5b9a\u4ee5\u6b64\u4fe1\u606f\u8fdb\u884c\u5b9e\u540d\u9a8c\u8bc1\u5417\uff1f</font>";
    public static String tips_age8 = "<font color=#1a1a1a>\u7cfb\u7edf\u8bc6\u522b\u4f60\u7684\u771f\u5b9e\u4fe1\u606f\u672a\u6ee18\u5c81\uff0c\u6839\u636e\u56fd\u5bb6\u76f8\u5173\u89c4\u5b9a\uff0c</font><font color=#06ae56>\u4f60\u4ec5\u53ef\u5728\u5468\u4e94\u3001\u5468\u516d\u3001\u5468\u65e5\u548c\u6cd5\u5b9a\u8282\u5047\u65e5\u6bcf\u665a8\u70b9\u81f39\u70b9</font><font color=#1a1a1a>\u767b\u5f55\u6e38\u620f\uff0c\u4e14</font><font color=#06ae56>\u5728\u6e38\u620f\u4e2d\u4e0d\u53ef\u5145\u503c</font><font color=#1a1a1a>\uff0c\u4f60\u786e\u5b9a\u4ee5\u6b64\u4fe1\u606f\u8fdb\u884c\u5b9e\u540d\u9a8c\u8bc1\u5417\uff1f</font>";

    // 账号删除相关文案
    public static String AGREEMENT_OF_ACCOUNT_DELETION = "";
    /**
     * All three stay empty strings until the config has an account_deletion_text object. optString
     * then gives an empty string for any key missing inside that object.
     */
    public static String CONDITION_OF_ACCOUNT_DELETION = "";
    public static String ENTIRE_AGREEMENT_OF_ACCOUNT_DELETION = "";

    /**
     * This instance method writes a static field, so the last callback set wins for every caller.
     */
    public void setAccountInfoCallback(CGAccount.AccountInfoCallback mCallback) {
        CGAccountCN.mCallback = mCallback;
    }

    /**
     * A non-null netReceiver means onStart has already created the receiver. onDestroy sets both
     * fields back to null so a later onStart registers again.
     */
    private IntentFilter netFilter;
    private NetBroadcastReceiver netReceiver;
    /**
     * The default accepts 15 digits, or 17 digits followed by a digit, X or x. So 17 digits plus
     * "X" matches and 16 digits does not. initialize swaps in any configured pattern without
     * checking it.
     */
    private String idcardPattern = "^(?:\\d{15}|\\d{17}[\\dXx])$";
    private String mIdcardHint;

    /**
     * In getAccountInfo exactly one argument is non-null: success passes the response with a null
     * error, and failure or a missing login passes null with the error.
     */
    public interface CommonCallBack {
        void commonCallBack(JSONObject result, CGError error);
    }

    public interface CallbackHandler {
        void callbackHandler(CGError error);
    }

    public interface OnGetAccountTypesListener {
        void onSuccess(Set<CGAccountType> types);
        void onError(CGError error);
    }

    /**
     * Passed to the authenticate overload used by tryBindElseLogin and bindOrLoginWithConfirm.
     * These callers decide themselves whether the result was a bind to the current fpid or a
     * switch to another account.
     */
    protected interface tryBind {
        void tryBindError(CGError error);

        void tryBindSuccess(CGSessionCN session);
    }

    public static boolean enableShowClose = false; // 登录界面是否显示关闭按钮
    private String fanpageUrl;
    private boolean enableWelcomeMessage = true; // 登录提示语
    /**
     * The default of 72 hours is 259,200,000 ms. onOpenSession compares it with the time since the
     * session's first login.
     */
    private boolean enableForceBinding = false; // 是否允许强制账号绑定
    /**
     * Set by onOpenSession just before it calls bind(). onBindAccountSuccess and
     * onBindAccountError read it to finish the pending login instead of reporting a bind result,
     * and both reset it to false.
     */
    private boolean forceBindingFlag;
    private long forceBindingAfterMillis = 72L * 60L * 60L * 1000L; // 首次登录多久后进入强制绑定

    /**
     * The default of 24 hours is 86,400,000 ms. Only a positive guest_free_time from config
     * replaces it.
     */
    private long guestFreeTime = 24 * 60 * 60 * 1000L; // 游客免费体验时长
    private boolean enableBindAccountInUserCenter = true; // 是否允许账号界面绑定账号
    private boolean enableSwitchAccountInUserCenter = true; // 是否允许账号界面切换账号
    private boolean enableLogoutInUserCenter = true; // 是否允许账号界面登出
    private boolean enableSwitchToBoundAccount = true; // 是否允许登录的时候可以切换已绑定账号
    private boolean enableChangePassword = true; // 是否允许账号界面修改密码
    private boolean enableFanpage = false; // 是否开Fanpage
    private boolean enableCheckSession = true; // 是否开check session
    private boolean enableShowIdCard = true; // 是否显示身份认证信息
    private boolean enableShowGuestLimit = true; // 是否显示游客限制信息
    private boolean missCloseBtInIdCard = false; // 实名认证界面是否隐藏关闭按钮
    private boolean hideUidLayout = true; // 是否隐藏UserCenter的Uid信息。
    /**
     * Stays null until config enables session checks and supplies a list, so
     * getCheckSessionUserList can return null.
     */
    private ArrayList<String> checkSessionUserList;
    /**
     * Used only as the starting capacity, so it does not cap the list: an ArrayList grows past 20
     * entries.
     */
    private static int MAX_CHECK_SESSION_USER_LIST_COUNT = 20;
    /**
     * Both lists are cleared and rebuilt in parseAccountInfo from platform_ids. platofrmIds keeps
     * whole non-mobile ids, and bindTypeList keeps only the part before the first colon.
     */
    private List<String> platofrmIds = new ArrayList<String>();
    private List<String> bindTypeList = new ArrayList<String>();
    /**
     * The last raw get_account_info response, replaced by both bindSocialInfo and getAccountInfo.
     */
    public JSONObject BindINfo=new JSONObject();
    /**
     * Set only when bindSocialInfo fails. NetBroadcastReceiver checks it on the next connectivity
     * broadcast that does not show both mobile and Wi-Fi down, retries updateSocialInfo and clears
     * it.
     */
    private boolean isRequestFailed;
    private String mobilePartten = "";
    /**
     * Replaced on every initialize, with an empty object when mobile_webshop is absent, so the web
     * shop getters return empty strings instead of failing.
     */
    private JSONObject mobileWebshopParams = new JSONObject();
    private boolean mEnableUserOnlineMonitor = false;
    public boolean enableAccountDeletion = false;
    /**
     * Static fpid captured before a bind-or-login. Comparing it with the resulting session's fpid
     * decides between "bound to the same account" and "switched to another account".
     */
    private static String oldfpid = "";

    /**
     * Double-checked creation under the class lock, so concurrent first calls build only one
     * instance.
     */
    public static CGAccountCN getInstance() {
        if (instance == null) {
            synchronized(CGAccountCN.class) {
                if (instance == null) {
                    instance = new CGAccountCN();
                }
            }
        }
        return instance;
    }

    /**
     * Applies the account part of the remote config. Keys that are absent mostly leave the current
     * values. The exceptions: caltanix_id_alias, is_idcard_verify_use_pay_service and
     * email_register_verify_type are wiped from storage, and showSupport, hideUidLayout and
     * enableAccountDeletion are reset to false. getBoolean, getLong, getJSONArray and similar
     * calls throw on values of the wrong type. The exception leaves the method, and settings read
     * before that point stay applied.
     */
    public void initialize(JSONObject payloadJson) throws Exception {

        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).logs("DDLoginLib start").build());

        // Set first, because later steps and the final media-manager initialization depend on it.
        isCnMedia = ContextConstantUtils.IS_MEDIA_CN;
        CGMobileLoginCN.setAppInfo(ContextConstantUtils.getGameId(), ContextConstantUtils.getGameKey());
        // Debug mode is on exactly when the runtime environment string equals "sandbox".
        CGMobileLoginCN.setDebug(RuntimeConstantsUtils.getEnvironment().equals("sandbox"));
        // 手机号自定义正则
        if (payloadJson.has(MOBILE_PARTTEN_TAG)) {
            // The pattern is kept in two places: here for getMobilePartten, and inside
            // CGMobileLoginCN for its own number checks.
            mobilePartten = payloadJson.get(MOBILE_PARTTEN_TAG).toString();
            CGMobileLoginCN.setMobileNumberParten(payloadJson.getString(MOBILE_PARTTEN_TAG));
        }

        // 身份证号自定义正则
        if (payloadJson.has(IDCARD_PATTERN_TAG)) {
            // Replaces the default ID-card regex. Nothing compiles it here, so a malformed pattern
            // only shows where it is later used.
            idcardPattern = payloadJson.get(IDCARD_PATTERN_TAG).toString();
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).logLevel(CGLog.LogLevel.d).logs("idcardPattern :" + idcardPattern).build());
        }

        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).logs("DDLoginLib end").build());

        // The anti-addiction component reads its own keys from the whole payload.
        AntiAddictionVerification.getInstance().setConfig(payloadJson);

        if (payloadJson.has("show_logo")) {
            enableShowLogo = payloadJson.getBoolean("show_logo");
        }

        if (payloadJson.has("show_close")) {
            enableShowClose = payloadJson.getBoolean("show_close");
        }

        if (payloadJson.has("enable_user_online_monitor")) {
            mEnableUserOnlineMonitor = payloadJson.getBoolean("enable_user_online_monitor");
        }

        showSupport = payloadJson.optBoolean("idcard_verify_show_support", false);

        // A missing key yields an empty object rather than keeping the old one, so web shop URLs
        // from an earlier config are dropped.
        mobileWebshopParams = payloadJson.has("mobile_webshop") ? payloadJson.getJSONObject("mobile_webshop") : new JSONObject();
        CGWebShopManager.getInstance().setPayloadConfig(payloadJson, CGBuildShortLinkType.CGBuildShortLinkTypeWebShopCN);

        // The balancer domain is applied only when its key exists. The method list is applied only
        // when it is a non-empty array, so an empty array leaves the previous list in place.
        if (payloadJson.has("mobile_passport_service_balancer")) {
            JSONObject json = payloadJson.getJSONObject("mobile_passport_service_balancer");
            if (json.has("domain")) {
                String domain = json.optString("domain", "");
                CGAccountUrlManager.setMobilePassportServiceBalancerDomain(domain);
            }
            if (json.has("methods_list")) {
                JSONArray methods = json.optJSONArray("methods_list");
                if (methods != null && methods.length() > 0) {
                    List<String> methodList = new ArrayList<>();
                    for (int i = 0; i < methods.length(); i++) {
                        methodList.add(methods.getString(i));
                    }
                    CGAccountUrlManager.setMobilePassportServiceBalancerMethodList(methodList);
                }
            }
        }

        // 保存centurygame_id_alias
        if (payloadJson.has("caltanix_id_alias")) {
            // A present alias is saved, and an absent one is wiped (see the method comment), so
            // storage always reflects the latest config.
            String alias = payloadJson.getString("caltanix_id_alias");
            LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), "caltanix_id_alias", alias);
        } else {
            LocalStorageUtils.wipe(ContextConstantUtils.getActiveContext(), "caltanix_id_alias");
        }

        // 保存实名认证内容
        if (payloadJson.has("idcard_verify_hint_content")) {
            // Unlike most keys, an absent hint keeps any earlier value of mIdcardHint.
            mIdcardHint = payloadJson.getString("idcard_verify_hint_content");
        }

        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).logs("idcard_verify_hint_content: " + mIdcardHint).build());

        // 保存实名认证是否使用pay服务
        if (payloadJson.has("is_idcard_verify_use_pay_service")) {
            LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), "is_idcard_verify_use_pay_service", payloadJson.getBoolean("is_idcard_verify_use_pay_service"));
        } else {
            LocalStorageUtils.wipe(ContextConstantUtils.getActiveContext(), "is_idcard_verify_use_pay_service");
        }

        // 保存email注册的验证类型
        if (payloadJson.has("email_register_verify_type")) {
            LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), "email_register_verify_type", payloadJson.getInt("email_register_verify_type"));
        } else {
            LocalStorageUtils.wipe(ContextConstantUtils.getActiveContext(), "email_register_verify_type");
        }

        if (payloadJson.has("account_deletion_text")) {
            JSONObject tmpJson = payloadJson.optJSONObject("account_deletion_text");
            if (tmpJson!=null){
                AGREEMENT_OF_ACCOUNT_DELETION = tmpJson.optString("agreement_of_account_deletion");
                CONDITION_OF_ACCOUNT_DELETION = tmpJson.optString("condition_of_account_deletion");
                ENTIRE_AGREEMENT_OF_ACCOUNT_DELETION = tmpJson.optString("entire_agreement_of_account_deletion");
            }
        }

        enableAccountDeletion =  payloadJson.optBoolean("enable_account_deletion");

        // Endpoint precedence: a non-empty passport_client_api_endpoint is applied at once.
        // Otherwise the first mobile_domain_list entry is used. For example, endpoint "A" with
        // domains [B, C] applies A now, and the connectivity check can later replace it with B or
        // C.
        String fastUrl = null;
        if(payloadJson.has("passport_client_api_endpoint")){
            fastUrl = payloadJson.getString("passport_client_api_endpoint");
            if (!TextUtils.isEmpty(fastUrl)){
                RuntimeConstantsUtils.setChinaPassportEndpoint(fastUrl);
            }
        }

        if (payloadJson.has("mobile_domain_list")) {
            // getJSONArray throws if the value is not an array, and getString throws on non-string
            // entries in strict JSON libraries. Either leaves initialize with the earlier settings
            // applied.
            JSONArray domainList = payloadJson.getJSONArray("mobile_domain_list");
            List<String> domains = new ArrayList<>();
            for (int i = 0; i < domainList.length(); ++i) {
                domains.add(domainList.getString(i));
            }
            if (domains.size() > 0) {
                if (TextUtils.isEmpty(fastUrl)) {
                    RuntimeConstantsUtils.setChinaPassportEndpoint(domains.get(0));
                }
                // The checker reports a reachable domain asynchronously. On success it overwrites
                // the endpoint even when passport_client_api_endpoint was configured.
                CGDomainConnectivityInfo domainConnectivityInfo = new CGDomainConnectivityInfo(domains, CGNormalReportLog.ACCOUNT_MODULE,new CGDomainConnectivityCheckCallback() {
                    @Override
                    public void domainConnectivityCheckCallback(CGError error, String domain, String from) {
                        // On a failed check the error is only logged, and whatever endpoint was
                        // set above stays in use.
                        if (error!=null){
                            LogUtil.terminal(LogUtil.LogType.e,null,LOG_TAG,"Account CN DomainConnectivityCheck error:"+error.toJsonString());
                        }else {
                            if (!TextUtils.isEmpty(domain)) {
                                RuntimeConstantsUtils.setChinaPassportEndpoint(domain);
                            }
                        }
                    }
                });
                CGDomainConnectivityChecker.getInstance().registerDomainConnectivityInfo(domainConnectivityInfo);
            }
        }

        if (payloadJson.has("enable_welcome_msg")) {
            enableWelcomeMessage = payloadJson.getBoolean("enable_welcome_msg");
        }

        if (payloadJson.has("enable_force_binding_window")) {
            enableForceBinding = payloadJson.getBoolean("enable_force_binding_window");
            // force_binding_after_seconds is read only when enable_force_binding_window is
            // present. Config seconds are multiplied by 1000, so 3600 becomes 3,600,000 ms.
            if (payloadJson.has("force_binding_after_seconds")) {
                forceBindingAfterMillis = payloadJson.getLong("force_binding_after_seconds") * 1000L;
            }
        }

        if (payloadJson.has("enable_show_idcard")) {
            enableShowIdCard = payloadJson.getBoolean("enable_show_idcard");
        }

        if (payloadJson.has("miss_close_in_idcard_window")) {
            missCloseBtInIdCard = payloadJson.getBoolean("miss_close_in_idcard_window");
        }

        if (payloadJson.has("enable_show_guest_limit")) {
            enableShowGuestLimit = payloadJson.getBoolean("enable_show_guest_limit");
        }

        if (payloadJson.has("guest_free_time")) {
            // Zero or negative values are ignored, so the 24-hour default or a previous positive
            // value stays.
            long freeTime = payloadJson.getLong("guest_free_time");
            if (freeTime > 0) {
                guestFreeTime = freeTime;
            }
        }

        if (payloadJson.has("enable_bind_account")) {
            enableBindAccountInUserCenter = payloadJson.getBoolean("enable_bind_account");
        }

        if (payloadJson.has("enable_switch_account")) {
            enableSwitchAccountInUserCenter = payloadJson.getBoolean("enable_switch_account");
        }

        if (payloadJson.has("enable_change_password")) {
            enableChangePassword = payloadJson.getBoolean("enable_change_password");
        }

        if (payloadJson.has("enable_logout")) {
            enableLogoutInUserCenter = payloadJson.getBoolean("enable_logout");
        }

        if (payloadJson.has("enable_switch_to_bound_account")) {
            enableSwitchToBoundAccount = payloadJson.getBoolean("enable_switch_to_bound_account");
        }

        hideUidLayout = payloadJson.optBoolean("usercenter_hide_fpid", false);

        // Both keys must be present. A lone enable_fanpage or a lone fanpage_url changes nothing.
        if (payloadJson.has("enable_fanpage") && payloadJson.has("fanpage_url")) {
            enableFanpage = payloadJson.getBoolean("enable_fanpage");
            fanpageUrl = payloadJson.getString("fanpage_url");
        }

        if (payloadJson.has("enable_check_session")) {
            enableCheckSession = payloadJson.getBoolean("enable_check_session");
            // Only when the config enables session checks is the user list read. Its entries are
            // appended to any list kept from an earlier initialize, not swapped for it.
            if (enableCheckSession) {
                if (payloadJson.has("check_session_user_list")) {
                    JSONArray list = payloadJson.getJSONArray("check_session_user_list");
                    if (checkSessionUserList == null) {
                        checkSessionUserList = new ArrayList<String>(MAX_CHECK_SESSION_USER_LIST_COUNT);
                    }
                    for (int i = 0, count = list.length(); i < count; ++i) {
                        checkSessionUserList.add(list.getString(i));
                    }
                }
            }
        }

        // 防沉迷年龄段文字提示信息
        String tipsAge8 = payloadJson.optString("tips_age8_html");
        // Each age tip is resolved the same way: the _html key first, then the plain key, then the
        // built-in default when both are empty.
        String tipsAge16 = payloadJson.optString("tips_age16_html");
        String tipsAge18 = payloadJson.optString("tips_age18_html");
        if(TextUtils.isEmpty(tipsAge8)){
            tipsAge8 = payloadJson.optString("tips_age8");
        }
        if(TextUtils.isEmpty(tipsAge16)){
            tipsAge16 = payloadJson.optString("tips_age16");
        }
        if(TextUtils.isEmpty(tipsAge18)){
            tipsAge18 = payloadJson.optString("tips_age18");
        }
        if(!TextUtils.isEmpty(tipsAge8)){
            tips_age8 = tipsAge8;
        }
        if(!TextUtils.isEmpty(tipsAge16)){
            tips_age16 = tipsAge16;
        }
        if(!TextUtils.isEmpty(tipsAge18)){
            tips_age18 = tipsAge18;
        }

        // 用户协议和隐私协议相关地址
        ACCOUNT_USER_SERVER_PROTOCOL_URL = CGUrlConfigHolder.getTermsOfServiceUrl();
        // Both URLs go back to the CGUrlConfigHolder values before any override, so removing
        // user_privacy_policy from config restores them.
        ACCOUNT_USER_PRIVACY_PROTOCOL_URL = CGUrlConfigHolder.getPrivacyPolicyUrl();
        if (payloadJson.has("user_privacy_policy")) {
            JSONObject userProtocols = payloadJson.optJSONObject("user_privacy_policy");
            if (userProtocols != null) {
                // The block is ignored unless its enable flag is true. Empty privacy_policy or
                // terms_of_use values keep the holder URLs.
                if (userProtocols.optBoolean("enable")) {
                    String private_url = userProtocols.optString("privacy_policy");
                    String user_url = userProtocols.optString("terms_of_use");
                    if (!TextUtils.isEmpty(private_url)) ACCOUNT_USER_PRIVACY_PROTOCOL_URL = private_url;
                    if (!TextUtils.isEmpty(user_url)) ACCOUNT_USER_SERVER_PROTOCOL_URL = user_url;
                }
            }
        }



        // Runs last, after every config value above has been applied.
        if (isCnMedia) {
            CGCnMediaAccountManager.initialize();
        }
    }

    /**
     * 显示会话界面
     */
    public void showConversation(CGCallback callback) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).logs("showConversation ").build());
        // Goes through reflection, so this class needs no compile-time reference to the helper
        // class. The callback is passed through as the single argument.
        ReflectionUtils.invokeInstanceMethod("com.caltanix.sdk.support.smarthelp.CGSmarthelpHelper", "showConversation", new Class[]{CGCallback.class }, new Object[] { callback });
    }


    /**
     * 设置CGAccount实例的Delegate，用于监听各项事件
     */
    public void setDelegate(CGAccount.Delegate delegate) {
        CGAccountCN.delegate = delegate;
    }

    /**
     * 获取CGAccount实例的Delegate
     */
    public CGAccount.Delegate getDelegate() {
        return delegate;
    }

    /**
     * 开始Session
     */
    public void openSession() {
        // Without a delegate nothing is opened and only a log line is written. login calls this,
        // so a missing delegate also stops login before any session exists.
        if (delegate == null) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).logs("Delegate not set, please call setDelegate() first.").build());
            return;
        }

        CGSessionCNContainer.getInstance().open();
    }

    /**
     * 设置当前用户guid
     *
     * @param guid 用户guid
     */
    public static void setGuid(String guid) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).logs("setGuid:" + guid).build());
        // Overwrites the stored guid. createNewExpressAccount writes the same key before starting
        // a guest login.
        LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), "guid", guid);
    }

    private String hideMobile(String mobile) {
        if (TextUtils.isEmpty(mobile)) {
            return "";
        }

        // Keeps the first three and last four digits of an eleven-digit run: "12345678901" becomes
        // "123****8901". Text without such a run comes back unchanged.
        Pattern p = Pattern.compile("(\\d{3})\\d{4}(\\d{4})");
        Matcher m = p.matcher(mobile);
        return m.replaceAll("$1****$2");
    }

    /**
     * 用于登录完成后，更新第三方绑定列表
     */
    public void updateSocialInfo() {
        updateSocialInfo(false);
    }

    /**
     * Always fetches fresh account info. isSwitch decides whether CGDataControl hears about the
     * update, and the outcome drives anti-addiction, account-removal status, mCallback and the
     * bind list shown in open windows.
     */
    public void updateSocialInfo(final boolean isSwitch) {
        this.getAccountInfo(new CommonCallBack() {
            @Override
            public void commonCallBack(JSONObject result, CGError error) {
                if (error != null){

                    // On the media channel, errors are only logged. No anti-addiction failure is
                    // reported.
                    if (isCnMedia){
                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e).logs("Start CnMedia updateSocialInfo error:" + error.toJsonString()).build());
                        return;
                    }

                        // The failure is passed to anti-addiction as a bean carrying the current
                        // fpid, account type and error, with a false result flag.
                        AntiAddictionVerificationBean antiAddictionVerificationBean = new AntiAddictionVerificationBean();
                        antiAddictionVerificationBean.setFpid(getInstance().getSession().getFpid());
                        antiAddictionVerificationBean.setCGAccountType(getInstance().getSession().getAccountType());
                        antiAddictionVerificationBean.setCGError(error);
                        AntiAddictionVerification.getInstance().callback(false, antiAddictionVerificationBean);
                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e).logs("Start updateSocialInfo error:" + error.toJsonString()).build());
                }else{
                    // The media path skips anti-addiction and the CGDataControl notice. It still
                    // sets account-removal status and calls mCallback, then returns.
                    if (isCnMedia){
                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).logs("Start CnMedia updateSocialInfo success").build());
                        if (CGRemoveAccountManager.getInstance().getDelegate() != null) {
                            setAccountDeletionCNInterface();
                            CGRemoveAccountManager.getInstance().setAccountRemovalStatus(result);
                            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).logs("updateSocialInfo login success getAccountDeleteStatus").build());
                        }
                        CGAccountInfo accountInfo = buildAccountInfo(result);
                        if (mCallback != null) {
                            mCallback.onAccountInfoCallback(accountInfo, null);
                        }
                        return;
                    }

                    // 保存防沉迷验证需要的数据
                    int idCardAgeGov = saveIdCardVerify(result);
                    // 进行防沉迷验证
                    AntiAddictionVerification.getInstance().antiAddictionVerification(idCardAgeGov, getSession().isIdCardVerify());

                        // By this point getAccountInfo has stored id_card_age_gov and ID-card
                        // status, so the anti-addiction check above used the fresh values.
                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).logs("Start updateSocialInfo").build());
                    // 通知CGDataControl登录后的账号信息更新
                    if (isSwitch){
                        // Only account switches and new logins pass isSwitch true, so
                        // CGDataControl is not notified after a plain bind.
                        CGDataControl.onAccountInfoUpdatedAfterLogin(result);
                    }

                    // Removal status is pushed only when a removal delegate exists. The CN removal
                    // presenter is installed first so that the manager has it when it handles the
                    // status.
                    if (CGRemoveAccountManager.getInstance().getDelegate() != null) {
                        setAccountDeletionCNInterface();
                        CGRemoveAccountManager.getInstance().setAccountRemovalStatus(result);
                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).logs("updateSocialInfo login success getAccountDeleteStatus").build());
                    }

                    // Parsed again from the same response that getAccountInfo already stored in
                    // AccountInfoHolder.
                    CGAccountInfo accountInfo = buildAccountInfo(result);
                    if (mCallback != null) {
                        mCallback.onAccountInfoCallback(accountInfo, null);
                    }

                    // A new binding changes the list that the user center and the bind-phone
                    // dialog show, so they are refreshed only when one of them is present.
                    if (WindowManagerCN.getInstance().isUserCenterInStack() || WindowManagerCN.getInstance().bindPhoneIsShowing()){
                        // 绑定三方成功，需要刷新本地绑定列表
                        WindowManagerCN.getInstance().onBindAccountSuccess();
                    }
                }
            }
        });
    }


    public CGAccountInfo buildAccountInfo(JSONObject accountInfo){
        return CGAccountInfo.parseAccountInfo(accountInfo);
    }

    /**
     * 获取后台绑定信息并保存，按需回调接口
     * @param isCallback 是否回调接口
     */
    public void bindSocialInfo(final boolean isCallback) {
        // When no user is logged in nothing happens and no callback fires, even if isCallback is
        // true.
        if (getInstance().isUserLoggedIn()) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("game_id", ContextConstantUtils.getGameId());
            params.put("fpid", CGAccountCN.getInstance().getSession().getFpid());
            params.put("method", "get_account_info");
            params.put("session_key", ContextConstantUtils.getSessionKey());
            RequestHelper.request(params, false, new RequestHelper.OnRequestListener() {
                @Override
                public void onSuccess(JSONObject json) {
                    // Stores the same pieces that getAccountInfo stores, except minor-privacy data
                    // and AccountInfoHolder, then reports the social_detail array to the delegate.
                    BindINfo=json;
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).logs("bindSocialInfo:" + json.toString()).build());
                    parseAccountInfo(json);
                    JSONArray socialDetailJArr = saveSocialDetail(json);

                    saveIdCardVerify(json);

                    if (delegate != null && isCallback == true) {
                        delegate.onBindSocialInfo(true, socialDetailJArr);
                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).logs("delegate!=null").build());
                    }
                }
                @Override
                public void onError(CGError error) {
                    // Marks the failure so the network receiver retries with updateSocialInfo once
                    // connectivity returns.
                    isRequestFailed = true;
                    LogUtil.terminal(LogUtil.LogType.d,null,LOG_TAG,"bindSocialInfo onerror:"+error.toJsonString());
                    if (delegate != null && isCallback == true) {
                        delegate.onBindSocialInfo(false, null);
                    }
                }
            });
        }
    }


    /**
     * Stores the PI value and ID-card status, then rebuilds the bound-platform lists. The mobile
     * entry goes into the session, and the lists go into CGDataControl.
     */
    private void parseAccountInfo(JSONObject json) {
        // 保存实名认证PI
        String pi = json.optString("pi", "");
        LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), "idcard_verify_PI", pi);
        // 身份证是否验证
        int idcardStatus = json.optInt("verify_idcard_status", 0);
        // Any non-zero verify_idcard_status counts as verified in the session. A missing key gives
        // 0, which counts as not verified.
        LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), "verify_idcard_status", idcardStatus);
        getSession().setIdCardVerify(idcardStatus != 0);

        // 身份证号
        String idcard = json.optString("id_card", "");
        getSession().setIdCard(idcard);

        // The lists and the session mobile are reset first, so a binding the server no longer
        // returns disappears locally.
        platofrmIds.clear();
        bindTypeList.clear();
        getSession().setMobile(null);

        // 检查三方绑定状态
        JSONArray platformIds = json.optJSONArray("platform_ids");
        // A missing platform_ids array counts as zero entries, which leaves every list empty.
        int platfomIdCount = (platformIds != null) ? platformIds.length() : 0;
        for (int i = 0; i < platfomIdCount; ++i) {
            String platformId = platformIds.optString(i);
            if (TextUtils.isEmpty(platformId)) {
                continue;
            }

            // Matching is by substring, so any id containing "mobile" is treated as the phone
            // binding. For example, "mobile:12345678901" becomes "123****8901" before it is stored
            // in the session.
            if (platformId.contains(CGAccountType.Mobile.name().toLowerCase())) {
                platformId = platformId.replace("mobile:", "");
                // Ids the server already masked with "****" are stored as they are, so they are
                // not masked twice.
                if (!platformId.contains("****")) {
                    platformId = hideMobile(platformId);
                }
                getSession().setMobile(platformId);
            } else {
                this.platofrmIds.add(platformId);
                String[] accountTypeArr =  platformId.split(":");
                // The bind type is the text before the first colon, for example "xx" from
                // "xx:123". An id with no colon is used whole.
                String accountType = accountTypeArr[0];
                bindTypeList.add(accountType);
            }
        }
        // The session is saved once after every field changed above, so mobile and ID-card state
        // persist together.
        getSession().save();
        CGDataControl.setChinaBindDetailList(platofrmIds);
        CGDataControl.setSocialBindList(bindTypeList);
    }

    /**
     * Turns social_detail into a map from each element's name to its inner object, stores the map
     * in ContextConstantUtils and returns the raw array, or null when absent.
     */
    private JSONArray saveSocialDetail(JSONObject json) {
        JSONArray socialDetailJArr = json.optJSONArray("social_detail");
        if (socialDetailJArr != null) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).logLevel(CGLog.LogLevel.d).logs(String.format("%s:%s", "social_detail", socialDetailJArr.toString())).build());

            int detailCount = socialDetailJArr.length();
            HashMap<String, JSONObject> socialDetailMap = new HashMap<String, JSONObject>(detailCount);
            for (int i = 0; i < detailCount; ++i) {
                JSONObject detailJson = socialDetailJArr.optJSONObject(i);
                if (detailJson == null) {
                    continue;
                }
                // Each element is expected to hold a single key. {"a":{...}} maps "a" to the inner
                // object, and only the first key is read.
                String name = detailJson.keys().next();
                JSONObject value = detailJson.optJSONObject(name);
                socialDetailMap.put(name, value);
            }

            ContextConstantUtils.setNormalKV("social_detail", socialDetailMap);
        }
        return socialDetailJArr;
    }

    private int saveIdCardVerify(JSONObject json) {
        // idcard_age_gov将用于防沉迷验证
        int idcardAgeGov = json.optInt("id_card_age_gov", -1);
        // -1 is stored when the server omits id_card_age_gov, and the same value is returned for
        // the anti-addiction check.
        LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), "id_card_age_gov", idcardAgeGov);
        return idcardAgeGov;
    }

    /**
     * Fails at once, on the calling thread, when no user is logged in. Otherwise it requests
     * get_account_info with the session fpid and session key.
     */
    public void getAccountInfo(final CommonCallBack commonCallBack) {
        if (!getInstance().isUserLoggedIn()) {
            LogUtil.terminal(LogUtil.LogType.e,null,LOG_TAG,"getAccountInfo onerror:"+CGError.UserNotLoggedIn.toJsonString());
            commonCallBack.commonCallBack(null, CGError.UserNotLoggedIn);
            return;
        }

        Map<String, String> params = new HashMap<String, String>();
        params.put("game_id", ContextConstantUtils.getGameId());
        params.put("fpid", CGAccountCN.getInstance().getSession().getFpid());
        params.put("method", "get_account_info");
        params.put("session_key", ContextConstantUtils.getSessionKey());
        RequestHelper.request(params, false, new RequestHelper.OnRequestListener() {
            @Override
            public void onSuccess(JSONObject json) {
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).logs("getAccountInfo:" + json.toString()).build());
                BindINfo=json;
                // Storage happens before the callback, so callers such as updateSocialInfo can
                // read session and stored values that already match the response.
                parseAccountInfo(json);
                saveSocialDetail(json);
                saveIdCardVerify(json);
                saveMinorPrivacyInfo(json);
                AccountInfoHolder.set(buildAccountInfo(json));
                commonCallBack.commonCallBack(json, null);
            }

            @Override
            public void onError(CGError error) {
                LogUtil.terminal(LogUtil.LogType.e,null,LOG_TAG,"getAccountInfo onerror:"+error.toJsonString());
                commonCallBack.commonCallBack(null, error);
            }
        });
    }

    /**
     * Missing compliance data leaves earlier privacy info unchanged. Missing fields inside it
     * default to adult_status -1, age_phase 0 and consent_status 1.
     */
    private void saveMinorPrivacyInfo(JSONObject result) {
        JSONObject privacyJson = result.optJSONObject("compliance");
        if (privacyJson == null) {
            return;
        }
        // The privacy service is optional. Without it registered, the data is dropped.
        CGMinorPrivacyService privacyService = ServiceManager.get(CGMinorPrivacyService.class);
        if (privacyService != null) {
            privacyService.setMinorPrivacyInfo(
                    privacyJson.optInt("adult_status", -1),
                    privacyJson.optInt("age_phase", 0),
                    privacyJson.optInt("consent_status", 1)
            );
        }
    }

    private CGAccountRemovalCNInterface presenter;
    /**
     * The presenter is created on first use and reused, and the same instance is handed to the
     * removal manager on every call.
     */
    private void setAccountDeletionCNInterface() {
        if (presenter == null) {
            presenter = new CGAccountRemovalCNPresenter();
        }
        CGRemoveAccountManager.getInstance().setAccountDeletionCNInterface(presenter);
    }

    private void startNewTimerTask(Runnable dialogLoading, long time){
        if (isTimerRuning){
            return;
        }
        isTimerRuning=true;
    }
    private boolean isTimerRuning = false;

    public void login() {
        login(null, null);
    }

    public void loginEmail(){
        WindowManagerCN.getInstance().showEmailAccount();
    }

    public void login(CGAccountType accountType) {
        login(accountType, null);
    }

    /**
     * Runs the channel's account switch, adds game id, Android id, channel id and session key to
     * the channel result, then authenticates it as a media login.
     */
    public void switchAccountMedia(){
        LogUtil.terminal(LogUtil.LogType.d,null,LOG_TAG,"call switchAccountMedia!");
        CGCnMediaAccountManager.switchAccount(new CGCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                LogUtil.terminal(LogUtil.LogType.d,null,LOG_TAG,"switchAccountMedia onSuccess:"+result.toString());
                try {
                    if (!result.has("method")) {
                        result.put("method", CGAccountType.CNMedia.getApi());
                    }
                    result.put("game_id", ContextConstantUtils.getGameId());
                    result.put("androidId", DeviceUtils.getAndroidId(ContextConstantUtils.getActiveContext()));
                    // The stored media_channel_id must be an Integer. Otherwise the exception is
                    // caught here and authenticateMedia still runs with the keys added before it.
                    result.put("channelId", ((Integer) ContextConstantUtils.getNormalKV("media_channel_id")).intValue());
                    result.put("session_key", ContextConstantUtils.getSessionKey());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                CGSessionCNContainer.getInstance().authenticateMedia( result);
            }

            @Override
            public void onError(CGError error) {
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).subModule(CGNormalReportLog.CN_MODULE).logType(CGLog.LogType.rum).errorCode(error.getErrCode()).logLevel(CGLog.LogLevel.e).methodName("switchAccountMedia").logs("switchAccountMedia:"+error.toJsonString()).build());
                onLoginError(error);

            }
        });
    }

    public void loginMedia(){
        LogUtil.terminal(LogUtil.LogType.d,null,LOG_TAG,"call loginMedia!");
        CGCnMediaAccountManager.login(new CGCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                LogUtil.terminal(LogUtil.LogType.d,null,LOG_TAG,"loginMedia onSuccess:"+result.toString());
                // A result flagged is_fake completes login with the current session and skips
                // server authentication.
                if (result.optBoolean("is_fake", false)) {
                    onLoginSuccess(getSession());
                    return;
                }
                try {
                    if (!result.has("method")) {
                        result.put("method", CGAccountType.CNMedia.getApi());
                    }
                    result.put("game_id", ContextConstantUtils.getGameId());
                    result.put("androidId", DeviceUtils.getAndroidId(ContextConstantUtils.getActiveContext()));
                    result.put("channelId", ((Integer) ContextConstantUtils.getNormalKV("media_channel_id")).intValue());
                    result.put("session_key", ContextConstantUtils.getSessionKey());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                CGSessionCNContainer.getInstance().authenticateMedia( result);
            }

            @Override
            public void onError(CGError error) {
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).subModule(CGNormalReportLog.CN_MODULE).logType(CGLog.LogType.rum).errorCode(error.getErrCode()).logLevel(CGLog.LogLevel.e).methodName("tryBindElseLogin").logs("loginMedia:"+error.toJsonString()).build());
                onLoginError(error);
            }
        });
    }

    public void loginGuestWithCustomGUID(String guid){
        // An empty guid fails at once with WrongLoginParams. A valid one is saved, used by the
        // guest login and wiped again in onLogout.
        if (TextUtils.isEmpty(guid)){
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).logType(CGLog.LogType.rum).subModule(CGNormalReportLog.CN_MODULE).logLevel(CGLog.LogLevel.e).methodName("loginGuestWithCustomGUID_error").eTag(guid).logs("loginGuestWithCustomGUID_error:"+guid).build());
            onLoginError(CGError.WrongLoginParams);
        }else {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).logType(CGLog.LogType.rum).subModule(CGNormalReportLog.CN_MODULE).logLevel(CGLog.LogLevel.d).methodName("loginGuestWithCustomGUID_start").eTag(guid).logs("loginGuestWithCustomGUID_start:"+guid).build());
            LocalStorageUtils.save(ContextConstantUtils.getActiveContext(),"CG_custom_guid",guid);
            login(CGAccountType.Express, null);
        }
    }
    /**
     * Checks run in order: module installed, media channel, open session, already logged in, open
     * state, then the account type picks email UI, login UI, direct authentication or social SDK
     * login.
     */
    public void login(final CGAccountType accountType, Map<String, String> params) {
        if (!CGAccount.getInstance().isModuleInitialized()) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).logType(CGLog.LogType.rum).errorCode(CGError.SdkNotInstall.getErrCode()).subModule(CGNormalReportLog.GLOBAL_MODULE).logLevel(CGLog.LogLevel.e).methodName("login").eTag("social-login").logs("[caltanix] CN Login： not install completely").build());
            onLoginError(CGError.SdkNotInstall);
            return;
        }

        // On the media channel only CGAccountType.CNMedia is accepted. Every other type, null
        // included, ends in UnknownAccountType.
        if (isCnMedia) {
            if (accountType != null && accountType.equals(CGAccountType.CNMedia)){
                loginMedia();
            }else {
                onLoginError(CGError.UnknownAccountType);
            }

            return;
        }
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.w).methodName("login").eTag("login-start-cn").logs("login-start").build());

        openSession();
        // A user who is already logged in gets no callback at all here.
        if (isUserLoggedIn()) {
            return;
        }

        if (!getSession().isOpened()) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).logs("Session not open, please call openSession() first().").build());
            return;
        }

        // Email without parameters shows the email window instead of authenticating.
        if (accountType == CGAccountType.Email && params == null) {
            WindowManagerCN.getInstance().showEmailAccount();
            return;
        }

        if (accountType == null) {
            WindowManagerCN.getInstance().showLogin();
            return;
        }

        // Non-social types authenticate directly. A caller-supplied map is changed in place,
        // gaining "method" and "require_bound_info".
        if (!accountType.getGroup().equals(CGAccountType.Group.Social)) {
            if (params == null) {
                params = new HashMap<String, String>();
            }
            params.put("method", accountType.getApi());
            params.put("require_bound_info", "true");
            CGSessionCNContainer.getInstance().authenticate( accountType, params);
            return;
        }

        // Social types sign in through the platform SDK first. Its uid and access token are then
        // sent to the account server.
        CGDataControl.loginSocial(accountType.getSocialType().toLowerCase(), new CGCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).logs("Social Login Success").build());

                try {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("method", accountType.getApi());
                    params.put("social_type", accountType.getSocialPlatform());

                    String platformId = null;
                    String unionId = null;
                    // A missing uid or access_token throws JSONException and ends in
                    // FailedToParseAccountResponse.
                    platformId = result.getString("uid");
                    // For the "wx" platform the uid may carry a union id after a colon. "abc:def"
                    // becomes platform_id "wx:abc" with union_id "def", and "abc" alone becomes
                    // "wx:abc" with no union id.
                    if (accountType.getSocialPlatform().equals("wx")) {
                        String[] arr = platformId.split(":");

                        if(arr!=null && arr.length > 1){
                            unionId =  arr[1];
                            platformId = arr[0];
                        }
                        if (!TextUtils.isEmpty(unionId)) {
                            params.put("union_id", unionId);
                        }
                    }

                    platformId = String.format("%s:%s", accountType.getSocialPlatform(), platformId);
                    params.put("platform_id", platformId);
                    params.put("access_token", result.getString("access_token"));

                    if (result.has("email")) {
                        params.put("platform_email", result.getString("email"));
                    }

                    if (result.has("name")) {
                        params.put("nick_name", result.getString("name"));
                    }

                    if(result.has("pic")) {
                        params.put("pic", result.getString("pic"));
                    }

                    addLoginParams(result,params);

                    params.put("require_bound_info", "true");
                    params.put("session_key", ContextConstantUtils.getSessionKey());

                    CGSessionCNContainer.getInstance().authenticate( accountType, params);
                } catch (JSONException e) {
                    e.printStackTrace();

                    onLoginError(CGError.FailedToParseAccountResponse);
                }
            }

            @Override
            public void onError(CGError error) {
                // The login error goes out before the BI failure event. The event's mode comes
                // from the session's account type, not from the type being attempted.
                onLoginError(error);

                // 登录失败，数据上报
                JSONObject json = new JSONObject();
                try {
                    json.put("mode", getLoginMode(getSession().getAccountType()));
                    json.put("error_code", String.valueOf(error.getErrCode()));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                CGBi.getInstance().sdkInnerEventReport("login_fail", BiSingleEventName.self_attribution_event,json.toString());
                // 登录失败 end

            }
        });
    }

    /**
     * Maps account types to BI mode strings: Mobile "1", Express "2", WeChat "3", QQ "4", TapTap
     * "7", DouYin "8", Alipay "9". Any other type, null included, gives "".
     */
    public String getLoginMode(CGAccountType accountType){
        String mode = "";
        if (accountType == CGAccountType.Express){
            mode = "2";
        }else if (accountType == CGAccountType.WeChat) {
            mode = "3";
        }else if (accountType == CGAccountType.QQ) {
            mode = "4";
        }else if (accountType == CGAccountType.TapTap) {
            mode = "7";
        }else if (accountType == CGAccountType.DouYin) {
            mode = "8";
        }else if (accountType == CGAccountType.Alipay) {
            mode = "9";
        }else if (accountType == CGAccountType.Mobile){
            mode = "1";
        }

        return mode;
    }



    public void register(String email, String password, String token) {
        if (isUserLoggedIn()) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).logs("User has already logged in, try to logout first.").build());
            return;
        }

        if (!getSession().isOpened()) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).logs("Session not open, please call openSession() first.").build());
            return;
        }

        // Without the stored config value, verify type 1 is sent.
        int verifyType = LocalStorageUtils.retrieveInt(ContextConstantUtils.getActiveContext(), "email_register_verify_type", 1);

        Map<String, String> params = new HashMap<String, String>();
        params.put("method", "signup");
        params.put("email", email);
        params.put("password", password);
        params.put("email_register_verify_type", String.valueOf(verifyType));
        if (!TextUtils.isEmpty(token)) {
            params.put("token", token);
        }

        // The signup goes through the same authenticate path as logins, so its result arrives
        // through the login hooks of this class.
        CGSessionCNContainer.getInstance().authenticate( CGAccountType.Email, params);
    }

    public void createNewExpressAccount() {
        final String androidId = DeviceUtils.getAndroidId(ContextConstantUtils.getCurrentActivity());
        // The guid is the MD5 of the Android id joined with the current time in milliseconds, so
        // each call starts a different guest account.
        String guid = DeviceUtils.md5(androidId + System.currentTimeMillis());
        LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), "guid", guid);
        login(CGAccountType.Express);
    }

    public void onChannelLogout(CGChannelLogoutReason reason, String msg){
        LogUtil.terminal(LogUtil.LogType.d,null,LOG_TAG,String.format(Locale.CHINA,"onChannelLogout reason:%s, msg:%s",reason,msg));
        if (delegate==null){
            LogUtil.terminal(LogUtil.LogType.e,null,LOG_TAG,"onChannelLogout, but delegate is null");
        }else {
            // The reason and message are passed to the delegate unchanged. Without a delegate the
            // event is only logged.
            delegate.onChannelLogout(reason,msg);
        }
    }

    public void logout() {
        // Even without a logged-in user, onLogout runs, so the delegate still gets onLogout and
        // local login data is cleared.
        if (!isUserLoggedIn()) {
            LogUtil.terminal(LogUtil.LogType.w,null, LOG_TAG,"User not logged in.");
            onLogout();
            return;
        }

        // The media channel logout runs asynchronously and its result is only logged. The local
        // session is logged out at once.
        if(isCnMedia){
            CGCnMediaAccountManager.logout(new CGCallback() {
                @Override
                public void onSuccess(JSONObject result) {
                    LogUtil.terminal(LogUtil.LogType.w,null,LOG_TAG,"CGCnMediaAccountManager onSuccess.");
                   }

                @Override
                public void onError(CGError error) {
                    LogUtil.terminal(LogUtil.LogType.w,null,LOG_TAG,"CGCnMediaAccountManager error："+error.toJsonString());
                }
            });
            getSession().logout();
            return;
        }

        CGMobileLoginCN.DDLogOutApi(new CGMobileLoginCN.DDPhoneLogOutCallback() {
            @Override
            public void onLogOutComplete() {

            }

            @Override
            public void onLogOutFail(String message) {

            }
        });

        // The social SDK logout is only reached for Social-group accounts. The phone logout above
        // runs for every non-media logout.
        logoutSocial(getSession().getAccountType());

        if (platofrmIds != null) {
            platofrmIds.clear();
        }

        // Anti-addiction game data is cleared before the session logout, and online monitoring is
        // switched off after it.
        AntiAddictionVerification.getInstance().clearGameMessage();
        getSession().logout();

        // 客户端用户在线时长监控和上报。
        UserOnlineReportHelper.getInstance().intenUserOnlineMonitor(false);
    }

    public void logoutSocial(CGAccountType accountType) {
        // Only Social-group accounts have an SDK session to end. Other types are ignored.
        if (accountType.getGroup().equals(CGAccountType.Group.Social)) {
            Bundle bundle = new Bundle();
            bundle.putString("social_type", accountType.getSocialType());
            CGDataControl.callApi("Social.logout", new Class[]{Bundle.class}, bundle);
        }
    }

    public void bind() {
        bind(null, null);
    }

    public void bind(CGAccountType accountType) {
        bind(accountType, null);
    }

    public void bindWeChat() {
        bind(CGAccountType.WeChat, null);
    }

    public void bindQQ() {
        bind(CGAccountType.QQ, null);
    }

    public void bindTapTap() {
        bind(CGAccountType.TapTap, null);
    }

    /**
     * The dialog is registered under DialogId.BindPhone so that WindowManagerCN can report it
     * through bindPhoneIsShowing.
     */
    public void bindMobile() {
        BindMobileDialog dialog = new BindMobileDialog(ContextConstantUtils.getCurrentActivity(), ResourceUtils.getStyleId(ContextConstantUtils.getCurrentActivity(), "dd_dialog_fullscreen"));
        dialog.getWindow().setWindowAnimations(ResourceUtils.getStyleId(ContextConstantUtils.getCurrentActivity(), "popwin_anim"));
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.show();
        WindowManagerCN.getInstance().addDialog(DialogId.BindPhone,dialog);
    }

    /**
     * Binding requires a logged-in user. Non-social types are sent to the server as a signup tied
     * to the current fpid, and social types first sign in through the SDK.
     */
    public void bind(final CGAccountType accountType, Map<String, String> params) {
        if (!isUserLoggedIn()) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).logs("User is not logged in.").build());
            return;
        }

        // Null and Express cannot be bound. Both report AccountBindError through
        // onBindAccountError, which also finishes a pending forced-binding login.
        if (accountType == null || accountType.equals(CGAccountType.Express)) {
            CGError error = CGError.AccountBindError;
            error.setExtra(CGAccountCNError.CGAccountCNErrorMessage.BindAccountFailed);
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).subModule(CGNormalReportLog.CN_MODULE).errorCode(error.getErrCode()).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e).methodName("bind").logs("bind error:"+error.toJsonString()).build());
            onBindAccountError(error);
            return;
        }

        // A caller-supplied map is changed in place, gaining method "signup", fpid and
        // require_bound_info.
        if (!accountType.getGroup().equals(CGAccountType.Group.Social)) {
            if (params == null) {
                params = new HashMap<String, String>();
            }
            params.put("method", "signup");
            params.put("fpid", getSession().getFpid());
            params.put("require_bound_info", "true");
            CGSessionCNContainer.getInstance().authenticate( accountType, params);
            return;
        }

        CGDataControl.loginSocial(accountType.getSocialType().toLowerCase(), new CGCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).logs("Social Login Success").build());
                try {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("method", accountType.getApi());
                    params.put("social_type", accountType.getSocialPlatform());
                    // Unlike a social login, the current fpid goes into the request so the server
                    // can attach the platform to this account.
                    params.put("fpid", getSession().getFpid());

                    String platformId = null;
                    String unionId = null;
                    platformId = result.getString("uid");
                    if (accountType.getSocialPlatform().equals("wx")) {
                        String[] arr = platformId.split(":");

                        if(arr!=null && arr.length > 1){
                            unionId =  arr[1];
                            platformId = arr[0];
                        }
                        if (!TextUtils.isEmpty(unionId)) {
                            params.put("union_id", unionId);
                        }
                    }

                    platformId = String.format("%s:%s", accountType.getSocialPlatform(), platformId);
                    params.put("platform_id", platformId);
                    params.put("access_token", result.getString("access_token"));

                    if (result.has("email")) {
                        params.put("platform_email", result.getString("email"));
                    }

                    if (result.has("name")) {
                        params.put("nick_name", result.getString("name"));
                    }

                    if(result.has("pic")) {
                        params.put("pic", result.getString("pic"));
                    }

                    addLoginParams(result,params);

                    params.put("require_bound_info", "true");
                    params.put("session_key", ContextConstantUtils.getSessionKey());

                    CGSessionCNContainer.getInstance().authenticate( accountType, params);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A missing uid or access_token in the SDK result becomes
                    // FailedToBindWithSocialID.
                    CGError error = CGError.FailedToBindWithSocialID;
                    error.setExtra(CGAccountCNError.CGAccountCNErrorMessage.BindAccountFailed);
                    onBindAccountError(error);
                }
            }

            @Override
            public void onError(CGError error) {
                onBindAccountError(error);
            }
        });
    }

    /**
     * typeCode 1 selects QQ, 8 selects TapTap, and every other value falls back to WeChat.
     */
    public void tryBindElseLoginByInteger(int typeCode) {
        CGAccountType type = CGAccountType.WeChat;
        if(typeCode == 1){
            type = CGAccountType.QQ;
        }else if (typeCode == 8){
            type = CGAccountType.TapTap;
        }
        tryBindElseLogin(type);
    }

    /**
     * Matches the strings "1" and "8" the same way tryBindElseLoginByInteger matches numbers. Any
     * other string selects WeChat.
     */
    public void tryBindElseLoginByString(String typeCode) {
        CGAccountType type = CGAccountType.WeChat;
        if(typeCode.equals("1")){
            type = CGAccountType.QQ;
        }else if (typeCode.equals("8")){
            type = CGAccountType.TapTap;
        }
        tryBindElseLogin(type);
    }

    public void tryBindElseLogin(final CGAccountType accountType) {
        // 绑定or登录逻辑
        if (!isUserLoggedIn() || accountType == null || accountType.equals(CGAccountType.Express)) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).logs("User is not logged in or wrong account type.").build());
            // A missing login, a null type or Express all report UnknownAccountType.
            delegate.onBindOrLoginError(CGError.UnknownAccountType);
            return;
        }
        // The current fpid is recorded before the asynchronous sign-in, so the result can be
        // compared with the account that started it.
        oldfpid = getSession().getFpid();

        // Only Social-group types start anything. Other types return with no callback.
        if (accountType.getGroup().equals(CGAccountType.Group.Social)) {
            CGDataControl.loginSocial(accountType.getSocialType().toLowerCase(), new CGCallback() {
                @Override
                public void onSuccess(JSONObject result) {
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).logs("Social Login Success").build());
                    try {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("method", accountType.getApi());
                        params.put("social_type", accountType.getSocialPlatform());
                        params.put("fpid", getSession().getFpid());

                        String platformId = null;
                        String unionId = null;
                        platformId = result.getString("uid");
                        if (accountType.getSocialPlatform().equals("wx")) {
                            String[] arr = platformId.split(":");

                            if(arr!=null && arr.length > 1){
                                unionId =  arr[1];
                                platformId = arr[0];
                            }
                            if (!TextUtils.isEmpty(unionId)) {
                                params.put("union_id", unionId);
                            }
                        }

                        platformId = String.format("%s:%s", accountType.getSocialPlatform(), platformId);
                        params.put("platform_id", platformId);
                        params.put("access_token", result.getString("access_token"));

                        if (result.has("email")) {
                            params.put("platform_email", result.getString("email"));
                        }

                        if (result.has("name")) {
                            params.put("nick_name", result.getString("name"));
                        }

                        if(result.has("pic")) {
                            params.put("pic", result.getString("pic"));
                        }

                    addLoginParams(result,params);

                        params.put("require_bound_info", "true");
                        params.put("session_key", ContextConstantUtils.getSessionKey());

                        CGSessionCNContainer.getInstance().authenticate(false,accountType, params, new tryBind() {
                            @Override
                            public void tryBindSuccess(CGSessionCN session) {
                                CGDataControl.logUserLogin(session.getFpid());
                                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).logs(" onBindOrLoginSuccess isbind: true"+session.toJsonString()).build());
                                // The same fpid means the platform was bound to the current
                                // account. A different fpid means the server logged in to the
                                // account that already owns that platform.
                                boolean isBind = oldfpid.equals(session.getFpid());
                                delegate.onBindOrLoginSuccess(isBind,session);
                                AntiAddictionVerification.getInstance().clearGameMessage();
                                // CGDataControl is notified (isSwitch true) only when the account
                                // changed.
                                getInstance().updateSocialInfo(!isBind);
                            }

                            @Override
                            public void tryBindError(CGError error) {
                                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).logs(" tryBindError isbind: false"+error.toJsonString()).build());
                                delegate.onBindOrLoginError(error);
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                        CGError error = CGError.FailedToBindWithSocialID;
                        error.setExtra(e.getLocalizedMessage());
                        delegate.onBindOrLoginError(error);
                    }
                }

                @Override
                public void onError(CGError error) {
                    delegate.onBindOrLoginError(error);
                }
            });
        }
    }

    /**
     * Works like tryBindElseLogin, but a result that belongs to another account is not applied: it
     * is held and confirmation is requested from the delegate.
     */
    public void bindOrLoginWithConfirm(final CGAccountType accountType) {
        // 绑定or登录逻辑
        if (!isUserLoggedIn() || accountType.equals(CGAccountType.Express)) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).logs("User is not logged in or wrong account type.").build());
            delegate.onBindOrLoginError(CGError.UnknownAccountType);
            return;
        }
        // The fpid before sign-in, used below to tell a bind from a switch.
        oldfpid = getSession().getFpid();
        if (accountType.getGroup().equals(CGAccountType.Group.Social)) {
            CGDataControl.loginSocial(accountType.getSocialType().toLowerCase(), new CGCallback() {
                @Override
                public void onSuccess(JSONObject result) {
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).logs("Social Login Success").build());
                    try {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("method", accountType.getApi());
                        params.put("social_type", accountType.getSocialPlatform());
                        params.put("fpid", getSession().getFpid());

                        String platformId = null;
                        String unionId = null;
                        platformId = result.getString("uid");
                        if (accountType.getSocialPlatform().equals("wx")) {
                            String[] arr = platformId.split(":");

                            if(arr!=null && arr.length > 1){
                                unionId =  arr[1];
                                platformId = arr[0];
                            }
                            if (!TextUtils.isEmpty(unionId)) {
                                params.put("union_id", unionId);
                            }
                        }

                        platformId = String.format("%s:%s", accountType.getSocialPlatform(), platformId);
                        params.put("platform_id", platformId);
                        params.put("access_token", result.getString("access_token"));

                        if (result.has("email")) {
                            params.put("platform_email", result.getString("email"));
                        }

                        if (result.has("name")) {
                            params.put("nick_name", result.getString("name"));
                        }

                        if(result.has("pic")) {
                            params.put("pic", result.getString("pic"));
                        }
                        addLoginParams(result,params);

                        params.put("require_bound_info", "true");
                        params.put("session_key", ContextConstantUtils.getSessionKey());
                        CGSessionCNContainer.getInstance().authenticate(false, accountType, params, new tryBind() {
                            @Override
                            public void tryBindSuccess(CGSessionCN session) {
                                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).logs(" onBindOrLoginSuccess "+session.toJsonString()).build());
                                boolean isBind = oldfpid.equals(session.getFpid());
                                if (!isBind){
                                    // 账号切换
                                    sessionCN = session;
                                    // The delegate gets the other account's fpid and must answer
                                    // through confirmLogin. Here no login hooks run for the
                                    // pending session.
                                    delegate.onBindOrLoginWithConfirm(session.getFpid());
                                }else{
                                    CGDataControl.logUserLogin(session.getFpid());
                                    delegate.onBindOrLoginSuccess(true,session);
                                    AntiAddictionVerification.getInstance().clearGameMessage();
                                    getInstance().updateSocialInfo(false);
                                }
                            }

                            @Override
                            public void tryBindError(CGError error) {
                                // A failed attempt clears the current session before the error is
                                // reported.
                                getSession().clear();
                                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).logs(" tryBindError isbind: false"+error.toJsonString()).build());
                                delegate.onBindOrLoginError(error);
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                        CGError error = CGError.FailedToBindWithSocialID;
                        error.setExtra(e.getLocalizedMessage());
                        delegate.onBindOrLoginError(error);
                    }
                }

                @Override
                public void onError(CGError error) {
                    delegate.onBindOrLoginError(error);
                }
            });
        }
    }



    /**
     * 确认是否切换账号，未确认时清除待切换的session
     *
     * @param accepted 是否确认切换
     */
    public void confirmLogin(boolean accepted) {
        // Only rejection acts here: the pending session is dropped. Accepting leaves it in place.
        if (!accepted) {
            sessionCN = null;
        }
    }

    public void changePassword(String oldPwd, String newPwd) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("game_id", ContextConstantUtils.getGameId());
        params.put("game_key", ContextConstantUtils.getGameKey());
        params.put("method", "change_password");
        params.put("fpid", CGSessionCN.getInstance().getFpid());
        params.put("old_password", oldPwd);
        params.put("new_password", newPwd);

        RequestHelper.request(params, new RequestHelper.OnRequestListener() {
            @Override
            public void onSuccess(JSONObject json) {
                try {
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).logs("changePassword success = " + json.toString()).build());
                    // The server reply must carry fpid. Without it the change is reported as
                    // FailedChangePassword.
                    String fpid = json.getString("fpid");
                    onChangePasswordPending(fpid);
                } catch (JSONException e) {
                    e.printStackTrace();

                    // The result reaches the change-password window only when it is on the stack.
                    // No delegate call happens on either outcome.
                    onChangePasswordError(CGError.FailedChangePassword);
                }
            }

            @Override
            public void onError(CGError error) {
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).logs("changePassword error = " + error.toString()).build());
                onChangePasswordError(error);
            }
        });
    }

    /**
     * 重置密码接口
     *
     * @param email 邮箱
     */
    public void resetPassword(String email) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("method", "reset_password");
        params.put("email", email);

        RequestHelper.request(params, new RequestHelper.OnRequestListener() {
            @Override
            public void onSuccess(JSONObject json) {
                try {
                    // A reply without fpid becomes FailedToParseAccountResponse. The
                    // reset-password window gets the result when shown, otherwise the delegate
                    // does.
                    String fpid = json.getString("fpid");
                    onResetPasswordPending(fpid);
                } catch (JSONException e) {
                    e.printStackTrace();

                    onResetPasswordError(CGError.FailedToParseAccountResponse);
                }
            }

            @Override
            public void onError(CGError error) {
                onResetPasswordError(error);
            }
        });
    }

    /**
     * 当前账号关联手机号
     */
    public void linkMobile( String mobileNumber, Runnable successRunnable, Runnable errorRunable){
        Map<String, String> params = new HashMap<>();
        params.put("method", "linkMobile");
        params.put("fpid", getSession().getFpid());
        params.put("token", mobileNumber);
        // The mobile number goes in the token field, together with type "3" and the current fpid.
        params.put("type", "3");

        RequestHelper.request(params, new RequestHelper.OnRequestListener() {
            @Override
            public void onSuccess(JSONObject json) {
                try {
                    // The reply must include mobile. The new mobile and ID-card status are saved
                    // to the session before successRunnable runs.
                    String mobile = json.getString("mobile");
                    int idCardStatus = json.optInt("verify_idcard_status", 0);
                    getSession().setIdCardVerify(idCardStatus != 0);
                    getSession().setMobile(mobile);
                    getSession().save();
                    successRunnable.run();
                } catch (JSONException e) {
                    e.printStackTrace();
                    errorRunable.run();
                }
            }
            @Override
            public void onError(CGError error) {
                // The error's extra text is shown in a toast on the UI thread before errorRunable
                // runs.
                WindowManagerCN.getInstance().toastMakeTextOnUIThread(ContextConstantUtils.getCurrentActivity(),  String.format("关联手机失败,%s",error.getExtra()));
                errorRunable.run();
            }
        });
    }

    /**
     * 邮箱验证接口
     */
    public void emailValidation(final String email, Runnable successRunnable,
                                Runnable errorRunable) {
        Map<String, String> params = new HashMap<>();
        params.put("method", "emailValidation");
        params.put("email", email);
        // The response body is ignored. Any success runs successRunnable, and an error shows its
        // extra text and runs errorRunable.
        RequestHelper.request(params, new RequestHelper.OnRequestListener() {
            @Override
            public void onSuccess(JSONObject json) {
                successRunnable.run();
            }

            @Override
            public void onError(CGError error) {
                WindowManagerCN.getInstance().toastMakeTextOnUIThread(ContextConstantUtils.getCurrentActivity(),  error.getExtra());
                errorRunable.run();
            }
        });
    }


    /**
     * Only channel id "115" has a display name. Every other id, null included, returns an empty
     * string.
     */
    public String getCNMediaName(String channelID) {
        String mediaName = "";
        if("115".equals(channelID)){
            mediaName = "抖音";
        }
        return mediaName;
    }

    /**
     * Refetches account info before opening, so the user center shows current binds. A fetch error
     * or a removed account makes the delegate get onUserCenterOpenFailed.
     */
    public void showUserCenter() {
        if (!isUserLoggedIn()) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).logs("User is not logged in.").build());
            return;
        }

        getAccountInfo(new CommonCallBack() {
            @Override
            public void commonCallBack(JSONObject result, CGError error) {

                if (error != null) {
                    if (delegate != null) {
                        delegate.onUserCenterOpenFailed();
                    }
                } else {
                    // Presenter and removal status are set from the fresh response before
                    // removeStatusCodeGeneral is read on the next line.
                    setAccountDeletionCNInterface();
                    CGRemoveAccountManager.getInstance().setCNAccountRemovalStatus(result);

                    if (CGAccountRemoveGeneralStatus.Removed.equals(CGRemoveAccountManager.removeStatusCodeGeneral)) {
                        if (delegate != null) {
                            delegate.onUserCenterOpenFailed();
                        }
                        return;
                    }

                    // A user center already on the stack is not pushed a second time.
                    if (!WindowManagerCN.getInstance().isUserCenterInStack()) {
                        WindowManagerCN.getInstance().showUserCenter();
                    }
                }
            }
        });
    }

    /************************************************************************************/

    public boolean isUserLoggedIn() {
        // Login state is the session's active flag alone. No server check happens here.
        return getSession().isActive();
    }

    public CGSessionCN getSession() {
        return CGSessionCN.getInstance();
    }

    public String getSessionJson() {
        return CGSessionCN.getInstance().toJsonString();
    }

    /**
     * Turns a cancelled switch to social login into a finished guest login by saving the session
     * as Express before reporting success.
     */
    public void onSwitchToSocialLoginCancel() {
        CGSessionCN session = getSession();
        session.setAccountType(CGAccountType.Express);
        session.save();
        onLoginSuccess(session);
    }

    /**
     * A failed open does nothing here. On success, forced binding starts only when enabled and the
     * first login is older than forceBindingAfterMillis.
     */
    protected void onOpenSession(boolean succ) {
        if (succ == true) {
            long firstLoginMillis = getSession().getFirstLoginMillis();
            long currentMillis = System.currentTimeMillis();
            long deltaMillis = currentMillis - firstLoginMillis;
            // For example, with the 72-hour default, a first login 80 hours ago sets the flag and
            // calls bind(). bind() has no type, so it ends in onBindAccountError, which sees the
            // flag and completes the login.
            if (enableForceBinding && (deltaMillis > forceBindingAfterMillis)) {
                forceBindingFlag = true;
                bind();
            } else {
                onLoginSuccess(getSession());
            }
        }
    }

    protected void onLoginSuccess(CGSessionCN session) {
        LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), "CONTEXT_UTILS_RECENTLY_USERID", session.getFpid());
        // Open windows hear about the login only when the window stack is not empty.
        if (WindowManagerCN.getInstance().getStackSize() != 0) {
            WindowManagerCN.getInstance().onLoginSuccess();
        }

        CGSessionCNContainer.getInstance().setUserLoginInfo(session);
        CGDataControl.logUserLogin(session.getFpid());
        // loginSuccess reads isNew for the BI is_new_user field, so the flag must be cleared only
        // after it, as below.
        loginSuccess(session);
        if (session.isNew() == true) {
            session.setNew(false);
            session.save();
        }

        // The media channel receives a result bean with code "0" and the SNS id and name. Online
        // monitoring starts only outside the media channel and only when config enables it.
        if (isCnMedia){
            CGMediaLoginResultBean mediaLoginResultBean = new CGMediaLoginResultBean();
            mediaLoginResultBean.result = "0";
            mediaLoginResultBean.id = session.getSnsId();
            mediaLoginResultBean.name = session.getSnsName();
            CGCnMediaAccountManager.afterLoginDoSomething(mediaLoginResultBean);
        } else if (mEnableUserOnlineMonitor) {
            userOnlineMonitor(true);
        }

        // Account info is refreshed with isSwitch true after every login, so CGDataControl gets
        // the new account's data.
        getInstance().updateSocialInfo(true);

        // 登录提示语
        if (enableWelcomeMessage && !isCnMedia) {
            // Also shown for a login completed by a forced-binding skip.
            showLoginWelcome();
        }
    }

    /**
     * The media channel receives the error code and extra text as a result bean. The UI or the
     * delegate then gets the error as well.
     */
    protected void onLoginError(CGError error) {
        if (isCnMedia){
            LogUtil.terminal(LogUtil.LogType.d,null,LOG_TAG,"loginMedia onError:"+ error.toJsonString());
            CGMediaLoginResultBean mediaLoginResultBean = new CGMediaLoginResultBean();
            mediaLoginResultBean.result = String.valueOf(error.getErrCode());
            mediaLoginResultBean.msg = error.getExtra();
            CGCnMediaAccountManager.afterLoginDoSomething(mediaLoginResultBean);
        }
        // With the main login window on the stack, the window handles the error. Otherwise the
        // loading dialog is dismissed and the delegate is told.
        if (WindowManagerCN.getInstance().isMainLoginInStack()) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).logLevel(CGLog.LogLevel.d).logs("onLoginError " + " isMainLoginInStack with UI:"+error.toJsonString()).build());
            WindowManagerCN.getInstance().onLoginError(error);
        } else {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).logLevel(CGLog.LogLevel.d).logs("onLoginError " + " isMainLoginInStack no UI:"+error.toJsonString()).build());
            BaseWindow.dismissLoadingDialog();
            delegate.onLoginError(error);
        }
    }

    /**
     * The web shop's URLs from the account config's "mobile_webshop": its short link (deeplink)
     * and where a web shop login's scan status and user are set.
     */
    public String getDeeplink() {
        return mobileWebshopParams.optString("deeplink");
    }

    public String getMobileWebshopSetSessionStatusUrl() {
        return mobileWebshopParams.optString("set_session_status_url");
    }

    public String getMobileWebshopSetSessionInfoUrl() {
        return mobileWebshopParams.optString("set_session_info_url");
    }

    /**
     * The web shop counts as configured only when both session URLs are non-empty. The deeplink is
     * not checked.
     */
    public boolean hasMobileWebshopParams() {
        return !TextUtils.isEmpty(getMobileWebshopSetSessionStatusUrl()) && !TextUtils.isEmpty(getMobileWebshopSetSessionInfoUrl());
    }

    public String getFanpageUrl() {
        return this.fanpageUrl;
    }

    /**
     * The bind list is refreshed without isSwitch. A forced-binding flow reports the pending login
     * instead of a bind. With the user center open, the delegate call waits in jobQueue.
     */
    protected void onBindAccountSuccess(final CGSessionCN session) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).logLevel(CGLog.LogLevel.d).logs("onBindAccountSuccess:").build());
        getInstance().updateSocialInfo(false);
        if (!WindowManagerCN.getInstance().isUserCenterInStack()) {
            if (forceBindingFlag == true) {
                forceBindingFlag = false;
                loginSuccess(session);
            } else {
                delegate.onBindAccountSuccess(session);
            }
        } else {
            // Clearing first keeps only the latest bind result, which runJobsInQueue delivers
            // later.
            CGAccountCN.jobQueue.clear();
            CGAccountCN.jobQueue.add(new JobQueue.Job() {
                @Override
                public void run() {
                    delegate.onBindAccountSuccess(session);
                }

            });
        }
    }

    protected void onBindAccountError(final CGError error) {
        if (!WindowManagerCN.getInstance().isUserCenterInStack()) {
            // A forced binding that fails or is skipped still completes login, so the user is not
            // blocked.
            if (forceBindingFlag == true) {
                forceBindingFlag = false;
                WindowManagerCN.getInstance().onLoginSuccess();
                loginSuccess(getSession());
            } else {
                WindowManagerCN.getInstance().onBindAccountError(error);
                delegate.onBindAccountError(error);
            }
        } else {
            CGAccountCN.jobQueue.clear();
            CGAccountCN.jobQueue.add(new JobQueue.Job() {
                @Override
                public void run() {
                    delegate.onBindAccountError(error);
                }
            });

            // With the user center open, the window hears the error at once, while the delegate
            // call waits in jobQueue.
            WindowManagerCN.getInstance().onBindAccountError(error);
        }
    }

    /**
     * Reports the BI login event and a login_success event with mode and new-user flag, then tells
     * the delegate. A BI failure is caught, so the delegate is still called.
     */
    private void loginSuccess(CGSessionCN session) {
        new BiKpiLoginEvent().trace();

        try {
            CGAccountType accountType = session.getAccountType();
            JSONObject mode = new JSONObject();
            // Mobile and Express are matched by group, and the social types by exact constant. A
            // type matching none adds no mode key.
            if (accountType.getGroup().equals(CGAccountType.Group.Mobile)) {//绑定手机
                mode.put("mode", "1");
            } else if (accountType.getGroup().equals(CGAccountType.Group.Express)) {//游客
                mode.put("mode", "2");
            } else if (accountType == CGAccountType.WeChat) {//微信登录
                mode.put("mode", "3");
            } else if (accountType == CGAccountType.QQ) {
                mode.put("mode", "4");
            } else if (accountType == CGAccountType.TapTap) {//tapTap登陆
                mode.put("mode", "7");
            } else if (accountType == CGAccountType.DouYin) { //抖音登录
                mode.put("mode", "8");
            } else if (accountType == CGAccountType.Alipay) { //支付宝登录
                mode.put("mode", "9");
            }
            // Read from the singleton session before onLoginSuccess clears isNew.
            mode.put("is_new_user", String.valueOf(CGSessionCN.getInstance().isNew()));
            WindowManagerCN.getInstance().reportBI("login_success", mode);
        }catch (Exception e){
            e.printStackTrace();
        }
        if (delegate != null){
            delegate.onLoginSuccess(session);
        }
    }

    /**
     * Without the change-password window on the stack, the result is dropped.
     */
    protected void onChangePasswordPending(String fpid) {
        if (WindowManagerCN.getInstance().isChangePasswordInStack()) {
            WindowManagerCN.getInstance().onChangePasswordPending(fpid);
        }
    }

    protected void onChangePasswordError(CGError error) {
        if (WindowManagerCN.getInstance().isChangePasswordInStack()) {
            WindowManagerCN.getInstance().onChangePasswordError(error);
        }
    }

    /**
     * 重置密码接口回调
     *
     */
    protected void onResetPasswordPending(String fpid) {
        // With the reset-password window on the stack, the window gets the result. Otherwise the
        // delegate does.
        if (WindowManagerCN.getInstance().isResetPasswordInStack()) {
            WindowManagerCN.getInstance().onResetPasswordPending(fpid);
        } else {
            delegate.onResetPasswordPending(fpid);
        }
    }

    /**
     * 重置密码错误回调
     */
    protected void onResetPasswordError(CGError error) {
        if (WindowManagerCN.getInstance().isResetPasswordInStack()) {
            WindowManagerCN.getInstance().onResetPasswordError(error);
        } else {
            delegate.onResetPasswordError(error);
        }
    }

    /**
     * Clears minor-privacy data, the recent-user id, the current user, AccountInfoHolder and the
     * custom guest guid before telling the delegate, so the delegate sees a clean state.
     */
    protected void onLogout() {
        if (WindowManagerCN.getInstance().isUserCenterInStack()) {
            WindowManagerCN.getInstance().onLogout();
        }

        // 登出清除未成年人防沉迷信息
        CGMinorPrivacyService privacyService = ServiceManager.get(CGMinorPrivacyService.class);
        if (privacyService != null) {
            privacyService.clearMinorPrivacyInfo();
        }
        // Wiped through the current activity, while most other keys here use the active context.
        LocalStorageUtils.wipe(ContextConstantUtils.getCurrentActivity(), "CONTEXT_UTILS_RECENTLY_USERID");

        CGDataControl.logUserLogout();

        if (ContextConstantUtils.getCurrentUser() != null) {
            ContextConstantUtils.getCurrentUser().reset();
        }

        AccountInfoHolder.clear();

        LocalStorageUtils.wipe(ContextConstantUtils.getActiveContext(),"CG_custom_guid");
        // 通知delegate已登出
        delegate.onLogout();
    }

    public void onCloseUserCenter() {
        delegate.onCloseUserCenter();
    }

    /**
     * Shows a top popup naming the logged-in user for 1.5 seconds. It only shows when the session
     * is open and has an account type.
     */
    private void showLoginWelcome() {
        Activity currentActivity = ContextConstantUtils.getCurrentActivity();
        // getCurrentActivity must return an activity here. Only a null window is handled.
        final Window window = currentActivity.getWindow(); // 获取目前活动界面

        if (window == null) {
            LogUtil.terminal(LogUtil.LogType.w, null, LOG_TAG, "Could not get current active window.");
            return;
        }

        // Set activity scaleFactor
        UIUtils.setScaleFactor(currentActivity);

        LayoutInflater inflater = (LayoutInflater) currentActivity.getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        int layoutId = ResourceUtils.getLayoutId(currentActivity, "dd_account_login_welcome");
        final View layout = inflater.inflate(layoutId, null);
        String msg = ResourceUtils.getString(currentActivity, "dd_account_login_welcome");
        ImageView welcomeIcon = layout.findViewById(ResourceUtils.getId(currentActivity, "dd_account_welcome_icon"));
        CGSessionCN session = getSession();
        if (session.isOpened() && session.getAccountType() != null) {
            switch (session.getAccountType().getGroup()) {
                case Express:
                    // The "{}" placeholder in the resource string is replaced by a fixed prefix
                    // plus the fpid for guests, the email for email accounts, the SNS name or
                    // welcome_ui_tips for social accounts and the formatted number for mobile
                    // accounts.
                    msg = msg.replace("{}", "玩家" + session.getFpid());
                    welcomeIcon.setImageResource(ResourceUtils.getDrawableId(currentActivity, "btn_guest_1_normal"));
                    break;
                case Email:
                    msg = msg.replace("{}", session.getEmail());
                    welcomeIcon.setImageResource(ResourceUtils.getDrawableId(currentActivity, "btn_email_1_normal"));
                    break;
                case Social:
                    // The icon name comes from the account type, so a type named DouYin looks up
                    // "btn_douyin_1_normal".
                    welcomeIcon.setImageResource(ResourceUtils.getDrawableId(currentActivity, String.format(welcome_ui_icon_template, session.getAccountType().name().toLowerCase())));
                    msg = msg.replace("{}", TextUtils.isEmpty(session.getSnsName()) ? welcome_ui_tips :session.getSnsName() );
                    break;
                case Mobile:
                    welcomeIcon.setImageResource(ResourceUtils.getDrawableId(currentActivity, "btn_mobile_1_normal"));
                    msg = msg.replace("{}", StringUtils.changPhoneNumber(session.getMobile()));
                    break;
                default:
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).logs("Error in showLoginWelcome(): Unknown login type.").build());
                    break;
            }

            TextView tsGamemsg = layout.findViewById(ResourceUtils
                    .getId(currentActivity, "dd_account_login_welcome_msg"));
            if (msg != null) {
                tsGamemsg.setText(msg);
                final PopupWindow welcomePopup = new PopupWindow(layout);
                welcomePopup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
                // The height is a fixed 210 pixels, not scaled by density here.
                welcomePopup.setHeight(210);
                welcomePopup.setAnimationStyle(ResourceUtils.getStyleId(currentActivity, "dd_account_login_welcome_popup_slide"));

                final Handler handler = new Handler();
                // Scheduled before the popup is shown. The isShowing check avoids dismissing a
                // popup that never appeared.
                handler.postDelayed(new Runnable() {
                    public void run() {
                        if (welcomePopup != null && welcomePopup.isShowing()) {
                            welcomePopup.dismiss();
                        }
                    }
                }, 1500);

                // The top of the visible frame keeps the popup below the status bar.
                Rect visibleFrame = new Rect();
                window.getDecorView().getWindowVisibleDisplayFrame(visibleFrame);
                final View popview = currentActivity.getWindow().getDecorView().findViewById(android.R.id.content);
                // Posting to the content view delays showAtLocation until the view is attached,
                // since showing against an unattached anchor fails.
                popview.post(new Runnable() {
                    @Override
                    public void run() {
                        welcomePopup.showAtLocation(popview, Gravity.TOP, 0, visibleFrame.top);
                    }
                });
            }
        }
    }



    /**
     * 资源字段
     */
    private static String welcome_ui_icon_template = "btn_%s_1_normal";
    /**
     * welcome_ui_tips stands in for the name when a social session has no SNS name.
     */
    private static  String welcome_ui_tips = "尊敬的玩家"; // 默认 尊敬的玩家

    /**
     * Set from ContextConstantUtils in initialize. It chooses the media-channel path in login,
     * logout, updateSocialInfo and the login hooks.
     */
    public static boolean isCnMedia = false;

    public boolean isEnableShowIdCard() {
        return enableShowIdCard;
    }

    public boolean isMissCloseBtInIdCard() {
        return missCloseBtInIdCard;
    }

    public boolean hideUidLayout() {
        return hideUidLayout;
    }

    public long getGuestFreeTime() {
        return guestFreeTime;
    }

    /**
     * Returns the session as JSON. getSession wraps a singleton, so the null branch is only a
     * guard.
     */
    public String getUserInfo() {
        CGSessionCN session = getSession();
        return session != null ? session.toJsonString() : null;
    }

    /**
     * Returns the live list, which parseAccountInfo clears and refills and logout clears.
     */
    public List<String> getPlatofrmIds() {
        return this.platofrmIds;
    }

    public String getMobilePartten() {
        return mobilePartten;
    }

    public String getIdcardPattern() {
        return idcardPattern;
    }

    public boolean isEnableBindAccountInUserCenter() {
        return enableBindAccountInUserCenter;
    }

    public boolean isEnableSwitchAccountInUserCenter(){ return enableSwitchAccountInUserCenter; }

    public boolean isEnableChangePassword() {
        return enableChangePassword;
    }

    public boolean isEnableLogoutInUserCenter() {
        return enableLogoutInUserCenter;
    }

    public boolean isEnableFanpage() {
        return this.enableFanpage;
    }

    public boolean isEnableSwitchToBoundAccount() {
        return enableSwitchToBoundAccount;
    }

    public boolean isEnableCheckSession() {
        return enableCheckSession;
    }

    /**
     * May be null, and is the live list, so changes by callers affect it.
     */
    public ArrayList<String> getCheckSessionUserList() {
        return checkSessionUserList;
    }

    /**
     * Anti-addiction game data is saved on pause and sent again on resume.
     */
    public void onPause() {
        AntiAddictionVerification.getInstance().saveGameData();
    }
    public void onResume() {
        WindowManagerCN.getInstance().onResume();
        AntiAddictionVerification.getInstance().sendGameData();
    }

    public void onStart(){
        // The receiver is created only once. If no activity exists yet, it is created but not
        // registered, and since it is non-null a later onStart will not register it.
        if (netReceiver == null) {
            netReceiver = new NetBroadcastReceiver();
            netFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            Context context = ContextConstantUtils.getCurrentActivity();
            if (context != null){
                context.registerReceiver(netReceiver, netFilter);
            }
        }

        // 客户端用户在线时长监控和上报。
        UserOnlineReportHelper.getInstance().onActivityStart();
    }

    public void onStop(){
        // 客户端用户在线时长监控和上报。
        UserOnlineReportHelper.getInstance().onActivityStop();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A phone bind result turns the session into a Mobile account with the returned number,
        // writes it under "session" and runs the usual bind-success flow. Every other result goes
        // to CGMobileLoginCN.
        if (resultCode == CGMobileLoginCN.DDPHONE_BIND_RESULT_CODE) {
            CGSessionCN session = getSession();
            session.setAccountType(CGAccountType.Mobile);
            session.setMobile(data.getStringExtra("mobile"));
            LocalStorageUtils.writeObject(ContextConstantUtils.getActiveContext(), "session", session);
            this.onBindAccountSuccess(session);
        } else {
            CGMobileLoginCN.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onDestroy(){
        Context context  = ContextConstantUtils.getCurrentActivity();
        // Unregisters through the current activity and nulls both fields, so the next onStart
        // registers again.
        if (context!= null && netReceiver != null){
            context.unregisterReceiver(netReceiver);
            netReceiver = null;
            netFilter = null;
        }
    }

    public void runJobsInQueue() {
        JobQueue.Job job;
        // Drains the queue, running each job on the calling thread until poll returns null.
        while((job = CGAccountCN.jobQueue.poll()) != null) {
            job.run();
        }
    }

    /**
     * Inner class, so it reads isRequestFailed and calls updateSocialInfo on the enclosing
     * instance.
     */
    class NetBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mobNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            NetworkInfo wifiNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

            // It counts as offline only when both mobile and Wi-Fi info exist and neither is
            // connected. A missing info object, such as on a device without mobile data, counts as
            // online.
            if (mobNetInfo != null && mobNetInfo.isConnected() == false && wifiNetInfo != null && wifiNetInfo.isConnected() == false) {
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).logs("network is not connected!").build());
            } else {
                // A failed bindSocialInfo is retried once per reconnect, and the flag is cleared
                // right after the call starts.
                if (isRequestFailed){
                    CGAccountCN.this.updateSocialInfo();
                    isRequestFailed = false;
                }
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).logs("network is connected!").build());
            }
        }
    }

    private String getExtraJson(){
        if (getSession()!=null){
            JSONObject json = new JSONObject();
            try {
                json.put("fpid",getSession().getFpid());
                json.put("account_type",getSession().getAccountType());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return json.toString();
        }
        return "";
    }

    public String getIdcardHint() {
        return mIdcardHint;
    }

    /**
     * 玩家在线时长监控
     * @param isMonitor true:启动监控; false:停止监控
     */
    public void userOnlineMonitor(boolean isMonitor) {
        UserOnlineReportHelper.getInstance().userOnlineMonitor(isMonitor);
    }

    /**
     * Refuses with CGFunctionExecuting while the clear-status window or the bind-phone dialog is
     * showing. Otherwise a logged-in user without a mobile is asked to bind one first, then the
     * clear-status window opens.
     */
    public void showClearLoginStatusAllDevices(final CGAccount.ClearLoginStatusAllDevicesCallback callback) {
        if(!WindowManagerCN.getInstance().isShowWindow(WindowId.ClearLoginStatus) && !WindowManagerCN.getInstance().bindPhoneIsShowing()) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).logLevel(CGLog.LogLevel.d).logs("call showClearLoginStatusAllDevices in!").build());
        }else {
            if(callback != null) {
                callback.onResult(CGError.CGFunctionExecuting);
            }
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).logLevel(CGLog.LogLevel.d).logs("call showClearLoginStatusAllDevices duplicated!").build());
            return;
        }
        if(getInstance().isUserLoggedIn()) {
            // An empty session mobile sends the user through the bind-mobile dialog. Its success
            // opens the same clear-status window.
            if(TextUtils.isEmpty(CGSessionCN.getInstance().getMobile())){
                bindMobileForClearLoginStatus(ResourceUtils.getString(ContextConstantUtils.getCurrentActivity(), "prioritize_binding_mobile"), callback);
            } else {
                showClearLoginStatusWindow(callback);
            }
        } else {
            if(callback != null) {
                callback.onResult(CGError.UserNotLoggedIn);
            }
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).logLevel(CGLog.LogLevel.d).logs("showClearLoginStatusAllDevices UserNotLoggedIn!").build());
            return;
        }
    }

    /**
     * The window's result, error or null, is passed straight to the caller's callback.
     */
    private void showClearLoginStatusWindow(CGAccount.ClearLoginStatusAllDevicesCallback callback){
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).logLevel(CGLog.LogLevel.d).logs("showClearLoginStatusWindow start!").build());
        BaseWindow window = BaseWindow.createWindowById(WindowId.ClearLoginStatus);
        window.setCallBack(new BaseWindow.CallBack() {
            @Override
            public void callback(CGError error) {
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).logLevel(CGLog.LogLevel.d).logs("showClearLoginStatusWindow callback!").build());
                if(callback!= null) {
                    callback.onResult(error);
                }
            }
        });
        WindowManagerCN.getInstance().showWindow(window);
    }

    private void bindMobileForClearLoginStatus(String hintMsg, final CGAccount.ClearLoginStatusAllDevicesCallback callback) {
        // Without a callback the dialog is not shown at all, so showClearLoginStatusAllDevices
        // with a null callback and no mobile does nothing further.
        if(callback == null) return;
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).logLevel(CGLog.LogLevel.d).logs("showClearLoginStatusAllDevices bindMobileForClearLoginStatus start!").build());
        BindMobileDialog dialog = new BindMobileDialog(ContextConstantUtils.getCurrentActivity(), ResourceUtils.getStyleId(ContextConstantUtils.getCurrentActivity(), "dd_dialog_fullscreen"));
        dialog.setTitle(hintMsg);
        dialog.getWindow().setWindowAnimations(ResourceUtils.getStyleId(ContextConstantUtils.getCurrentActivity(), "popwin_anim"));
        dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.setCallBack(new BaseWindow.CallBack() {
            @Override
            public void callback(CGError error) {
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).logLevel(CGLog.LogLevel.d).logs("showClearLoginStatusAllDevices callback!").build());
                // A non-null error ends the flow. A null error means the phone was bound, so the
                // clear-status window follows.
                if(error != null) {
                    callback.onResult(error);
                } else {
                    // 切到下一个弹窗
                    showClearLoginStatusWindow(callback);
                }
            }
        });
        dialog.show();
        WindowManagerCN.getInstance().addDialog(DialogId.BindPhone,dialog);
    }

    /**
     * Sends the token as "code" with game id, current fpid and session key. The caller's listener
     * gets the raw response.
     */
    public void destroySession(String token, RequestHelper.OnRequestListener listener){
        HashMap<String, String> parms = new HashMap<>();
        parms.put("method", "destroySession");
        parms.put("game_id",ContextConstantUtils.getGameId());
        parms.put("code", token);
        parms.put("fpid",getSession().getFpid());
        parms.put("session_key", ContextConstantUtils.getSessionKey());
        RequestHelper.request(parms, listener);
    }

    /**
     * 登录相关参数
     * @throws JSONException
     */
    public void addLoginParams(JSONObject result,Map<String, String> params) throws JSONException {
        // Only keys present in the SDK result are copied. Both are optional for the account server
        // request.
        if(result.has("mac_key")) {
            params.put("mac_key", result.getString("mac_key"));
        }
        if(result.has("kid")) {
            params.put("kid", result.getString("kid"));
        }
    }

    /**
     * Static, so it is set when the class loads, before initialize runs, even though it is
     * declared at the end.
     */
    private static String MOBILE_PARTTEN_TAG = "mobile_partten_tag";

}
