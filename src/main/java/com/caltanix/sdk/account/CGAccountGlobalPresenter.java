/*
 * Coordinates the account module's user flows from one instance that is built eagerly. initialize
 * reads the JSON config into fields and local storage. The public methods start login, sign-up,
 * bind, password reset and email-code flows, and most of the real requests go to the
 * GlobalIPresenter created in the constructor. Results come back through the on... methods, which
 * store login state (recent user id, session key, login span) and then report to the one
 * CGAccount.Delegate set by setDelegate. Most of those paths call the delegate without a null
 * check, so it must be set before any flow starts. The Googlepgs paths first fetch the player uid,
 * ask the server which fpid owns it, and then pick a login, a guest fallback, a bind, or a
 * switch-status report.
 */
package com.caltanix.sdk.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.caltanix.sdk.CGCallback;
import com.caltanix.sdk.CGDataControl;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.CGResultCallback;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.account.bean.CountryCallingCodeBean;
import com.caltanix.sdk.account.bean.MobileLoginBean;
import com.caltanix.sdk.account.bean.SessionSocialDetail;
import com.caltanix.sdk.account.cgid.CGIDCommonUtils;
import com.caltanix.sdk.account.cgid.CGIDRequest;
import com.caltanix.sdk.account.cgid.CGIdHelper;
import com.caltanix.sdk.account.cgid.bean.CGIDInfoBean;
import com.caltanix.sdk.account.cgsid.CGSIDAccountServiceImpl;
import com.caltanix.sdk.account.removal.global.CGRemoveAccountManager;
import com.caltanix.sdk.account.webshop.CGWebShopManager;
import com.caltanix.sdk.api.CGMinorPrivacyService;
import com.caltanix.sdk.api.CGSIDAccountService;
import com.caltanix.sdk.api.model.CGSIDCode;
import com.caltanix.sdk.domain.CGDomainConnectivityCheckCallback;
import com.caltanix.sdk.domain.CGDomainConnectivityChecker;
import com.caltanix.sdk.domain.CGDomainConnectivityInfo;
import com.caltanix.sdk.dynamicproxy.ApiAnnotation;
import com.caltanix.sdk.internal.JobQueue;
import com.caltanix.sdk.service.ServiceManager;
import com.caltanix.sdk.shortlink.CGBuildShortLinkType;
import com.caltanix.sdk.unity3d.CGAccountWrapper;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.LanguageResourceUtils;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.PermissionUtil;
import com.caltanix.sdk.utils.ResourceUtils;
import com.caltanix.sdk.utils.RuntimeConstantsUtils;
import com.caltanix.sdk.utils.VerificationTool.VerificationUtils;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CGAccountGlobalPresenter implements CGAccountInterface {
  private static final String SUB_MODULE_VERSION = String.format("%s.%s", "0.0.1", 1);
  private static final String MODULE_TAG = "ACCOUNT";
  /**
   * LOGIN_PARAMS is the local-storage key of the saved login status. confirmLogin reads a HashMap
   * from it to replay a login, and clearLoginStatus wipes it. LOGIN_ACTION is the action name used
   * by requestLoginEmailVerificationCode.
   */
  public static final String LOGIN_ACTION = "login";
  public static final String LOGIN_PARAMS = "login_params";
  private static final String LOG_TAG = CGAccountGlobalPresenter.class.getSimpleName();
  /**
   * Name of the log span that beforeLoginSuccess opens and beforeLogout closes, so one span covers
   * one logged-in period.
   */
  private static final String LOGIN = "login";
  /**
   * Event and method names for the begin, success and fail log events. beginCustomGuidLoginRum
   * copies the two custom-GUID pairs into the pending fields. loginWithToken uses the token pair
   * directly.
   */
  private static final String LOGIN_GUEST_WITH_CUSTOM_GUID_EVENT = "login_guest_with_custom_guid";
  private static final String LOGIN_GUEST_WITH_CUSTOM_GUID_METHOD = "loginGuestWithCustomGUID";
  private static final String LOGIN_PGS_PRIOR_WITH_CUSTOM_GUID_EVENT = "login_pgs_prior_with_custom_guid";
  private static final String LOGIN_PGS_PRIOR_WITH_CUSTOM_GUID_METHOD = "loginPGSPriorWithCustomGUID";
  private static final String LOGIN_WITH_TOKEN_EVENT = "login_with_token";
  private static final String LOGIN_WITH_TOKEN_METHOD = "loginWithToken";

  /**
   * Action names given to presenter.requestEmailVerificationCode: BIND_ACTION for bind-code
   * requests and REMOVE_USER_ACTION for delete-account code requests.
   */
  public static final String BIND_ACTION = "bind";
  public static final String REMOVE_USER_ACTION = "remove_user";

  /**
   * Both URLs survive across initialize calls because they are only overwritten when their keys
   * are present. The CGID helper is initialised only once both are non-empty, and that can include
   * values kept from an earlier call.
   */
  private String cgidSeverUrl;
  private String cgidResourceUrl;
  /**
   * Set to true just before the PGS-prior flow asks the presenter to bind Googlepgs for a
   * logged-in user who has no player id stored for the current fpid.
   */
  protected boolean bindNeedLoginCallback = false;
  /**
   * Set to true right before each fallback to an Express login, which happens when the server
   * cannot match the PGS player to an fpid.
   */
  protected boolean needGuestFirst = false; //是否需要先游客登录
  /**
   * Read only when silent sign-in is unavailable. When true, loginWithPGSPriorInternal clears it
   * and goes on to the interactive PGS social login once, instead of stopping with
   * NEED_SHOW_LOGIN_UI.
   */
  protected boolean jumpPGSFirst = false; //是否优先跳过静默登录
  /**
   * Static, so the value applied by initialize is read through the class rather than the instance.
   * It stays true unless show_logo is configured.
   */
  public static boolean showLogo = true;

  /**
   * Static queue that runJobsInQueue drains.
   */
  private static final JobQueue jobQueue = new JobQueue();
  /**
   * Marks a bind that onOpenSession started because the forced-binding deadline passed.
   * onBindAccountSuccess and onBindAccountError reset it, and while it is set they report a login
   * success instead of a bind result.
   */
  private boolean forceBindingFlag;
  /**
   * Receives the results of PermissionUtil.REQUEST_JS_CODE permission requests. It is set through
   * registerRequestPermissionListenerForJs, and each later registration replaces it.
   */
  private static PermissionUtil.OnRequestPermissionListener permissionListenerForJs = null;

  /**
   * Defaults that stay in effect when initialize finds no matching key. A key that is present
   * overwrites its field, and an absent key leaves the current value, including one set by an
   * earlier initialize call.
   */
  private boolean enableWelcomeMessage = true;
  private boolean enableForceBinding = false;
  /**
   * Default of 259200000 ms, which is 72 hours. When both binding keys are configured, initialize
   * replaces it with force_binding_after_seconds times 1000, so 86400 seconds gives 86400000 ms.
   */
  private long forceBindingAfterMillis = 259200000L;
  private boolean enableBindAccountInUserCenter = true;
  private boolean enableSwitchAccountInUserCenter = true;
  private boolean enableLogoutInUserCenter = true;
  private boolean enableChangePassword = true;
  private boolean enableFanpage = false;
  private String fanpageUrl;
  private boolean enableCheckSession = true;

  /**
   * Created in the constructor with this instance as its owner. Most requests below are forwarded
   * to it.
   */
  public GlobalIPresenter presenter;
  /**
   * Single receiver of results. setDelegate replaces it; it does not add another one.
   */
  private CGAccount.Delegate delegate;

  /**
   * Last login type and parameters passed to loginInternal. onOpenSession replays them when the
   * opened session is not active. A null type there falls back to login(), which runs the
   * module-initialised check again.
   */
  private CGAccountType tempAccountType;
  private Map<String, String> tempParameters;
  /**
   * Holds passport_client_new_api_endpoint from initialize. When it is empty, the first
   * mobile_domain_list entry becomes the passport endpoint instead.
   */
  public String passporturl = null;
  public String passporturlBackup = null;
  public boolean showEmail = true;
  public boolean showGuest = true;


  public boolean policyEnable = false;
  public String vipMallDomain = "";
  public String vipMallSetSessionInfoPath = "";

  /**
   * Built when the class loads, so the presenter and the CGSIDAccountService registration already
   * exist before the first getInstance call returns.
   */
  private static CGAccountGlobalPresenter instance = new CGAccountGlobalPresenter();
  /**
   * Event and method of the custom-GUID login whose begin event is still open. Both are null when
   * no such login is pending.
   */
  private String customGuidLoginRumEvent;
  private String customGuidLoginRumMethod;

  public static CGAccountGlobalPresenter getInstance() {
    return instance;
  }

  /**
   * Private so the eager instance is the only one. Registering the service here lets
   * ServiceManager resolve CGSIDAccountService from the moment this class is loaded.
   */
  private CGAccountGlobalPresenter() {
    presenter = new CGAccountPresenter(this);
    ServiceManager.register(CGSIDAccountService.class, new CGSIDAccountServiceImpl());
  }

  /**
   * Removes the login status saved under LOGIN_PARAMS for the current activity. It is called from
   * onLogout and when the user declines a repeated login in confirmLogin.
   */
  private void clearLoginStatus() {
    LocalStorageUtils.wipe(ContextConstantUtils.getCurrentActivity(), LOGIN_PARAMS);
  }

  /**
   * Applies the module's JSON config, key by key, in the order below. getString, getBoolean,
   * getJSONArray and getLong throw JSONException on a value of the wrong type. The exception
   * leaves every later key unapplied and propagates out of initialize.
   */
  @Override
  public void initialize(JSONObject parameters) throws Exception {
    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).module(CGNormalReportLog.ACCOUNT_MODULE).logLevel(
            CGLog.LogLevel.d).logs(String.format("Module:%s,Version:%s", LOG_TAG, SUB_MODULE_VERSION)).build());

    // The explicit endpoint is applied first. An empty string is still stored in passporturl but
    // is not applied, which lets the domain-list fallback below take over.
    if (parameters.has("passport_client_new_api_endpoint")) {
      passporturl = parameters.getString("passport_client_new_api_endpoint");
      if (!TextUtils.isEmpty(passporturl)) {
        RuntimeConstantsUtils.setPassportClientEndpoint(passporturl);
      }
    }

    // optString returns an empty string for a missing key, so both values are reset on every call
    // when their keys are absent.
    vipMallDomain = parameters.optString("mobile_vip_mall_domain");
    vipMallSetSessionInfoPath = parameters.optString("mobile_vip_mall_set_session_info_path");

    // With a non-empty domain list, the first entry becomes the endpoint only when no explicit
    // endpoint was given. The connectivity check is registered either way. When its callback
    // reports a non-empty URL without an error, that URL replaces the endpoint, even one set
    // explicitly.
    if (parameters.has("mobile_domain_list")){
      JSONArray array = parameters.getJSONArray("mobile_domain_list");

      List<String> domain_list = new ArrayList<>();
      for(int i = 0; i < array.length(); i++) {
        domain_list.add(array.getString(i));
      }

      if (domain_list.size() > 0 ){

        if (TextUtils.isEmpty(passporturl)) {
          RuntimeConstantsUtils.setPassportClientEndpoint(domain_list.get(0));
        }

        CGDomainConnectivityInfo domainConnectivityInfo = new CGDomainConnectivityInfo(
                domain_list,
                CGNormalReportLog.ACCOUNT_MODULE,
                new CGDomainConnectivityCheckCallback() {
                  @Override
                  public void domainConnectivityCheckCallback(CGError e, String url, String domain) {
                    // An error is only logged and leaves the endpoint as it was. A success with an
                    // empty URL is ignored as well.
                    if (e != null) {
                      String msg = e.toJsonString();
                      LogUtil.terminal(
                              LogUtil.LogType.e,
                              null,
                              LOG_TAG,
                              "Account global DomainConnectivityCheck error:" + msg);
                    } else {
                      if (!TextUtils.isEmpty(url)) {
                        RuntimeConstantsUtils.setPassportClientEndpoint(url);
                      }
                    }
                  }
                });

        CGDomainConnectivityChecker.getInstance().registerDomainConnectivityInfo(domainConnectivityInfo);
      }
    }

    if (parameters.has("enable_welcome_msg")) {
      enableWelcomeMessage = parameters.getBoolean("enable_welcome_msg");
      LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).module(CGNormalReportLog.ACCOUNT_MODULE).logLevel(
              CGLog.LogLevel.d).logs("enable_welcome_msg:" + enableWelcomeMessage).build());
    } else {
      LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).module(CGNormalReportLog.ACCOUNT_MODULE).logLevel(
              CGLog.LogLevel.d).logs("enable_welcome_msg not in ").build());
    }
    if (parameters.has("show_logo")) {
      showLogo = parameters.getBoolean("show_logo");
    }
    // force_binding_after_seconds is only read inside this branch, so on its own it leaves the
    // 72-hour default in place.
    if (parameters.has("enable_force_binding_window")) {
      enableForceBinding = parameters.getBoolean("enable_force_binding_window");
      if (parameters.has("force_binding_after_seconds")) {
        forceBindingAfterMillis = parameters.getLong("force_binding_after_seconds") * 1000;
      }
    }
    if (parameters.has("enable_bind_account")) {
      enableBindAccountInUserCenter = parameters.getBoolean("enable_bind_account");
    }
    if (parameters.has("enable_switch_account")) {
      enableSwitchAccountInUserCenter = parameters.getBoolean("enable_switch_account");
    }
    if (parameters.has("enable_change_password")) {
      enableChangePassword = parameters.getBoolean("enable_change_password");
    }
    if (parameters.has("enable_logout")) {
      enableLogoutInUserCenter = parameters.getBoolean("enable_logout");
    }
    // Both keys must be present. With only one of them, fanpage keeps its previous state and
    // fanpageUrl keeps its previous value.
    if (parameters.has("enable_fanpage") && parameters.has("fanpage_url")) {
      enableFanpage = parameters.getBoolean("enable_fanpage");
      fanpageUrl = parameters.getString("fanpage_url");
    }
    if (parameters.has("enable_check_session")) {
      enableCheckSession = parameters.getBoolean("enable_check_session");
    }
    if (parameters.has("show_email")) {
      showEmail = parameters.getBoolean("show_email");
    }

    if (parameters.has("cgid_resource_url")) {
      cgidResourceUrl = parameters.getString("cgid_resource_url");
    }

    if (parameters.has("cgid_sever_url")) {
      cgidSeverUrl = parameters.getString("cgid_sever_url");
    }

    // Runs only when both URLs are non-empty, so supplying just one of the two keys does not
    // initialise the CGID helper.
    if (!TextUtils.isEmpty(cgidResourceUrl) && !TextUtils.isEmpty(cgidSeverUrl)) {
      CGIdHelper.getInstance().CaltaNixCgidInited(cgidResourceUrl, cgidSeverUrl);
    }

    if (parameters.has("show_guest")) {
      showGuest = parameters.getBoolean("show_guest");
    }

    // The alias and custom_logo_enable entries are saved or wiped on every call. Dropping a key
    // from the config therefore also clears the value stored by a previous initialize.
    if (parameters.has("caltanix_id_alias")) {
      String caltanixIdAlias = parameters.getString("caltanix_id_alias");
      LocalStorageUtils.save(ContextConstantUtils.getCurrentActivity(), "caltanix_id_alias", caltanixIdAlias);
    } else {
      LocalStorageUtils.wipe(ContextConstantUtils.getCurrentActivity(), "caltanix_id_alias");
    }
    if (parameters.has("custom_logo_enable")) {
      boolean isCustomLogoEnable = parameters.getBoolean("custom_logo_enable");
      LocalStorageUtils.save(ContextConstantUtils.getCurrentActivity(), "custom_logo_enable", isCustomLogoEnable);
    } else {
      LocalStorageUtils.wipe(ContextConstantUtils.getCurrentActivity(), "custom_logo_enable");
    }

    //set payload config
    CGWebShopManager.getInstance().setPayloadConfig(parameters,  CGBuildShortLinkType.CGBuildShortLinkTypeWebShop);
  }

  @Override
  public void setDelegate(CGAccount.Delegate delegate) {
    this.delegate = delegate;
  }

  public CGAccount.Delegate getDelegate() {
    return this.delegate;
  }

  @Override
  public void bindSocialInfo(boolean autoAwardQuest) {
    presenter.bindSocialInfo(autoAwardQuest);
  }

  /**
   * Login without a type. Before the module is initialised it refuses with SdkNotInstall,
   * reporting to both the VerificationUtils hook and the delegate. Otherwise it starts
   * loginInternal with a null type and null parameters.
   */
  @Override
  public void login() {
    if (!CGAccount.getInstance().isModuleInitialized()) {
      VerificationUtils.FunctionSendToPc("result", "onLoginError:" + CGError.SdkNotInstall.toJsonString(), 0);
      delegate.onLoginError(CGError.SdkNotInstall);
      return;
    }
    login(null, null);
  }



  /**
   * For Googlepgs the stored conflict player id is wiped first, so a later PGS-prior run starts
   * its conflict check afresh. Other types go straight to loginInternal.
   */
  @Override
  public void login(final CGAccountType accountType) {
    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
            .module(CGNormalReportLog.ACCOUNT_MODULE)
            .logType(CGLog.LogType.rum)
            .logLevel(CGLog.LogLevel.d)
            .methodName("login(CGAccountType accountType)")
            .logs("Login:" + accountType)
            .build());

    if (CGAccountType.Googlepgs.equals(accountType)){
      LocalStorageUtils.wipe(ContextConstantUtils.getActiveContext(), "conflict_pgs_id");
    }

    if (CGAccountType.Googlepgs.equals(accountType)) {
      // The uid from the social login is joined with the type's social platform as "platform:uid";
      // platform P and uid 123 give "P:123". The server then says whether that identifier already
      // has an fpid. A known player logs in as Googlepgs. An unknown one falls back to an Express
      // login with needGuestFirst set.
      CGDataControl.loginSocial(accountType.getSocialType().toLowerCase(), new CGCallback() {
        @Override
        public void onSuccess(JSONObject socialJson) {
          try {
            String uid = socialJson.getString("uid");
            String socialIdentifier = String.format("%s:%s", accountType.getSocialPlatform(), uid);

            presenter.checkSocialwithFpid(socialIdentifier , new CGCallback() {
              @Override
              public void onSuccess(JSONObject message) {
                innerLogin(accountType);
              }

              @Override
              public void onError(CGError error) {
                needGuestFirst = true;
                innerLogin(CGAccountType.Express);
              }
            });
          }
          catch (Exception e){
            // Reached when socialJson has no uid. The delegate is asked to show the login UI, with
            // the current login state as the logout hint.
            e.printStackTrace();
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .module(CGNormalReportLog.ACCOUNT_MODULE)
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.d)
                    .methodName("loginWithPGSPrior")
                    .logs(String.format("CGSwitchAccountStatus(%s)  needlogout(%s), currentFpid(%s)",CGSwitchAccountStatus.NEED_SHOW_LOGIN_UI.name(),isUserLoggedIn(),""))
                    .build());
            notifySwitchPGSAccountStatus(CGSwitchAccountStatus.NEED_SHOW_LOGIN_UI,null, isUserLoggedIn(),null,null);
          }
        }

        @Override
        public void onError(CGError error) {
          LogUtil.terminal(
                  new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                          .subModule(CGNormalReportLog.GLOBAL_MODULE)
                          .logType(CGLog.LogType.rum)
                          .logLevel(CGLog.LogLevel.e)
                          .errorCode(error.getErrCode())
                          .methodName("login(PGS)")
                          .logs(String.format("PGS get social info fail:(%s)",error.toJsonString()))
                          .build());
          // A failed social login goes to the delegate unchanged, and no fallback login is tried.
          delegate.onLoginError(error);
        }
      });
    } else {
      innerLogin(accountType);
    }
  }

  /**
   * Tells whether the given social account belongs to the logged-in user. The callback gets an
   * object with fpid and isVerify. isVerify is true when the fpid the server returns for
   * "platform:uid" equals the current session's fpid. Errors from the social login or the server
   * lookup are passed on. A null callback ends the call after one log line. A logged-out user gets
   * UserNotLoggedIn before any social login is started.
   */
  @Override
  public void verifyLoginAccountSocialBinding(final CGAccountType type, final CGCallback callback) {
    if(callback == null){
      LogUtil.terminal(
              new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                      .module(CGNormalReportLog.ACCOUNT_MODULE)
                      .logLevel(CGLog.LogLevel.d)
                      .logs("callback is null")
                      .build());
      return;
    }

    if (!isUserLoggedIn()){
      LogUtil.terminal(
              new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                      .module(CGNormalReportLog.ACCOUNT_MODULE)
                      .logLevel(CGLog.LogLevel.d)
                      .logs(String.format("verifyLoginAccountSocialBinding.error %s",CGError.UserNotLoggedIn.toJsonString()))
                      .build());
      callback.onError(CGError.UserNotLoggedIn);
      return;
    }

    CGDataControl.loginSocial(type.getSocialType().toLowerCase(), new CGCallback() {

      @Override
      public void onSuccess(JSONObject socialJson) {
        // optString keeps a missing uid from throwing; it becomes an empty id inside the
        // identifier.
        final String uid = socialJson.optString("uid", "");
        String socialIdentifier = String.format("%s:%s", type.getSocialPlatform(), uid);

        presenter.checkSocialwithFpid(socialIdentifier, new CGCallback() {
          @Override
          public void onSuccess(JSONObject message) {

            String fpidForUid = message.optString("fpid", "");
            String currentFpid = getSession().getFpid();

            LogUtil.terminal(
                    new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                            .module(CGNormalReportLog.ACCOUNT_MODULE)
                            .logLevel(CGLog.LogLevel.d)
                            .logs(String.format("verifyLoginAccountSocialBinding.uid id(%s) has fpid(%s), currentFpid(%s)", uid,fpidForUid, currentFpid))
                            .build());

            JSONObject jsonObject = new JSONObject();
            try {
              jsonObject.put("fpid", fpidForUid);
              // fpidForUid defaults to an empty string, so the comparison never runs on null. The
              // empty catch means the callback still receives the object.
              jsonObject.put("isVerify", fpidForUid.equals(currentFpid));
            } catch (JSONException e) {
            }
            callback.onSuccess(jsonObject);
          }

          @Override
          public void onError(CGError error) {
            LogUtil.terminal(
                    new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                            .module(CGNormalReportLog.ACCOUNT_MODULE)
                            .logLevel(CGLog.LogLevel.e)
                            .logType(CGLog.LogType.rum)
                            .methodName("verifyLoginAccountSocialBinding")
                            .logs(String.format("verifyLoginAccountSocialBinding.checkSocialwithFpid onError: %s",error.toJsonString()))
                            .build());
            callback.onError(error);
          }
        });

      }

      @Override
      public void onError(CGError error) {
        LogUtil.terminal(
                new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                        .module(CGNormalReportLog.ACCOUNT_MODULE)
                        .logLevel(CGLog.LogLevel.e)
                        .logType(CGLog.LogType.rum)
                        .methodName("verifyLoginAccountSocialBinding")
                        .logs(String.format("verifyLoginAccountSocialBinding onError: %s",error.toJsonString()))
                        .build());
        callback.onError(error);
      }
    });
  }

  /**
   * Same as loginInternal with no parameters. The PGS flows use it for the Googlepgs and Express
   * logins they choose.
   */
  private void innerLogin(final CGAccountType type) {
    loginInternal(type, null);
  }

  /**
   * An empty GUID goes to the delegate as WrongLoginParams, and no begin event is logged on this
   * path. Otherwise the GUID is saved under CG_custom_guid in local storage before
   * login(Googlepgs) starts.
   */
  @Override
  public void loginPGSWithCustomGUID(String customGUID) {
    if(TextUtils.isEmpty(customGUID)){
      LogUtil.terminal(new CGNormalReportLog
              .Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
              .logType(CGLog.LogType.rum)
              .subModule(CGNormalReportLog.GLOBAL_MODULE)
              .logLevel(CGLog.LogLevel.e)
              .methodName("loginPGSWithCustomGUID_error")
              .eTag(customGUID)
              .logs("loginPGSWithCustomGUID_error:" + customGUID)
              .build());
      delegate.onLoginError(CGError.WrongLoginParams);
      return;
    }

    LogUtil.terminal(new CGNormalReportLog
            .Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
            .logType(CGLog.LogType.rum)
            .subModule(CGNormalReportLog.GLOBAL_MODULE)
            .logLevel(CGLog.LogLevel.d)
            .methodName("loginPGSWithCustomGUID_start")
            .eTag(customGUID)
            .logs("loginPGSWithCustomGUID_start:" + customGUID)
            .build());
    LocalStorageUtils.save(ContextConstantUtils.getActiveContext(),"CG_custom_guid",customGUID);
    login(CGAccountType.Googlepgs);
  }

  /**
   * The begin event is opened before validation, so the WrongLoginParams path closes it as failed
   * through onLoginError. A valid GUID is saved under CG_custom_guid, and then the PGS-prior flow
   * runs.
   */
  @Override
  public void loginPGSPriorWithCustomGUID(String customGUID) {
    beginCustomGuidLoginRum(LOGIN_PGS_PRIOR_WITH_CUSTOM_GUID_EVENT, LOGIN_PGS_PRIOR_WITH_CUSTOM_GUID_METHOD, "guid", customGUID);
    if (TextUtils.isEmpty(customGUID)) {
      onLoginError(CGError.WrongLoginParams);
      return;
    }
    LocalStorageUtils.save(ContextConstantUtils.getActiveContext(),"CG_custom_guid",customGUID);
    loginWithPGSPriorInternal();
  }

  @Override
  public void loginWithPGSPrior() {
    loginWithPGSPriorInternal();
  }

  protected void continueLoginWithPGSPrior() {
    loginWithPGSPriorInternal();
  }

  /**
   * Tries Googlepgs first. Depending on login state and on what the server knows about the player,
   * it logs in, falls back to a guest login, binds, or reports a CGSwitchAccountStatus so the game
   * can decide. Each outcome reaches the delegate either as a login callback or through
   * onSwitchPGSAccountStatus.
   */
  private void loginWithPGSPriorInternal() {
    LogUtil.terminal(new CGNormalReportLog
            .Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
            .module(CGNormalReportLog.ACCOUNT_MODULE)
            .logType(CGLog.LogType.rum)
            .logLevel(CGLog.LogLevel.d)
            .methodName("loginWithPGSPrior")
            .logs("start loginWithPGSPrior")
            .build());
    if (!CGAccount.getInstance().isModuleInitialized()) {
      LogUtil.terminal(new CGNormalReportLog
              .Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
              .logType(CGLog.LogType.rum)
              .subModule(CGNormalReportLog.GLOBAL_MODULE)
              .logLevel(CGLog.LogLevel.e)
              .errorCode(CGError.SdkNotInstall.getErrCode())
              .methodName("loginWithPGSPrior")
              .logs("loginWithPGSPrior:" + CGError.SdkNotInstall.toJsonString())
              .build());
      onLoginError(CGError.SdkNotInstall);
      return;
    }

    // When silent sign-in is not possible, NEED_SHOW_LOGIN_UI is reported unless jumpPGSFirst is
    // set. The flag is one-shot: it is cleared here, so the next run without it stops at this
    // point again.
    if (!CGAccountWrapper.canGoogleSilentLogin()) {
      LogUtil.terminal(new CGNormalReportLog
              .Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
              .module(CGNormalReportLog.ACCOUNT_MODULE)
              .logType(CGLog.LogType.rum)
              .logLevel(CGLog.LogLevel.d)
              .methodName("loginWithPGSPrior")
              .logs("canGooglePGSSign : false")
              .build());
      if (!jumpPGSFirst) {
        notifySwitchPGSAccountStatus(CGSwitchAccountStatus.NEED_SHOW_LOGIN_UI,null, isUserLoggedIn(),null,null);
        return;
      }
      jumpPGSFirst = false;
    }
    CGDataControl.loginSocial(CGAccountType.Googlepgs.getSocialType().toLowerCase(), new CGCallback() {
      @Override
      public void onSuccess(final JSONObject socialJson) {
        try {
          final String playerId = socialJson.getString("uid");
          // Player id saved for the current session's fpid, read from the key "<fpid>_pgs_id";
          // fpid 42 gives "42_pgs_id". An empty string means none is stored. The value is read
          // once, before the asynchronous server lookup.
          String currentPlayerId = LocalStorageUtils.retrieve(ContextConstantUtils.getActiveContext(), String.format("%s_pgs_id",getSession().getFpid()),"");

          String socialIdentifier = String.format("%s:%s", CGAccountType.Googlepgs.getSocialPlatform(), playerId);

          presenter.checkSocialwithFpid(socialIdentifier, new CGCallback() {
            @Override
            public void onSuccess(JSONObject message) {
              try {
                final String playerFpid = message.getString("fpid");

                // A logged-in user has four cases. If the PGS player equals the one stored for
                // this fpid, the cached session is suggested. If no conflict is on record, this
                // player is recorded and the user is asked to choose. If the same player was
                // already recorded as a conflict, the current session is reported as a login
                // success. If a different player is found, it replaces the recorded conflict and
                // the user is asked again.
                if (isUserLoggedIn()) {
                  LogUtil.terminal(new CGNormalReportLog
                          .Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                          .module(CGNormalReportLog.ACCOUNT_MODULE)
                          .logType(CGLog.LogType.rum)
                          .logLevel(CGLog.LogLevel.d)
                          .methodName("loginWithPGSPrior")
                          .logs(String.format("User has already logged in, try to logout first.playerid(%s) has fpid(%s), currentFpid(%s)",playerId,playerFpid, getSession().getFpid()))
                          .build());
                  String cacheFpid = getSession().getFpid();
                  // Same player as the one linked to the current fpid: SHOULD_LOGIN_CACHE with the
                  // Cache type, and no logout on error.
                  if( currentPlayerId.equals(playerId)){
                    LogUtil.terminal(
                            new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                                    .module(CGNormalReportLog.ACCOUNT_MODULE)
                                    .logType(CGLog.LogType.rum)
                                    .logLevel(CGLog.LogLevel.d)
                                    .methodName("loginWithPGSPrior")
                                    .logs(String.format("CGSwitchAccountStatus(%s)  needlogout(false), currentFpid(%s)",CGSwitchAccountStatus.SHOULD_LOGIN_CACHE.name(), cacheFpid))
                                    .build());
                    notifySwitchPGSAccountStatus(CGSwitchAccountStatus.SHOULD_LOGIN_CACHE,CGAccountType.Cache, false,cacheFpid,null);
                    return;
                  }

                  String conflictPlayerId = LocalStorageUtils.retrieve(ContextConstantUtils.getActiveContext(), "conflict_pgs_id","");
                  if (TextUtils.isEmpty(conflictPlayerId)){
                    LogUtil.terminal(
                            new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                                    .module(CGNormalReportLog.ACCOUNT_MODULE)
                                    .logType(CGLog.LogType.rum)
                                    .logLevel(CGLog.LogLevel.d)
                                    .methodName("loginWithPGSPrior")
                                    .logs(String.format("conflictPlayerId is null:CGSwitchAccountStatus(%s)  needlogout(false), currentFpid(%s)",CGSwitchAccountStatus.USER_CHOOSE_SWITCH_PGS.name(),cacheFpid))
                                    .build());
                    // Recording the player makes a second run with the same player take the
                    // login-success branch below instead of asking again. login(Googlepgs) wipes
                    // this record.
                    LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), "conflict_pgs_id",playerId);
                    notifySwitchPGSAccountStatus(CGSwitchAccountStatus.USER_CHOOSE_SWITCH_PGS,CGAccountType.Googlepgs,true, cacheFpid,playerFpid);
                    return;
                  }

                  if (conflictPlayerId.equals(playerId)){
                    LogUtil.terminal(
                            new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                                    .module(CGNormalReportLog.ACCOUNT_MODULE)
                                    .logLevel(CGLog.LogLevel.d)
                                    .methodName("loginWithPGSPrior")
                                    .logs(String.format("conflictPlayerId.equals(uid) (%s)",playerId))
                                    .build());
                    onLoginSuccess(getSession());

                  }else {
                    LogUtil.terminal(
                            new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                                    .module(CGNormalReportLog.ACCOUNT_MODULE)
                                    .logType(CGLog.LogType.rum)
                                    .logLevel(CGLog.LogLevel.d)
                                    .methodName("loginWithPGSPrior")
                                    .logs(String.format("conflictPlayerId != uid:CGSwitchAccountStatus(%s)  needlogout(false), currentFpid(%s) uid(%s)",CGSwitchAccountStatus.USER_CHOOSE_SWITCH_PGS.name(), cacheFpid,playerId))
                                    .build());
                    LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), "conflict_pgs_id",playerId);
                    notifySwitchPGSAccountStatus(CGSwitchAccountStatus.USER_CHOOSE_SWITCH_PGS,CGAccountType.Googlepgs,true, cacheFpid,playerFpid);
                  }
                } else {
                  // Not logged in, and the server knows the player, so a normal Googlepgs login
                  // follows.
                  innerLogin(CGAccountType.Googlepgs);
                }
              }
              catch (JSONException e) {
                e.printStackTrace();
                // A reply without fpid is reported as a parse failure through onLoginError, which
                // also closes any pending custom-GUID event.
                onLoginError(CGError.FailedToParseAccountResponse);
              }
            }

            @Override
            public void onError(CGError error) {
              LogUtil.terminal(new CGNormalReportLog
                      .Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                      .logType(CGLog.LogType.rum)
                      .subModule(CGNormalReportLog.GLOBAL_MODULE)
                      .logLevel(CGLog.LogLevel.e)
                      .errorCode(error.getErrCode())
                      .methodName("loginWithPGSPrior")
                      .logs(String.format("PGS loginSocial error(%s) ", error.toJsonString()))
                      .build());
              // The server lookup failed. A logged-in user with no stored player id gets the
              // player bound to the current account, with bindNeedLoginCallback set first. A
              // logged-in user who has a stored player id gets PCG_CONFLICT_SHOULD_LOGIN_CACHE. A
              // logged-out user falls back to a guest Express login.
              if (isUserLoggedIn()) {
                if( TextUtils.isEmpty(currentPlayerId)){
                  bindNeedLoginCallback = true;
                  presenter.bindPGS();
                }else {
                  LogUtil.terminal(
                          new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                                  .module(CGNormalReportLog.ACCOUNT_MODULE)
                                  .logType(CGLog.LogType.rum)
                                  .logLevel(CGLog.LogLevel.d)
                                  .methodName("loginWithPGSPrior")
                                  .logs(String.format("CGSwitchAccountStatus(%s)  needlogout(false), currentFpid(%s), playerId:(%s)",CGSwitchAccountStatus.PCG_CONFLICT_SHOULD_LOGIN_CACHE.name(),"",currentPlayerId))
                                  .build());
                  notifySwitchPGSAccountStatus(CGSwitchAccountStatus.PCG_CONFLICT_SHOULD_LOGIN_CACHE,CGAccountType.Cache, false,"","");
                }
              } else {
                needGuestFirst = true;
                innerLogin(CGAccountType.Express);
              }
            }
          });
        }
        catch (Exception e){
          // Reached when the social result has no uid. The delegate is asked to show the login UI
          // instead.
          e.printStackTrace();
          LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                  .module(CGNormalReportLog.ACCOUNT_MODULE)
                  .logType(CGLog.LogType.rum)
                  .logLevel(CGLog.LogLevel.d)
                  .methodName("loginWithPGSPrior")
                  .logs(String.format("CGSwitchAccountStatus(%s)  needlogout(%s), currentFpid(%s)",CGSwitchAccountStatus.NEED_SHOW_LOGIN_UI.name(),isUserLoggedIn(),""))
                  .build());
          notifySwitchPGSAccountStatus(CGSwitchAccountStatus.NEED_SHOW_LOGIN_UI,null, isUserLoggedIn(),null,null);
        }
      }

      @Override
      public void onError(CGError error) {
        // Closes the pending custom-GUID event as failed, which clears it. NEED_SHOW_LOGIN_UI then
        // goes straight to the delegate.
        finishCustomGuidLoginRumFailed(error);
        LogUtil.terminal(new CGNormalReportLog
                .Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                .subModule(CGNormalReportLog.GLOBAL_MODULE)
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.e)
                .errorCode(error.getErrCode())
                .methodName("loginWithPGSPrior")
                .logs(String.format("loginWithPGSPrior error :CGSwitchAccountStatus(%s)  needlogout(%s), currentFpid(%s)",CGSwitchAccountStatus.NEED_SHOW_LOGIN_UI.name(),isUserLoggedIn(),""))
                .build());
        delegate.onSwitchPGSAccountStatus(CGSwitchAccountStatus.NEED_SHOW_LOGIN_UI, null,isUserLoggedIn(),null,null);
      }
    });
  }

  /**
   * Each status report sent through here counts as the end of a custom-GUID login: any pending
   * begin event is closed as a success before the delegate gets the status.
   */
  private void notifySwitchPGSAccountStatus(
      CGSwitchAccountStatus status, CGAccountType accountType, boolean shouldLogoutOnError, String cacheFpid, String loggedInFpid) {
    finishCustomGuidLoginRumSuccess();
    delegate.onSwitchPGSAccountStatus(status, accountType, shouldLogoutOnError, cacheFpid,loggedInFpid);
  }

  /**
   * Packs the phone login into the parameter map the presenter expects, using the keys mobile,
   * password and csc.
   */
  @Override
  public void loginMobile(String phoneNumber, String countryCode, String password) {
    Map<String, String> parameters = new HashMap<String, String>();
    parameters.put("mobile", phoneNumber);
    parameters.put("password", password);
    parameters.put("csc", countryCode);
    login(CGAccountType.Mobile, parameters);
  }


  @Override
  public void login(CGAccountType accountType, Map<String, String> parameters) {
    loginInternal(accountType, parameters);
  }

  /**
   * Storing the type and parameters before the request lets onOpenSession retry the same login
   * when the session comes back inactive. A null type is passed on as it is.
   */
  private void loginInternal(CGAccountType accountType, Map<String, String> parameters) {
    this.tempAccountType = accountType;
    this.tempParameters = parameters;
    presenter.login(tempAccountType, tempParameters);
  }

  /**
   * Logs in with a token and reports only to the given callback: no delegate success and no
   * welcome popup. A null callback ends the call before any begin event is logged. Otherwise the
   * begin event records the token and social platform, and validation errors close it as failed.
   * On success the session state is stored, the session goes to the callback, and social info is
   * then refreshed with autoAwardQuest true.
   */
  @Override
  public void loginWithToken(String token, CGAccountType accountType, final CGLoginWithTokenCallback callback) {
    if (callback == null) {
      LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "Token 登录失败：callback 为空");
      return;
    }

    JsonObject parameters = new JsonObject();
    parameters.addProperty("token", token);
    parameters.addProperty("social_type", accountType == null ? "" : accountType.getSocialPlatform());
    LogUtilAccount.reportLogRumBegin(LOGIN_WITH_TOKEN_EVENT, LOG_TAG, LOGIN_WITH_TOKEN_METHOD, parameters, LOGIN_WITH_TOKEN_EVENT + " begin");

    CGError validationError = getTokenLoginValidationError(token, accountType);
    if (validationError != null) {
      finishTokenLoginWithError(validationError, callback);
      return;
    }

    presenter.loginWithToken(token, accountType, new CGResultCallback<CGLoginSession>() {
      @Override
      public void onSuccess(final CGLoginSession session) {
        // A null session counts as an unreadable response.
        if (session == null) {
          finishTokenLoginWithError(CGError.FailedToParseAccountResponse, callback);
          return;
        }

        // The type is set from the argument because checkSocialInfo reads it to choose its path.
        session.setAccountType(accountType);

        JsonObject parameters = new JsonObject();
        parameters.addProperty("account_status", accountType.name());
        LogUtilAccount.reportLogRumSuccess(LOGIN_WITH_TOKEN_EVENT, LOG_TAG, LOGIN_WITH_TOKEN_METHOD, parameters, LOGIN_WITH_TOKEN_EVENT + " success");
        updateLoginSessionState(session);
        callback.onSuccess(session);
        checkSocialInfo(session, true);
      }

      @Override
      public void onFailed(CGError error) {
        finishTokenLoginWithError(error, callback);
      }
    });
  }

  /**
   * Checks run in a fixed order and the first failure wins: empty token, missing type, a type
   * outside the three accepted constants, module not initialised, user already logged in. An empty
   * token together with a null type therefore yields WrongLoginParams, not UnknownAccountType.
   */
  private CGError getTokenLoginValidationError(String token, CGAccountType accountType) {
    if (TextUtils.isEmpty(token)) {
      return CGError.WrongLoginParams;
    }
    if (accountType == null) {
      return CGError.UnknownAccountType;
    }
    if (accountType != CGAccountType.Huawei
        && accountType != CGAccountType.Googlepgs
        && accountType != CGAccountType.Facebook) {
      return CGError.UnknownAccountType;
    }
    if (!CGAccount.getInstance().isModuleInitialized()) {
      return CGError.SdkNotInstall;
    }
    if (isUserLoggedIn()) {
      return CGError.UserAlreadyLoggedIn;
    }
    return null;
  }

  /**
   * A null error is replaced by ErrorUnspecific, so both the fail event and the callback get a
   * concrete error. loginWithToken checks that the callback is non-null before this can run.
   */
  private void finishTokenLoginWithError(CGError error, CGLoginWithTokenCallback callback) {
    CGError resolvedError = error == null ? CGError.ErrorUnspecific : error;
    LogUtilAccount.reportLogRumFailed(
        LOGIN_WITH_TOKEN_EVENT,
        LOG_TAG,
        LOGIN_WITH_TOKEN_METHOD,
        null,
        LOGIN_WITH_TOKEN_EVENT + " fail",
        resolvedError
    );
    callback.onFailed(resolvedError);
  }

  /**
   * Follows the PGS variant: begin event, WrongLoginParams for an empty GUID, the GUID saved under
   * CG_custom_guid, then an Express login. The begin event stays open until onLoginSuccess,
   * onLoginError or a switch-status report closes it.
   */
  @Override
  public void loginGuestWithCustomGUID(String customGUID) {
    beginCustomGuidLoginRum(LOGIN_GUEST_WITH_CUSTOM_GUID_EVENT, LOGIN_GUEST_WITH_CUSTOM_GUID_METHOD, "custom_guid", customGUID);
    if (TextUtils.isEmpty(customGUID)) {
      onLoginError(CGError.WrongLoginParams);
      return;
    }

    LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), "CG_custom_guid", customGUID);
    loginInternal(CGAccountType.Express, null);
  }

  /**
   * Only one custom-GUID login is tracked at a time. A second begin before the first finishes
   * overwrites the stored event and method, and the first event is then never closed.
   */
  private void beginCustomGuidLoginRum(String event, String method, String parameterKey, String parameterValue) {
    customGuidLoginRumEvent = event;
    customGuidLoginRumMethod = method;

    JsonObject parameters = new JsonObject();
    parameters.addProperty(parameterKey, parameterValue);
    LogUtilAccount.reportLogRumBegin(event, LOG_TAG, method, parameters, event + " begin");
  }

  /**
   * Copies and clears the pending pair before reporting, so each begin produces at most one
   * success or fail event. With nothing pending it returns at once.
   */
  private void finishCustomGuidLoginRumSuccess() {
    if (TextUtils.isEmpty(customGuidLoginRumEvent)) {
      return;
    }

    String event = customGuidLoginRumEvent;
    String method = customGuidLoginRumMethod;
    clearCustomGuidLoginRum();

    JsonObject parameters = new JsonObject();
    LogUtilAccount.reportLogRumSuccess(event, LOG_TAG, method, parameters, event + " success");
  }

  private void finishCustomGuidLoginRumFailed(CGError error) {
    if (TextUtils.isEmpty(customGuidLoginRumEvent)) {
      return;
    }

    String event = customGuidLoginRumEvent;
    String method = customGuidLoginRumMethod;
    clearCustomGuidLoginRum();
    LogUtilAccount.reportLogRumFailed(
        event,
        LOG_TAG,
        method,
        null,
        event + " fail",
        error == null ? CGError.ErrorUnspecific : error
    );
  }

  private void clearCustomGuidLoginRum() {
    customGuidLoginRumEvent = null;
    customGuidLoginRumMethod = null;
  }

  /**
   * Email sign-up through presenter.authenticate with method signup. For a user who is already
   * logged in, the attempt is only logged; neither the delegate nor any error path is told.
   */
  @Override
  public void register(String email, String password) {
    if (isUserLoggedIn()) {
      LogUtil.terminal(new CGNormalReportLog
              .Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
              .module(CGNormalReportLog.ACCOUNT_MODULE)
              .logLevel(CGLog.LogLevel.d)
              .logs("User has already logged in, try to logout first.")
              .build());
      return;
    }
    Map<String, String> parameters = new HashMap<String, String>();
    parameters.put("method","signup");
    parameters.put("email", email);
    parameters.put("password", password);
    presenter.authenticate(CGAccountType.Email, parameters);
  }

  /**
   * A null bean or a logged-in user ends the call silently. Otherwise a mobile token is fetched
   * first, with scene "0" as bindMobile also uses, and the sign-up request carries it together
   * with the bean's mobile, code, csc and password. A token failure goes to onLoginError.
   */
  @Override
  public void registerMobile(final MobileLoginBean mobileLoginBean) {
    if (mobileLoginBean == null) {
      return;
    }
    if (isUserLoggedIn()) {
      LogUtil.terminal(new CGNormalReportLog
              .Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
              .module(CGNormalReportLog.ACCOUNT_MODULE)
              .logLevel(CGLog.LogLevel.d)
              .logs("User has already logged in, try to logout first.")
              .build());
      return;
    }
    presenter.getTokenMobile(mobileLoginBean, "0", new GlobalIPresenter.TokenCallBack() {
      @Override
      public void onTokenCallBackSuccess(String token) {
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("method","signup");
        parameters.put("mobile", mobileLoginBean.mobile);
        parameters.put("code", mobileLoginBean.code);
        parameters.put("csc", mobileLoginBean.csc);
        parameters.put("password", mobileLoginBean.password);
        parameters.put("token", token);
        presenter.authenticate(CGAccountType.Mobile, parameters);
      }

      @Override
      public void onTokenCallBackError(CGError error) {
        onLoginError(error);
      }
    });
  }

  /**
   * Stores a fresh guid: the md5 of the Android id followed by the current time in milliseconds.
   * Each call therefore produces a different value on the same device, and login(Express) then
   * runs.
   */
  @Override
  public void createNewExpressAccount() {
    Activity activity = ContextConstantUtils.getCurrentActivity();
    LocalStorageUtils.save(activity,"guid",DeviceUtils.md5(DeviceUtils.getAndroidId(activity)+System.currentTimeMillis()));
    login(CGAccountType.Express);
  }

  /**
   * When no session is active it only warns, so onLogout and delegate.onLogout fire only for a
   * real logout. Teardown runs in order: deactivate in the presenter, log out of and clear the
   * CGID data, clear minor-privacy info when that service is registered, run the removal manager's
   * logout, clear AccountInfoHolder, and finally call onLogout.
   */
  @Override
  public void logout() {
    LogUtil.terminal(new CGNormalReportLog
            .Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
            .module(CGNormalReportLog.ACCOUNT_MODULE)
            .logType(CGLog.LogType.rum)
            .logLevel(CGLog.LogLevel.d)
            .methodName("logout")
            .logs("start logout")
            .build());
    if (!isUserLoggedIn()) {
      Log.w(LOG_TAG, "User not logged in.");
      return;
    }

    deActive();

    CGIdHelper.getInstance().fpidLogout();
    CGIdHelper.getInstance().clearLocalCGidInfo();

    CGMinorPrivacyService minorPrivacyService = ServiceManager.get(CGMinorPrivacyService.class);
    if(minorPrivacyService != null){
      minorPrivacyService.clearMinorPrivacyInfo();
    }

    CGRemoveAccountManager.getInstance().logout();
    AccountInfoHolder.clear();

    onLogout();
  }

  /**
   * Passes null type and parameters to presenter.bind. onOpenSession uses this for the forced
   * bind.
   */
  @Override
  public void bind() {
    bind(null, null);
  }

  @Override
  public void bind(CGAccountType accountType) {
    LogUtil.terminal(new CGNormalReportLog
            .Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
            .module(CGNormalReportLog.ACCOUNT_MODULE)
            .logType(CGLog.LogType.rum)
            .logLevel(CGLog.LogLevel.d)
            .methodName("bind")
            .logs("bind start")
            .build());
    bind(accountType, null);
  }

  /**
   * Fetches a mobile token with scene "0", then binds with the bean's mobile, csc, password and
   * the token. A token failure goes to onBindAccountError, which becomes a login success while a
   * forced bind is pending.
   */
  @Override
  public void bindMobile(final MobileLoginBean bindParamsMobile) {
    this.presenter.getTokenMobile(bindParamsMobile, "0", new GlobalIPresenter.TokenCallBack() {
      @Override
      public void onTokenCallBackSuccess(String token) {
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("mobile", bindParamsMobile.mobile);
        parameters.put("csc", bindParamsMobile.csc);
        parameters.put("token", token);
        parameters.put("password", bindParamsMobile.password);
        bind(CGAccountType.Mobile, parameters);
      }

      @Override
      public void onTokenCallBackError(CGError error) {
        onBindAccountError(error);
      }
    });
  }

  @Override
  public void bind(CGAccountType accountType, Map<String, String> parameters) {
    presenter.bind(accountType, parameters);
  }

  @Override
  public void tryBindElseLogin(CGAccountType accountType) {
    LogUtil.terminal(new CGNormalReportLog
            .Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
            .module(CGNormalReportLog.ACCOUNT_MODULE)
            .logType(CGLog.LogType.rum)
            .logLevel(CGLog.LogLevel.d)
            .methodName("tryBindElseLogin")
            .logs("tryBindElseLogin:"+accountType)
            .build());
    presenter.tryBindElseLogin(accountType);
  }

  @Override
  public void tryBindElseLoginCgid(String cgid,String code) {
    presenter.tryBindElseLoginCgid(CGAccountType.Cgid, cgid, code);
  }

  public void deActive() {
    presenter.deActive();
  }

  /**
   * Login state is whatever the shared CGLoginSession reports as active. Many branches in this
   * class depend on it.
   */
  @Override
  public boolean isUserLoggedIn() { return getSession().isActive(); }

  @Override
  public CGLoginSession getSession() {
    return CGLoginSession.getInstance();
  }

  public boolean isPolicyEnable(){
    return  policyEnable;
  }

  @Override
  @ApiAnnotation(clazz = "CGAccount")
  public void bindOrLoginWithConfirm(CGAccountType accountType) {
    presenter.bindOrLoginWithConfirm(accountType);
  }

  /**
   * Wraps the listener-based request and routes both outcomes to the delegate. They are dropped
   * when no delegate is set; countryCallingCode below works the same way.
   */
  @Override
  @ApiAnnotation(clazz = "CGAccount")
  public void sendSmsCode(final String params_csc, String params_mobile, String scene) {
    sendSmsCodeOnListener(params_csc, params_mobile, scene, new CGAccount.SendSmsCodeListener() {
      @Override
      public void onSuccess(String pending) {
        if (delegate !=null){
          delegate.onSendSmsCodeSuccess(pending);
        }
      }
      @Override
      public void onError(CGError error) {
        if (delegate !=null){
          delegate.onSendSmsCodeError(error);
        }
      }
    });
  }

  @Override
  @ApiAnnotation(clazz = "CGAccount")
  public void countryCallingCode() {
    countryCallingCodeOnListener(new CGAccount.CountryCallingCodeListener() {
      @Override
      public void onSuccess(List<CountryCallingCodeBean> codeBean) {
        if (delegate !=null){
          delegate.onCountryCallingCodeSuccess(codeBean);
        }
      }

      @Override
      public void onError(CGError error) {
        if (delegate !=null){
          delegate.onCountryCallingCodeError(error);
        }
      }
    });
  }

  @ApiAnnotation(clazz = "CGAccount")
  public void changePassword(String oldPassword, String newPassword) {
    presenter.changePassword(oldPassword, newPassword);
  }

  /**
   * Sends a reset_password request for the email. The reply's fpid goes to onResetPasswordPending,
   * and a reply without fpid becomes FailedToParseAccountResponse through onResetPasswordError.
   */
  @Override
  @ApiAnnotation(clazz = "CGAccount")
  public void resetPassword(final String email) {
    Map<String, String> parameters = new HashMap<>();
    parameters.put("method","reset_password");
    parameters.put("email", email);
    RequestHelper.request(parameters, new RequestHelper.OnRequestListener() {
      @Override
      public void onSuccess(JSONObject result) {
        try {
          onResetPasswordPending(result.getString("fpid"));
        }catch (JSONException e){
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
   * Errors reach delegate.onResetPasswordError, the same delegate method the email reset uses.
   * Successes go to onResetMobilePasswordSuccess.
   */
  @Override
  @ApiAnnotation(clazz = "CGAccount")
  public void resetMobilePassword(MobileLoginBean mobileLoginBean) {
    resetMobilePasswordOnLinstener(mobileLoginBean, new CGAccount.ResetMobilePasswordListener() {
      @Override
      public void onSuccess(String pending) {
        if (delegate!=null){
          delegate.onResetMobilePasswordSuccess(pending);
        }
      }
      @Override
      public void onError(CGError error) {
        if (delegate!=null){
          delegate.onResetPasswordError(error);
        }
      }
    });
  }

  /**
   * Works in two steps. First a mobile token is fetched with scene "1". Then a resetPasswordMobile
   * request carries it with the bean's mobile, code, new password and csc, and the reply's fpid
   * goes to onSuccess. With a null listener both requests still run, but nothing is reported.
   */
  public void resetMobilePasswordOnLinstener(final MobileLoginBean mobileLoginBean, final CGAccount.ResetMobilePasswordListener listener) {
    presenter.getTokenMobile(mobileLoginBean, "1", new GlobalIPresenter.TokenCallBack() {
      @Override
      public void onTokenCallBackSuccess(String token) {
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("method","resetPasswordMobile");
        parameters.put("mobile", mobileLoginBean.mobile);
        parameters.put("code", mobileLoginBean.code);
        parameters.put("password", mobileLoginBean.password);
        parameters.put("csc",mobileLoginBean.csc);
        parameters.put("token", token);
        RequestHelper.request(parameters, new RequestHelper.OnRequestListener() {
          @Override
          public void onSuccess(JSONObject result) {
            if (listener !=null){
              try {
                LogUtil.terminal(
                        new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                                .module(CGNormalReportLog.ACCOUNT_MODULE)
                                .logType(CGLog.LogType.rum)
                                .logLevel(CGLog.LogLevel.d)
                                .methodName("resetPasswordMobile")
                                .eTag("resetPasswordMobile")
                                .eventParams("newPassword:***")
                                .currentState("success")
                                .logs("resetPasswordMobile success = "+result.toString())
                                .build());
                listener.onSuccess(result.getString("fpid"));
              }catch (JSONException e){
                e.printStackTrace();
                listener.onError(CGError.FailedToParseAccountResponse);
              }
            }
          }
          @Override
          public void onError(CGError error) {
            if (listener !=null){
              listener.onError(error);
              LogUtil.terminal(
                      new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                              .subModule(CGNormalReportLog.GLOBAL_MODULE)
                              .logType(CGLog.LogType.rum)
                              .logLevel(CGLog.LogLevel.e)
                              .methodName("resetPasswordMobile")
                              .eTag("resetPasswordMobile")
                              .eventParams("newPassword:***")
                              .errorCode(error.getErrCode())
                              .logs("resetPasswordMobile error = "+error.toString())
                              .build());
            }
          }
        });
      }

      @Override
      public void onTokenCallBackError(CGError error) {
        if (listener !=null){
          listener.onError(error);
        }
      }
    });
  }

  public void sendSmsCodeOnListener(String countryCallingCode, String phone, String scene, final CGAccount.SendSmsCodeListener sendSmsCodeListener) {
    presenter.sendSmsCodeOnListener(countryCallingCode, phone, scene, sendSmsCodeListener);
  }

  /**
   * Requests the calling-code list with the current session key. Gson turns the text of the
   * reply's data field into a list of CountryCallingCodeBean. A reply without data becomes
   * FailedToParseAccountResponse.
   */
  public void countryCallingCodeOnListener(final CGAccount.CountryCallingCodeListener countryCallingCodeListener) {
    Map<String, String> parameters = new HashMap<String, String>();
    parameters.put("method", "countryCallingCode");
    parameters.put("session_key", ContextConstantUtils.getSessionKey());
    RequestHelper.request(parameters, new RequestHelper.OnRequestListener() {
      @Override
      public void onSuccess(JSONObject result) {
        try {
          if (countryCallingCodeListener!=null){
            Gson gson = new Gson();
            List<CountryCallingCodeBean> countryCallingCodeBean = gson.fromJson(result.getString("data"), new TypeToken<List<CountryCallingCodeBean>>() {}.getType());
            countryCallingCodeListener.onSuccess(countryCallingCodeBean);
          }
        }catch (JSONException e){
          e.printStackTrace();
          if (countryCallingCodeListener!=null){
            countryCallingCodeListener.onError(CGError.FailedToParseAccountResponse);
          }
        }
      }

      @Override
      public void onError(CGError error) {
        if (countryCallingCodeListener!=null){
          countryCallingCodeListener.onError(error);
        }
      }
    });
  }

  /**
   * Only writes a debug log; no user center is opened from this class.
   */
  @Override
  @ApiAnnotation(clazz = "CGAccount")
  public void showUserCenter() {
    LogUtil.terminal(new CGNormalReportLog
            .Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
            .module(CGNormalReportLog.ACCOUNT_MODULE)
            .logLevel(CGLog.LogLevel.d)
            .logs("The function is not implemented.")
            .build());
  }

  /**
   * Answer to a repeated-login prompt. With confirm true, the status saved under LOGIN_PARAMS is
   * replayed through presenter.tryLogin: login_type must be a CGAccountType, and every other entry
   * except login_type and fpid is copied as a String. A missing, empty or typeless record ends the
   * call with no callback. With confirm false, the saved status is wiped.
   */
  @Override
  public void confirmLogin(boolean confirm) {
    LogUtil.terminal(new CGNormalReportLog
            .Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
            .module(CGNormalReportLog.ACCOUNT_MODULE)
            .logLevel(CGLog.LogLevel.e)
            .logs("Login again is confirm, confirm status:" + confirm)
            .build());

    if (confirm) {
      HashMap params = (HashMap)
              LocalStorageUtils.readObject(ContextConstantUtils.getCurrentActivity(), LOGIN_PARAMS);
      if (params == null || params.size() == 0) {
        LogUtil.terminal(new CGNormalReportLog
                .Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                .module(CGNormalReportLog.ACCOUNT_MODULE)
                .logLevel(CGLog.LogLevel.e)
                .logs("Login status is not existent")
                .build());

        return;
      }
      CGAccountType type = (CGAccountType) params.get("login_type");
      if (type == null) {
        return;
      }
      // A non-String value makes the cast throw. The catch prints it, and no retry is made.
      try {
        HashMap<String, String> actParams = new HashMap<String, String>();
        for (String key : (Set<String>) params.keySet()) {
          if (!"login_type".equals(key) && !"fpid".equals(key)) {
            actParams.put(key, (String) params.get(key));
          }
        }
        presenter.tryLogin(type, actParams);
      } catch (Exception e) {
        e.printStackTrace();
      }
    } else {
      clearLoginStatus();

      LogUtil.terminal(new CGNormalReportLog
              .Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
              .logType(CGLog.LogType.rum)
              .logLevel(CGLog.LogLevel.d)
              .methodName("confirmLogin")
              .eTag("account-bindOrLogin-callback")
              .logs("client give up switch account")
              .build());
    }
  }

  @Override
  public void onStart() { }

  @Override
  public void onStop() {}

  /**
   * Pause and resume tell the CGID helper whether the app is in the foreground, passing false and
   * then true.
   */
  @Override
  public void onPause() {
    CGIdHelper.getInstance().appStatusChange(false);
  }

  @Override
  public void onResume() {
    CGIdHelper.getInstance().appStatusChange(true);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    CGIdHelper.getInstance().onActivityResult(requestCode,  resultCode,  data);
  }

  @Override
  public void onDestroy() {}

  @Override
  public void showClearLoginStatusAllDevices(CGAccount.ClearLoginStatusAllDevicesCallback callback) {}

  @Override
  public void userOnlineMonitor(boolean isForceStartTime) {}

  /**
   * Both account-info calls are skipped, and no callback runs, when presenter is null.
   */
  @Override
  public void getAccountInfo(CGAccount.AccountInfoCallback callback) {
    if (presenter != null) {
      presenter.getAccountInfo(callback);
    }
  }

  @Override
  public void setAccountInfoCallback(CGAccount.AccountInfoCallback callback) {
    if (presenter != null) {
      presenter.setAccountInfoCallback(callback);
    }
  }

  /**
   * The begin event with the email and code length is logged before anything else. Even a null
   * callback therefore leaves a fail event, with no error, and ends the call. The work itself is
   * done by requestBindOrLoginCode, whose outcome is logged as success or fail and then passed to
   * the callback.
   */
  @Override
  public void requestBindOrLoginEmailVerificationCode(String email, int codeLength, CGResultCallback<Void> callback) {

    JsonObject parameters = new JsonObject();
    parameters.addProperty("email", email);
    parameters.addProperty("codeLength", codeLength);
    LogUtilAccount.reportLogRumBegin("request_bind_login_code", LOG_TAG, "requestBindOrLoginEmailVerificationCode", parameters, "requestBindOrLoginEmailVerificationCode start:" + email);

    if (callback == null) {
      LogUtilAccount.reportLogRumFailed("request_bind_login_code", LOG_TAG, "requestBindOrLoginEmailVerificationCode", parameters, "requestBindOrLoginEmailVerificationCode callback == null",null);
      return;
    }

    requestBindOrLoginCode(email, codeLength, new CGResultCallback<Void>() {
      @Override
      public void onSuccess(Void data) {
        LogUtilAccount.reportLogRumSuccess("request_bind_login_code", LOG_TAG, "requestBindOrLoginEmailVerificationCode", parameters, "requestBindOrLoginEmailVerificationCode success:" + email);
        callback.onSuccess(data);
      }

      @Override
      public void onFailed(CGError error) {
        LogUtilAccount.reportLogRumFailed("request_bind_login_code", LOG_TAG, "requestBindOrLoginEmailVerificationCode", parameters, "requestBindOrLoginEmailVerificationCode failed:" + email, error);
        callback.onFailed(error);
      }
    });
  }

  /**
   * A two-step code request. The presenter first checks the email, and the reply must contain both
   * action and captcha_token. Then sendEmailCode asks for the code with that token. A null
   * presenter gives CGModuleNotInstall and an empty email gives CGParamsMissing, both before any
   * request. Only captcha_token is passed on; action is only checked for presence.
   */
  private void requestBindOrLoginCode(String email, int codeLength, CGResultCallback<Void> callback) {
    if (this.presenter == null) {
      callback.onFailed(CGError.CGModuleNotInstall);
      return;
    }

    if (TextUtils.isEmpty(email)) {
      callback.onFailed(CGError.CGParamsMissing);
      return;
    }

    this.presenter.checkEmailVerification(email, new CGResultCallback<JSONObject>() {
      @Override
      public void onFailed(CGError error) {
        callback.onFailed(error);
      }

      @Override
      public void onSuccess(JSONObject data) {
        String action = data.optString("action");
        String captchaToken = data.optString("captcha_token");
        if (TextUtils.isEmpty(action) || TextUtils.isEmpty(captchaToken)) {
          callback.onFailed(CGError.FailedToParseAccountResponse);
        }else{
          sendEmailCode(email,codeLength,captchaToken,callback);
        }
      }
    });
  }

  /**
   * The response body is dropped, and success is reported as null to match the Void callback type.
   */
  private void sendEmailCode(final String email, final int codeLength, String captchaToken, final CGResultCallback<Void> callback) {
    this.presenter.requestEmailVerificationCodeWithCaptchaToken(captchaToken, email, codeLength, new CGResultCallback<JSONObject>() {
      @Override
      public void onSuccess(JSONObject data) {
        callback.onSuccess(null);
      }

      @Override
      public void onFailed(CGError error) {
        callback.onFailed(error);
      }
    });
  }

  /**
   * Binds the email to the logged-in account or logs in with it, passing true as the presenter's
   * third argument. Whether a user was logged in is captured before the request and reported with
   * the success, so the delegate can tell a bind from a login.
   */
  @Override
  public void bindOrLoginWithEmailCode(String email, String code) {
    final JsonObject parameters = new JsonObject();
    parameters.addProperty("email", email);
    parameters.addProperty("captcha_code", code);
    LogUtilAccount.reportLogRumBegin("bind_login_with_email_code", LOG_TAG, "bindOrLoginWithEmailCode", parameters, "bindOrLoginWithEmailCode start:");

    if (this.presenter == null) {
      CGError error = CGError.CGModuleNotInstall;
      LogUtilAccount.reportLogRumFailed("bind_login_with_email_code", LOG_TAG, "bindOrLoginWithEmailCode", parameters, "bindOrLoginWithEmailCode failed:" + email, error);
      onBindOrLoginErrorsByDelegate(error);
      return;
    }
    final boolean oldStateIsActive = isUserLoggedIn();
    this.presenter.tryBindElseLoginWithEmailCode(email, code ,true,new CGResultCallback<CGLoginSession>() {
      @Override
      public void onSuccess(CGLoginSession data) {
        LogUtilAccount.reportLogRumSuccess("bind_login_with_email_code", LOG_TAG, "bindOrLoginWithEmailCode", parameters, "bindOrLoginWithEmailCode success:" + email);
        onBindOrLoginSuccessByDelegate(oldStateIsActive, data);
      }

      @Override
      public void onFailed(CGError error) {
        // AccountBoundToOther triggers emailAgainConfirmLogin(true) at once instead of failing,
        // and no fail event is logged for it.
        if (CGError.AccountBoundToOther.getErrCode() == error.getErrCode()) {
          emailAgainConfirmLogin(true);
          return;
        }

        LogUtilAccount.reportLogRumFailed("bind_login_with_email_code", LOG_TAG, "bindOrLoginWithEmailCode", parameters, "bindOrLoginWithEmailCode failed:" + email, error);
        onBindOrLoginErrorsByDelegate(error);
      }
    });
  }

  /**
   * Passes false as the presenter's third argument. Here AccountBoundToOther is not resolved
   * automatically: it goes to the delegate with the fpid the presenter holds as pending. The app
   * can then answer through emailAgainConfirmLogin.
   */
  @Override
  public void bindOrLoginWithAgainConfirmLoginEmailCode(final String email, String code) {
    final JsonObject parameters = new JsonObject();
    parameters.addProperty("email", email);
    parameters.addProperty("captcha_code", code);
    LogUtilAccount.reportLogRumBegin("bind_login_with_again_confirm_login_email_code", LOG_TAG, "bindOrLoginWithAgainConfirmLoginEmailCode", parameters, null);
    if (this.presenter == null) {
      CGError error = CGError.CGModuleNotInstall;
      LogUtilAccount.reportLogRumFailed("bind_login_with_again_confirm_login_email_code", LOG_TAG, "bindOrLoginWithAgainConfirmLoginEmailCode", parameters, "bindOrLoginWithAgainConfirmLoginEmailCode failed:" + email, error);
      onBindOrLoginErrorsByDelegate(error);
      return;
    }

    final boolean oldStateIsActive = isUserLoggedIn();
    this.presenter.tryBindElseLoginWithEmailCode(email, code ,false,new CGResultCallback<CGLoginSession>() {
      @Override
      public void onSuccess(CGLoginSession data) {
        LogUtilAccount.reportLogRumSuccess("bind_login_with_again_confirm_login_email_code", LOG_TAG, "bindOrLoginWithAgainConfirmLoginEmailCode", parameters, "bindOrLoginWithAgainConfirmLoginEmailCode success:" + email);
        onBindOrLoginSuccessByDelegate(oldStateIsActive,data);
      }

      @Override
      public void onFailed(CGError error) {
        if (CGError.AccountBoundToOther.getErrCode() == error.getErrCode()) {
          String fpid = presenter.getPendingEmailBindOrLoginFpid();
          onBindOrLoginWithAgainConfirmEmail(fpid);
          return;
        }
        LogUtilAccount.reportLogRumFailed("bind_login_with_again_confirm_login_email_code", LOG_TAG, "bindOrLoginWithAgainConfirmLoginEmailCode", parameters, "bindOrLoginWithAgainConfirmLoginEmailCode failed:" + email, error);
        onBindOrLoginErrorsByDelegate(error);
      }
    });
  }

  /**
   * false discards the pending parameters held by the presenter and returns. true completes the
   * pending login through the presenter, and a success is reported with oldStateIsActive false.
   */
  @Override
  public void emailAgainConfirmLogin(boolean isLogin) {
    final JsonObject parameters = new JsonObject();
    parameters.addProperty("isLogin", isLogin);
    LogUtilAccount.reportLogRumRecord("email_again_confirm_login", LOG_TAG, "emailAgainConfirmLogin", parameters, "emailAgainConfirmLogin start :" + isLogin,null);
    if(!isLogin){
      presenter.clearAgainConfirmLoginParam();
      LogUtilAccount.reportLogRumRecord("email_again_confirm_login", LOG_TAG, "emailAgainConfirmLogin", parameters, "emailAgainConfirmLogin clear :" + false,null);
      return;
    }

    presenter.emailAgainConfirmLogin(new CGResultCallback<CGLoginSession>() {
      @Override
      public void onSuccess(CGLoginSession data) {
        LogUtilAccount.reportLogRumRecord("email_again_confirm_login", LOG_TAG, "emailAgainConfirmLogin", parameters, "emailAgainConfirmLogin success:" + isLogin,null);
        onBindOrLoginSuccessByDelegate(false,data);
      }

      @Override
      public void onFailed(CGError error) {
        LogUtilAccount.reportLogRumRecord("email_again_confirm_login", LOG_TAG, "emailAgainConfirmLogin", parameters, "emailAgainConfirmLogin failed:" + isLogin,error);
        onBindOrLoginErrorsByDelegate(error);
      }
    });
  }

  /**
   * Only for logged-out users; a logged-in user gets UserAlreadyLoggedIn. A null callback ends the
   * call after a log line. With a null presenter no request is made and the callback is never
   * called. Success is reported as null, and loginWithEmailCode then performs the login.
   */
  @Override
  public void requestLoginEmailVerificationCode(String email, int codeExpire, CGResultCallback<Void> callback) {
    LogUtilAccount.reportLogD(LOG_TAG, "requestLoginEmailVerificationCode", "requestLoginEmailVerificationCode start:" + email);
    if (callback == null) {
      LogUtilAccount.reportLogRumE(LOG_TAG, "requestLoginEmailVerificationCode", "callback is null", null);
      return;
    }
    if (isUserLoggedIn()) {
      CGError error = CGError.UserAlreadyLoggedIn;
      LogUtilAccount.reportLogRumE(LOG_TAG, "requestLoginEmailVerificationCode", "requestLoginEmailVerificationCode UserAlreadyLoggedIn:", error);
      callback.onFailed(error);
      return;
    }
    if (this.presenter != null) {
      this.presenter.requestEmailVerificationCode(LOGIN_ACTION, email, codeExpire, new CGResultCallback<JSONObject>() {
        @Override
        public void onSuccess(JSONObject data) {
          callback.onSuccess(null);
        }

        @Override
        public void onFailed(CGError error) {
          LogUtilAccount.reportLogRumE(LOG_TAG, "requestLoginEmailVerificationCode", "requestLoginEmailVerificationCode is error", error);
          callback.onFailed(error);
        }
      });
    }
  }

  /**
   * Both values are required. The code travels as captcha_code in an Email_Social login, and a
   * missing value goes through onLoginError as CGParamsMissing.
   */
  @Override
  public void loginWithEmailCode(String email, String code) {
    if (!TextUtils.isEmpty(email) && !TextUtils.isEmpty(code)) {
      Map<String, String> parameters = new HashMap<>();
      parameters.put("email", email);
      parameters.put("captcha_code", code);
      login(CGAccountType.Email_Social, parameters);
    } else {
      CGError error = CGError.CGParamsMissing;
      LogUtilAccount.reportLogRumE(LOG_TAG, "loginWithEmailCode", "loginWithEmailCode params is null", error);
      onLoginError(error);
    }
  }

  /**
   * Mirrors the login variant with the opposite state check: only a logged-in user may request a
   * bind code, and anyone else gets UserNotLoggedIn.
   */
  @Override
  public void requestBindEmailVerificationCode(String email, int codeExpire, CGResultCallback<Void> callback) {
    LogUtilAccount.reportLogD(LOG_TAG, "requestBindEmailVerificationCode", "requestBindEmailVerificationCode start:" + email);
    if (callback == null) {
      LogUtilAccount.reportLogRumE(LOG_TAG, "requestBindEmailVerificationCode", "callback is null", null);
      return;
    }
    if (!isUserLoggedIn()) {
      CGError error = CGError.UserNotLoggedIn;
      LogUtilAccount.reportLogRumE(LOG_TAG, "requestBindEmailVerificationCode", "requestBindEmailVerificationCode UserNotLoggedIn:", error);
      callback.onFailed(error);
      return;
    }
    if (this.presenter != null) {
      this.presenter.requestEmailVerificationCode(BIND_ACTION, email, codeExpire, new CGResultCallback<JSONObject>() {
        @Override
        public void onSuccess(JSONObject data) {
          callback.onSuccess(null);
        }

        @Override
        public void onFailed(CGError error) {
          LogUtilAccount.reportLogRumE(LOG_TAG, "requestBindEmailVerificationCode", "requestBindEmailVerificationCode is error", error);
          callback.onFailed(error);
        }
      });
    }
  }

  /**
   * A missing email or code is reported through onBindAccountError, so during a forced bind it
   * becomes a login success.
   */
  @Override
  public void bindWithEmailCode(String email, String code) {
    if (!TextUtils.isEmpty(email) && !TextUtils.isEmpty(code)) {
      Map<String, String> parameters = new HashMap<>();
      parameters.put("email", email);
      parameters.put("captcha_code", code);
      bind(CGAccountType.Email_Social, parameters);
    } else {
      CGError error = CGError.CGParamsMissing;
      LogUtilAccount.reportLogRumE(LOG_TAG, "loginWithEmailCode", "loginWithEmailCode params is null", error);
      onBindAccountError(error);
    }
  }

  /**
   * Has no login check. Unlike the other code requests, it passes the presenter's response JSON
   * through to the callback.
   */
  @Override
  public void requestDeleteAccountEmailVerificationCode(String email, int codeExpire, final CGResultCallback<JSONObject> callback) {
    LogUtilAccount.reportLogD(LOG_TAG, "requestDeleteAccountEmailVerificationCode", "requestDeleteAccountEmailVerificationCode start:" + email);
    if (callback == null) {
      LogUtilAccount.reportLogRumE(LOG_TAG, "requestDeleteAccountEmailVerificationCode", "callback is null", null);
      return;
    }

    if (this.presenter != null) {
      this.presenter.requestEmailVerificationCode(REMOVE_USER_ACTION, email, codeExpire, new CGResultCallback<JSONObject>() {
        @Override
        public void onSuccess(JSONObject data) {
          callback.onSuccess(data);
        }

        @Override
        public void onFailed(CGError error) {
          LogUtilAccount.reportLogRumE(LOG_TAG, "requestDeleteAccountEmailVerificationCode", "requestDeleteAccountEmailVerificationCode onFailed：", error);
          callback.onFailed(error);
        }
      });
    }
  }

  /**
   * Only REQUEST_JS_CODE results are handled; other request codes are ignored. permissions and
   * grantResults are parallel arrays, so each permission is paired with the result at the same
   * index. For example, [CAMERA] with [0] maps CAMERA to 0, which is PERMISSION_GRANTED.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
    if (requestCode == PermissionUtil.REQUEST_JS_CODE ){
      HashMap<String,Integer> mapJs = new HashMap<>();
      for (int i = 0; i <permissions.length; i++) {
        mapJs.put(permissions[i], grantResults[i]);
      }
      permissionListenerForJs.onRequestPermissionResult(mapJs);
    }
  }

  /**
   * Polls until the queue returns null, running each job on the calling thread in the order poll
   * returns them. Because poll is called again after each job, jobs queued during the drain are
   * also run if poll hands them out.
   */
  public void runJobsInQueue() {
    JobQueue.Job job = jobQueue.poll();
    while (job != null) {
      job.run();
      job = jobQueue.poll();
    }
  }

  /**
   * The bind-info result reaches the delegate only when autoAwardQuest is true. checkSocialInfo is
   * called with true after a login and with false after a bind.
   */
  public void onBindSocialInfo(boolean autoAwardQuest, boolean bindflag, JSONArray bindArry) {
    if (autoAwardQuest) {
      delegate.onBindSocialInfo(bindflag, bindArry);
    }
  }

  public static void registerRequestPermissionListenerForJs(PermissionUtil.OnRequestPermissionListener listener){
    permissionListenerForJs = listener;
  }

  /**
   * Thin forwarders to the delegate. They assume a delegate has been set.
   */
  public void onBindOrLoginSuccessByDelegate(boolean oldStateIsActive, CGLoginSession session){
    delegate.onBindOrLoginSuccess(oldStateIsActive,session);
  }

  public void onLoginSuccessByDelegate(CGLoginSession session){
    delegate.onLoginSuccess(session);
  }

  public void onBindOrLoginErrorsByDelegate(CGError error){
    delegate.onBindOrLoginError(error);
  }

  public void onBindOrLoginWithConfirmBYDelegate(String fpid) {
    delegate.onBindOrLoginWithConfirm(fpid);
  }

  public void onBindOrLoginWithAgainConfirmEmail(String fpid){
    delegate.onBindOrLoginWithAgainConfirmEmail(fpid);
  }

  /**
   * Handles the result of opening a session. An active session whose first login is older than the
   * deadline starts a bind instead of a login success. With the 259200000 ms default, a first
   * login 300000000 ms ago leads to a bind, while 100000000 ms ago gives a normal login success.
   * An inactive session retries: login() when no type was remembered, otherwise loginInternal with
   * the remembered type and parameters.
   */
  protected void onOpenSession(boolean isActive) {
    if (isActive) {
      long useTime = System.currentTimeMillis() - getSession().getFirstLoginMillis();
      if (enableForceBinding && useTime > forceBindingAfterMillis) {
        forceBindingFlag = true;
        bind();
      } else {
        onLoginSuccess(getSession());
      }
    } else {
      if (tempAccountType == null) {
        login();
      } else {
        loginInternal(tempAccountType, tempParameters);
      }
    }
  }

  /**
   * Refreshes social profile data before asking for the bind info. Non-social accounts go straight
   * to bindSocialInfo. For social accounts, the fresh profile gets social_type added and is pushed
   * to the presenter first. If the social update fails, the bind info is still requested, but an
   * exception inside the success path skips that request.
   */
  private void checkSocialInfo(final CGLoginSession session, final boolean autoAwardQuest) {
    if (session == null) {
      return;
    }

    if (!session.getAccountType().getGroup().equals(CGAccountType.Group.Social)) {
      presenter.bindSocialInfo(false, autoAwardQuest);
      return;
    }

    CGDataControl.socialUserUpdate(session.getAccountType().getSocialType().toLowerCase(Locale.getDefault()),
          new CGCallback() {
        @Override
        public void onSuccess(JSONObject userInfa) {
          try {
            userInfa.put("social_type", session.getAccountType().getSocialType().toLowerCase(Locale.getDefault()));
            presenter.socialUserInfoUpdate(userInfa);
            presenter.bindSocialInfo(false, autoAwardQuest);
          } catch (Exception e) {
            e.printStackTrace();
          }
        }

        @Override
        public void onError(CGError error) {
          presenter.bindSocialInfo(false, autoAwardQuest);
        }
      });
  }

  /**
   * Opens the login span that beforeLogout closes. updateLoginSessionState calls it on each
   * successful login, token logins included.
   */
  public void beforeLoginSuccess() {
    LogUtil.terminal(new CGNormalReportLog
            .Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
            .logType(CGLog.LogType.rum)
            .logLevel(CGLog.LogLevel.d)
            .methodName("beforeLoginSuccess")
            .eTag("before-login-success")
            .logs("beforeLoginSuccess")
            .build());

    LogUtil.beginSpan(LOGIN);
  }

  public void beforeLogout() {
    LogUtil.terminal(new CGNormalReportLog
            .Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
            .logType(CGLog.LogType.rum)
            .logLevel(CGLog.LogLevel.d)
            .methodName("beforeLogout")
            .eTag("before-logout")
            .logs("beforeLogout")
            .build());

    LogUtil.endSpan(LOGIN);
  }

  /**
   * The steps run in order: the custom-GUID event is closed, state is stored, then listeners are
   * told. This puts the session key and recent user id in place before the delegate runs.
   */
  protected void onLoginSuccess(CGLoginSession session) {
    finishCustomGuidLoginRumSuccess();
    updateLoginSessionState(session);
    notifyLoginSuccess(session);
  }

  /**
   * An empty session key leaves the key from an earlier login in place. The fpid is stored as the
   * most recent user id on each call.
   */
  private void updateLoginSessionState(CGLoginSession session) {
    LocalStorageUtils.save(ContextConstantUtils.getCurrentActivity(),"CONTEXT_UTILS_RECENTLY_USERID",session.getFpid());
    if (!TextUtils.isEmpty(session.getSessionKey())) {
      ContextConstantUtils.setSessionKey(session.getSessionKey());
    }
    beforeLoginSuccess();
    CGDataControl.logUserLogin(session.getFpid());
  }

  /**
   * A session in the Platform group is not reported as a success here; it continues with
   * tryBindElseLogin(CGAccountType.Google). Other sessions go to the VerificationUtils hook and
   * the delegate. Social info is then refreshed with autoAwardQuest true, and the welcome popup is
   * posted to the main looper 2000 ms later when enabled.
   */
  private void notifyLoginSuccess(CGLoginSession session) {
    if (session.getAccountType().getGroup().equals(CGAccountType.Group.Platform)) {
      tryBindElseLogin(CGAccountType.Google);
      return;
    }

    VerificationUtils.FunctionSendToPc("result", "onLoginSuccess:" + session.toJsonString(), 1);
    LogUtil.terminal(new CGNormalReportLog
            .Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
            .logType(CGLog.LogType.rum)
            .logLevel(CGLog.LogLevel.w)
            .methodName("login-success")
            .eTag("login-success-global")
            .logs("login-success-global")
            .build());
    delegate.onLoginSuccess(session);
    checkSocialInfo(session, true);
    if (enableWelcomeMessage) {
      Handler handler = new Handler(Looper.getMainLooper());
      handler.postDelayed(new Runnable() {
        @Override
        public void run() {
          showLoginWelcome();
        }
      }, 2000);
    }
  }

  /**
   * Closes any pending custom-GUID event as failed before reporting. onDelegateLoginError alone
   * skips that step, and it does nothing when no delegate is set.
   */
  public void onLoginError(CGError error) {
    finishCustomGuidLoginRumFailed(error);
    onDelegateLoginError(error);
  }

  public void onDelegateLoginError(CGError error) {
    if (delegate != null) {
      VerificationUtils.FunctionSendToPc("result", "onLoginError:" + error.toJsonString(), 0);
      delegate.onLoginError(error);
    }
  }

  /**
   * Clears the local CGID data, then asks the server to check the code for the given CGID and
   * builds an info bean from the reply's cgid_info. When the helper holds a non-empty CGID that
   * differs from the given one, the bean is sent as Gson JSON to the helper's switch method. The
   * bean is then stored and unread messages are fetched. A reply that is not JSON or lacks
   * cgid_info is only printed.
   */
  protected void onCgidAutoLogin(final String CGID,final String CGCODE, String email) {

    LogUtil.terminal(new CGNormalReportLog
            .Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
            .module(CGNormalReportLog.ACCOUNT_MODULE)
            .logType(CGLog.LogType.rum)
            .logLevel(CGLog.LogLevel.d)
            .methodName("onCgidAutoLogin")
            .logs(String.format("onCgidAutoLogin cgid:%s,cgcode:%s",CGID, CGCODE))
            .build());

    CGIdHelper.getInstance().clearLocalCGidInfo();
    HashMap<String,String> checkCode = new HashMap<>();
    checkCode.put("cg_code",CGCODE);
    checkCode.put("cg_social_id",CGID);

    CGIDRequest.checkCode(checkCode, new CGIDRequest.Callback() {
      @Override
      public void callback(String result) {
        try {
          JSONObject resultJson = new JSONObject(result);
          JSONObject cgidJson = resultJson.getJSONObject("cgid_info");
          CGIDInfoBean cgidInfoForJson = CGIDCommonUtils.getCgidInfoForJson(cgidJson);
          if (!TextUtils.isEmpty(CGIdHelper.getInstance().getCgid()) &&
                  !CGID.equals(CGIdHelper.getInstance().getCgid())) {
            Gson gson = new Gson();
            String cgidString = gson.toJson(cgidInfoForJson);
            CGIdHelper.getInstance().CaltaNixCgidSwitch(cgidString);
          }
          CGIdHelper.getInstance().setLocalCGIDInfo(cgidInfoForJson);
          CGIdHelper.getInstance().unreadMessage();
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    });
  }

  /**
   * Social info is refreshed first, with autoAwardQuest false. A bind forced by onOpenSession is
   * reported as the login success it held back; any other bind is reported as a bind success.
   */
  protected void onBindAccountSuccess(CGLoginSession session) {
    checkSocialInfo(session, false);
    if (forceBindingFlag) {
      forceBindingFlag = false;
      VerificationUtils.FunctionSendToPc("result", "onLoginSuccess:" + session.toJsonString(), 1);
      delegate.onLoginSuccess(session);
    } else {
      VerificationUtils.FunctionSendToPc("result", "onBindAccountSuccess:" + session.toJsonString(), 1);

      delegate.onBindAccountSuccess(session);
    }
  }

  /**
   * During a forced bind, the failure is not passed on: the current session is reported as a login
   * success, so the login does not fail because of the forced bind. Otherwise the error goes to
   * the delegate.
   */
  protected void onBindAccountError(CGError error) {
    if (forceBindingFlag) {
      forceBindingFlag = false;
      VerificationUtils.FunctionSendToPc("result", "onLoginSuccess:" + getSession().toJsonString(), 1);
      delegate.onLoginSuccess(getSession());
    } else {
      VerificationUtils.FunctionSendToPc("result", "onBindAccountError:" + error.toJsonString(), 0);
      delegate.onBindAccountError(error);
    }
  }

  /**
   * Each result goes to the VerificationUtils hook first and then to the delegate; the methods
   * below follow the same pattern.
   */
  protected void onResetPasswordPending(String fpid) {
    VerificationUtils.FunctionSendToPc("result", "onResetPasswordPending:" + fpid, 1);
    delegate.onResetPasswordPending(fpid);
  }

  protected void onResetPasswordError(CGError error) {
    VerificationUtils.FunctionSendToPc("result", "onResetPasswordError:" + error.toJsonString(), 0);
    delegate.onResetPasswordError(error);
  }

  /**
   * Runs after logout has torn the session down. The recent user id is wiped, the logout is
   * logged, the login span ends, the saved login status is cleared and the current user is reset,
   * all before the delegate is told.
   */
  protected void onLogout() {
    LocalStorageUtils.wipe(ContextConstantUtils.getCurrentActivity(), "CONTEXT_UTILS_RECENTLY_USERID");
    CGDataControl.logUserLogout();
    beforeLogout();
    VerificationUtils.FunctionSendToPc("result", "onLogout", 1);
    clearLoginStatus();
    ContextConstantUtils.getCurrentUser().reset();
    delegate.onLogout();
  }

  public void onCloseUserCenter() {
    VerificationUtils.FunctionSendToPc("result", "onCloseUserCenter", 1);
    delegate.onCloseUserCenter();
  }

  /**
   * Leaving the main login UI is reported as a LoginCancel login error. Without a delegate nothing
   * happens.
   */
  public void backOnmainLoginUI(){
    if (delegate!=null){
      VerificationUtils.FunctionSendToPc("result", "onLoginError:" + CGError.LoginCancel.toJsonString(), 0);
      delegate.onLoginError(CGError.LoginCancel);
    }
  }


  /**
   * Shows a slide-in welcome bar at the top of the visible area for 3000 ms. Nothing is shown
   * without a current activity or window, for a session that is not opened or has no type, or when
   * the language resource has no template.
   */
  private void showLoginWelcome() {
    Activity activity = ContextConstantUtils.getCurrentActivity();
    if (activity == null) {
      return;
    }

    Window activeWindow = activity.getWindow();
    if (activeWindow == null) {
      Log.w(LOG_TAG, "Could not get current active window.");
      return;
    }

    LayoutInflater inflater = (LayoutInflater) activity.getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View popupView = inflater.inflate(ResourceUtils.getLayoutId(activity, "fp__account_login_welcome"), null);

    String messageTemplate = LanguageResourceUtils.getStringBean().fp__account_login_welcome;
    CGLoginSession session = getSession();
    if (session.isOpened() && session.getAccountType() != null) {
      TextView messageView = popupView.findViewById(ResourceUtils.getId(activity, "fp__account_login_welcome_msg"));
      if (messageTemplate != null) {
        String message;
        // The {} in the template is replaced by the identity that fits the account group. Express
        // uses the fpid, Email the email and Mobile the mobile number. Social uses the SNS name
        // with the enum name in brackets, or the fpid when there is no name, so "Welcome {}" with
        // name player1 gives "Welcome player1 (TYPE)". Unknown groups are logged as errors and use
        // the fpid.
        switch (session.getAccountType().getGroup()) {
          case Express:
            message = messageTemplate.replace("{}", session.getFpid());
            break;
          case Email:
            message = messageTemplate.replace("{}", session.getEmail());
            break;
          case Mobile:
            message = messageTemplate.replace("{}", session.getMobile());
            break;
          case Social:
            if (session.getSnsName() == null) {
              message = messageTemplate.replace("{}", session.getFpid());
            } else {
              message = messageTemplate.replace("{}", session.getSnsName() + " (" + session.getAccountType().name() + ")");
            }
            break;
          default:
            LogUtil.terminal(new CGNormalReportLog
                    .Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .subModule(CGNormalReportLog.GLOBAL_MODULE)
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.e)
                    .errorCode(CGError.UnknownAccountType.getErrCode())
                    .methodName("showLoginWelcome")
                    .eTag("get_available_account")
                    .logs("Error in showLoginWelcome(): Unknown login type.")
                    .build());
            message = messageTemplate.replace("{}", session.getFpid());
            break;
        }
        messageView.setText(message);

        final PopupWindow welcomePopup = new PopupWindow(popupView);
        // The popup spans the full width at 200 px tall.
        welcomePopup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        welcomePopup.setHeight(200);
        welcomePopup.setClippingEnabled(false);
        welcomePopup.setAnimationStyle(ResourceUtils.getStyleId(activity, "fp__account_login_welcome_popup_slide"));

        // This Handler uses the looper of the thread running showLoginWelcome, which is the main
        // looper when notifyLoginSuccess posted it. The dismiss is skipped when the popup is not
        // showing, including when it was never shown.
        new Handler().postDelayed(new Runnable() {
          @Override
          public void run() {
            if (welcomePopup != null && welcomePopup.isShowing()) {
              welcomePopup.dismiss();
            }
          }
        }, 3000);

        // The top of the visible display frame is used as the y offset, so the bar starts where
        // the visible frame begins rather than at the window's top edge.
        Rect rect = new Rect();
        activeWindow.getDecorView().getWindowVisibleDisplayFrame(rect);

        // Showing a popup on a finishing activity would leak the window.
        if (activity.isFinishing()) {
          LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                  .module(CGNormalReportLog.ACCOUNT_MODULE)
                  .logLevel(CGLog.LogLevel.d)
                  .logs("show welcome error，activity is finishing.")
                  .build());
          return;
        }
        welcomePopup.showAtLocation(activity.getWindow().getDecorView().findViewById(android.R.id.content), Gravity.TOP, 0, rect.top);
      }
    }
  }

  /**
   * Read-only values of the user-center switches set by initialize. Fanpage defaults to off and
   * needs both of its keys; the other switches default to on.
   */
  public boolean isEnableBindAccountInUserCenter() {
    return enableBindAccountInUserCenter;
  }

  public boolean isEnableSwitchAccountInUserCenter() {
    return enableSwitchAccountInUserCenter;
  }

  public boolean isEnableChangePassword() {
    return enableChangePassword;
  }

  public boolean isEnableLogoutInUserCenter() {
    return enableLogoutInUserCenter;
  }

  public boolean isEnableFanpage() {
    return enableFanpage;
  }
  public String getFanpageUrl(){
    return fanpageUrl;
  }

  public boolean isEnableCheckSession() {
    return enableCheckSession;
  }

  /**
   * Looks up the entry for the Cgsid type's social platform in the parsed details and returns its
   * social_id, or an empty string when there is no entry.
   */
  public String getCGSIDSocialId(JSONObject data){
    Map<String, SessionSocialDetail> detailMap = getSocialDetail(data);
    SessionSocialDetail detail = detailMap.get(CGAccountType.Cgsid.getSocialPlatform());
    if (detail != null){
      return detail.social_id;
    }
    return "";
  }

  /**
   * A present social_detail key always wins, even when its value is not an array; in that case the
   * map stays empty and platform_ids is not consulted. A null data object gives an empty map.
   */
  public Map<String, SessionSocialDetail> getSocialDetail(JSONObject data) {
    Map<String, SessionSocialDetail> detailMap = new HashMap<>();
    if (data == null){
      return detailMap;
    }
    if (data.has("social_detail")){
      JSONArray socialDetailArray = data.optJSONArray("social_detail");
      parseSocialDetail(socialDetailArray, detailMap);
    }else {
      JSONArray socialPlatformArray = data.optJSONArray("platform_ids");
      parsePlatformIds(socialPlatformArray, detailMap);
    }
    return detailMap;
  }

  /**
   * Each array entry is an object whose first key names the platform, so
   * {"P":{"nick_name":"n","social_id":"7"}} becomes P mapped to nick n and id 7. Entries that are
   * not objects, have no keys, or whose value is not an object are skipped, and so are empty
   * platform names. A later entry for the same platform replaces an earlier one.
   */
  private void parseSocialDetail(JSONArray socialDetailArray, Map<String, SessionSocialDetail> detailMap){
    if (socialDetailArray == null){
      return;
    }
    for (int i = 0; i < socialDetailArray.length(); i++) {
      JSONObject socialEntry = socialDetailArray.optJSONObject(i);
      if (socialEntry == null) {
        continue;
      }
      Iterator<String> socialPlatformIterator = socialEntry.keys();
      if (!socialPlatformIterator.hasNext()) {
        continue;
      }
      String socialPlatform = socialPlatformIterator.next();
      JSONObject socialDetailJsonObject = socialEntry.optJSONObject(socialPlatform);
      if (socialDetailJsonObject == null) {
        continue;
      }
      SessionSocialDetail sessionSocialDetail = new SessionSocialDetail();
      sessionSocialDetail.social_platform = socialPlatform;
      sessionSocialDetail.nick_name = socialDetailJsonObject.optString("nick_name");
      sessionSocialDetail.social_id = socialDetailJsonObject.optString("social_id");
      if (!TextUtils.isEmpty(sessionSocialDetail.social_platform)) {
        detailMap.put(sessionSocialDetail.social_platform, sessionSocialDetail);
      }
    }
  }

  /**
   * Entries are "platform:id" strings split on every colon. "P:123" gives P mapped to 123, and
   * "P:1:2" keeps only 1 as the id. "P:" is skipped, because split drops the trailing empty part
   * and leaves one element. No nick name is set on these entries.
   */
  private void parsePlatformIds(JSONArray socialPlatformArray, Map<String, SessionSocialDetail> detailMap){
    if (socialPlatformArray == null){
      return;
    }
    for (int i = 0; i < socialPlatformArray.length(); i++) {
      String source = socialPlatformArray.optString(i);
      if (TextUtils.isEmpty(source)) {
        continue;
      }
      String[] split = source.split(":");
      if (split.length < 2) {
        continue;
      }
      SessionSocialDetail sessionSocialDetail = new SessionSocialDetail();
      sessionSocialDetail.social_platform = split[0];
      sessionSocialDetail.social_id = split[1];
      detailMap.put(sessionSocialDetail.social_platform, sessionSocialDetail);
    }
  }

  /**
   * Binds a CGSID account from uid and access token. Before the reply is passed on, cgs_social_id
   * is added to it from the reply's own social details. If that put fails, the failure is logged
   * and the callback still gets the data. A null callback is allowed on both paths.
   */
  public void tryBindCGSID(String uid, String accessToken, final CGResultCallback<JSONObject> callback) {
    Map<String, String> parameters = new HashMap<>();
    parameters.put("uid", uid);
    parameters.put("access_token", accessToken);
    presenter.tryBindWithCallback(CGAccountType.Cgsid, parameters, new CGResultCallback<JSONObject>() {
      @Override
      public void onSuccess(JSONObject data) {
        try {
          data.put("cgs_social_id", getCGSIDSocialId(data));
        } catch (JSONException e) {
          LogUtil.terminal(
                  new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                          .subModule(CGNormalReportLog.GLOBAL_MODULE)
                          .logLevel(CGLog.LogLevel.e)
                          .logs("cgs_social_id JSONException." + e.getMessage())
                          .build());
        }
        if (callback != null) {
          callback.onSuccess(data);
        }
      }

      @Override
      public void onFailed(CGError error) {
        if (callback != null) {
          callback.onFailed(error);
        }
      }
    });
  }

  /**
   * Works like tryBindCGSID, but asks the presenter to switch to the CGSID account instead of
   * binding it.
   */
  public void trySwitchCGSID(String uid, String accessToken, final CGResultCallback<JSONObject> callback) {
    Map<String, String> parameters = new HashMap<>();
    parameters.put("uid", uid);
    parameters.put("access_token", accessToken);
    presenter.trySwitchWithCallback(CGAccountType.Cgsid, parameters, new CGResultCallback<JSONObject>() {
      @Override
      public void onSuccess(JSONObject data) {
        try {
          data.put("cgs_social_id", getCGSIDSocialId(data));
        } catch (JSONException e) {
          LogUtil.terminal(
                  new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                          .subModule(CGNormalReportLog.GLOBAL_MODULE)
                          .logLevel(CGLog.LogLevel.e)
                          .logs("cgs_social_id JSONException." + e.getMessage())
                          .build());
        }
        if (callback != null) {
          callback.onSuccess(data);
        }
      }

      @Override
      public void onFailed(CGError error) {
        if (callback != null) {
          callback.onFailed(error);
        }
      }
    });
  }

  public void getCGSIDCode(CGResultCallback<CGSIDCode> callback) {
    presenter.getCGSIDCode(callback);
  }
}
