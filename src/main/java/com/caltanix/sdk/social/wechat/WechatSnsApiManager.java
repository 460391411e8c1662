/*
 * Runs a WeChat OAuth sign-in through one shared instance. setData supplies the IWXAPI handle and
 * app credentials, then login or getUserData sends a SendAuth request to the WeChat app. The reply
 * arrives in onResp, whose authorization code feeds a Volley request for an access token and then
 * a second request for the profile. The profile is cached in user and delivered to the stored
 * callback. The isRunning flag blocks overlapping requests, and onPause/onResume drive a pausable
 * countdown that reports a user cancel when no reply arrives while the host is in front.
 */
package com.caltanix.sdk.social.wechat;

import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.caltanix.sdk.CGCallback;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.internal.CGStringRequest;
import com.caltanix.sdk.social.SocialUser;
import com.caltanix.sdk.utils.CGMainThreadUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.NetworkUtils;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Wechat Login Manager
 */
public class WechatSnsApiManager {
    private static final String LOG_TAG = "WechatSnsApiManager";

    /**
     * Stays null until setData runs; wechatUserInfoSnsApi dereferences it at once, so setData must
     * be called before login or getUserData.
     */
    private IWXAPI api = null;
    /**
     * Only one callback is held; each accepted request replaces it, and every later async result
     * goes to whichever callback is stored at that moment.
     */
    private CGCallback callback;
    private String authCode = null;

    private String appId = null;
    private String appSecret = null;

    /**
     * Set when a request starts, then overwritten by the state WeChat echoes back in onResp;
     * callbackSuccess reads it to pick the JSON shape.
     */
    private String state;

    /**
     * Filled only after a successful profile fetch; while set, getUserData answers from it without
     * contacting WeChat.
     */
    private SocialUser user = null;

    private final AtomicBoolean isRunning = new AtomicBoolean(false);           //当前是否在执行  登陆/获取用户信息

    private WechatSnsApiManager() {
    }

    /**
     * Holder idiom: the JVM initialises this nested class only on first access, so INSTANCE is
     * built lazily and exactly once.
     */
    private static class SingletonHelper {
        private static final WechatSnsApiManager INSTANCE = new WechatSnsApiManager();
    }

    public static WechatSnsApiManager getInstance() {   //单例
        return WechatSnsApiManager.SingletonHelper.INSTANCE;
    }

    public void setData(IWXAPI api, String appId, String appSecret) {    //设置必要数据
        this.api = api;
        this.appId = appId;
        this.appSecret = appSecret;
    }

    public void wechatUserInfoSnsApi(CGCallback callback, String state) {   //调用微信跳转
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "wechat").logLevel(CGLog.LogLevel.d).logs("wechatUserInfoSnsApi").build());
        // In this branch the callback is stored and the error reported immediately, without
        // touching isRunning.
        if (!api.isWXAppInstalled()) {  //微信未安装
            this.callback = callback;
            onCallbackError(CGWechatError.WechatNotInstall());
            return;
        }

        // Runs before the busy check, so even a rejected call restores the 4000 ms budget and
        // clears lastStartTime.
        resetTimeOutStatus();   //重置计时器
        if (isRunning.get()) {  //已有请求正在执行
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "wechat").logLevel(CGLog.LogLevel.d).logs("wechatUserInfoSnsApi CGFunctionExecuting").build());
            if (callback != null) {
                callback.onError(CGError.CGFunctionExecuting);
            }
            return;
        }
        isRunning.set(true);
        this.callback = callback;
        this.state = state;

        // Fallback that clears the busy flag after 90 000 ms even if neither onResp nor the
        // countdown fires; it reports nothing to the callback.
        CGMainThreadUtils.runOnUiThreadWithDelay(new Runnable() {//定时90秒，恢复isRunning
            @Override
            public void run() {
                isRunning.set(false);
            }
        }, 90 * 1000L);


        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "wechat").logLevel(CGLog.LogLevel.d).logs("wechatUserInfoSnsApi snsapi_userinfo").build());
        SendAuth.Req req = new SendAuth.Req();
        // This scope makes the returned code exchangeable for a token that can read the profile
        // through /sns/userinfo.
        req.scope = "snsapi_userinfo";
        // WeChat echoes this value back in SendAuth.Resp, and onResp accepts only the two values
        // used by login and getUserData.
        req.state = state;
        api.sendReq(req);       //拉起微信，弹出授权框
    }

    public void login(CGCallback callback) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "wechat").logLevel(CGLog.LogLevel.d).logs("CGWechatHelper login.").build());
        wechatUserInfoSnsApi(callback, "fp_wechat_sdk");
    }

    public void getUserData(CGCallback callback) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "wechat").logLevel(CGLog.LogLevel.d).logs("CGWechatHelper getUserData.").build());
        // Cache hit answers synchronously with the short user-info JSON and sends no request.
        if (user != null) {    //本地user不为空
            if (callback != null) {
                callback.onSuccess(user.toUserInfoJson());
            }
        } else {    //本地user为空
            wechatUserInfoSnsApi(callback, "fp_wechat_sdk_getUserdata");
        }
    }

    private void callbackSuccess() {    //登陆或获取用户信息成功
        if (user != null) {
            // Login (state "fp_wechat_sdk") receives user.toJson(); getUserData (state
            // "fp_wechat_sdk_getUserdata") receives user.toUserInfoJson().
            JSONObject userInfo = isWechatGetUserData(state) ? user.toUserInfoJson() : user.toJson();
            if (callback != null) {
                callback.onSuccess(userInfo);
            }
        }
    }

    public void onReceivedWechatAuthCode(String code) { //收到Code
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "wechat").logLevel(CGLog.LogLevel.d).logs("setWechatAuthCode").build());
        authCode = code;
        requestWechatTokenWithCode();       //请求
    }

    /**
     * Countdown budget in ms, shrinking across pause/resume cycles. Example: resume at t=0 and
     * pause at t=1500 leaves 2500, so the next resume posts the runnable with a 2500 ms delay.
     */
    private long remainingTime = 4000;          //剩余计时时间
    /**
     * Zero means the countdown has not started since the last reset; a pause then leaves
     * remainingTime unchanged.
     */
    private long lastStartTime;                 //上一次开始的时间

    public void resetTimeOutStatus() {          //恢复
        remainingTime = 4000;
        lastStartTime = 0;
    }

    private Runnable timeOutRunnable = new Runnable() {
        @Override
        public void run() {         //计时器结束
            // If onResp already cleared the flag this does nothing; otherwise a missing reply is
            // treated as the user cancelling.
            if (isRunning.get()) {          //没有正常结束
                isRunning.set(false);
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "wechat").logLevel(CGLog.LogLevel.d).logs("onResume WechatUserCancel").build());
                onCallbackError(CGWechatError.WechatUserCancel());
            }
        }
    };

    /**
     * Forwarded from the host lifecycle: when the WeChat app comes to the front the host pauses,
     * so time spent there is not counted, and the remaining budget runs only after the user
     * returns.
     */
    public void onPause() {
        pauseTimeoutCountdown();    //挂起倒计时
    }

    public void onResume() {
        startTimeoutCountdown();    //开始倒计时
    }

    private void startTimeoutCountdown() {
        // With no request in flight no countdown is posted, so ordinary resumes have no effect.
        if (!isRunning.get()) {
            return;
        }
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "alipay_social").logLevel(CGLog.LogLevel.d).logs("WechatSnsApiManager authUrlForAlipay startTimeoutCountdown:" + remainingTime).build());
        if (timeOutRunnable != null) {
            lastStartTime = System.currentTimeMillis();     //记录开始时间
            CGMainThreadUtils.runOnUiThreadWithDelay(timeOutRunnable, remainingTime);   //开始计时
        }
    }

    private void pauseTimeoutCountdown() {
        if (isRunning.get() == false) {
            return;
        }
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "alipay_social").logLevel(CGLog.LogLevel.d).logs("WechatSnsApiManager authUrlForAlipay pauseTimeoutCountdown:" + remainingTime).build());
        // The lastStartTime guard covers a pause that comes before any resume, such as when WeChat
        // opens right after the request; the full 4000 ms is then kept.
        if (timeOutRunnable != null && lastStartTime > 0) {
            CGMainThreadUtils.removeCallbacks(timeOutRunnable);    //暂停计时
            long runTime = System.currentTimeMillis() - lastStartTime;
            remainingTime -= runTime;   //记录计时时间
            // Clamped so the next resume posts with zero delay and the cancel check runs at once.
            if (remainingTime < 0) {
                remainingTime = 0;
            }
        }
    }

    /**
     * Access Token API Request
     */
    public void requestWechatTokenWithCode() {      //请求Token
        // With no code stored, nothing is sent and no callback fires.
        if (TextUtils.isEmpty(authCode)) {
            return;
        }
        // Exchanges the one-time authorization code for an access token; the raw success body is
        // handed to getWechatUserInfo, which does the parsing.
        String url = "https://api.weixin.qq.com/sns/oauth2/access_token?"
                + "appid=" + appId + "&"
                + "secret=" + appSecret + "&code=" + authCode + "&"
                + "grant_type=authorization_code";      //Token url

        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "wechat").logLevel(CGLog.LogLevel.d).logType(CGLog.LogType.rum).logs("requestWechatTokenWithCode appid = " + appId).build());
        CGStringRequest accessTokenReq = new CGStringRequest(
                Request.Method.GET,
                url,
                null,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {      //请求成功
                        getWechatUserInfo(response);        //用Token请求用户信息
                    }


                },
                new Response.ErrorListener() {      //请求失败
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Any Volley failure, whether network or HTTP status, is reported as an
                        // authorization failure.
                        onCallbackError(CGWechatError.WechatAuthorizeFailed());     //回调错误
                    }
                });

        NetworkUtils.add(accessTokenReq);   //添加进网络队列

    }

    private void onCallbackError(CGError error) {
        // A null callback or null error drops the failure without logging it.
        if (callback != null && error != null) {
            LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "shareCallback,error:" + error.toJsonString());
            callback.onError(error);
        }
    }

    /**
     * Get User Info API Request
     */
    public void getWechatUserInfo(String accessTokenJsonString) {       //用Token请求用户信息
        try {
            // A body without access_token or openid, such as an error JSON, makes getString throw,
            // and the outer catch reports WechatGetUserDataFailed.
            JSONObject accessTokenJson = new JSONObject(accessTokenJsonString);
            //the Json Object of token contained access_token、openid
            final String authToken = accessTokenJson.getString("access_token");
            String authOpenId = accessTokenJson.getString("openid");

            String url = "https://api.weixin.qq.com/sns/userinfo?"
                    + "openid=" + authOpenId + "&access_token=" + authToken;

            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "wechat").logLevel(CGLog.LogLevel.d).logType(CGLog.LogType.rum).logs("getWechatUserInfo openid = " + authOpenId).build());

            CGStringRequest accessTokenReq = new CGStringRequest(
                    Request.Method.GET,
                    url,
                    null,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "wechat").logLevel(CGLog.LogLevel.d).logs("getWechatUserInfo response = " + response).build());
                                JSONObject userInfoJson = new JSONObject(response);
                                String openid = userInfoJson.getString("openid");
                                // getString throws on a missing key, so a profile without unionid
                                // fails the whole fetch through the catch below.
                                String unionid = userInfoJson.getString("unionid");
                                String nick_name = userInfoJson.getString("nickname");
                                String gender = userInfoJson.getString("sex");
                                String avatar_url = userInfoJson.getString("headimgurl");
                                avatar_url = avatar_url.replaceAll("\\/", "/");     //获取用户信息
                                // The id joins both identifiers with a colon, e.g. openid "o1" and
                                // unionid "u1" give "o1:u1"; the access token is kept with the
                                // user.
                                user = new SocialUser(String.format("%s:%s", openid, unionid), avatar_url, nick_name, gender, "", authToken);
                                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "wechat").logLevel(CGLog.LogLevel.d).logType(CGLog.LogType.rum).logs("Wechat get user info openid = " + openid).build());
                                callbackSuccess();      //回调成功
                            } catch (Exception e) {
                                onCallbackError(CGWechatError.WechatGetUserDataFailed());
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            onCallbackError(CGWechatError.WechatGetUserDataFailed());
                        }
                    });
            NetworkUtils.add(accessTokenReq);
        } catch (Exception e) {
            onCallbackError(CGWechatError.WechatGetUserDataFailed());
            e.printStackTrace();
        }
    }

    /**
     * Exact match against the state sent by login; null gives false.
     */
    public boolean isWechatLogin(String state) {
        return "fp_wechat_sdk".equals(state);
    }

    public boolean isWechatGetUserData(String state) {
        return "fp_wechat_sdk_getUserdata".equals(state);
    }

    public void onResp(BaseResp baseResp) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "wechat").logLevel(CGLog.LogLevel.d).logType(CGLog.LogType.rum).logs("wechat onResp = errCode:" + baseResp.errCode + " errStr:" + baseResp.errStr + " getType:" + baseResp.getType()).build());
        // Cleared before the token and profile requests run, so the countdown runnable does
        // nothing during them and a new request can start meanwhile.
        isRunning.set(false);       //关闭计时
        // Assumes every response routed here is a SendAuth.Resp, so the caller must forward only
        // auth responses.
        SendAuth.Resp wechatResponse = (SendAuth.Resp) baseResp;
        state = wechatResponse.state;
        CGError error = null;
        switch (baseResp.errCode) {
            case BaseResp.ErrCode.ERR_OK:   //成功
                // A success carrying any state other than the two known values is reported as an
                // authorization failure rather than exchanged.
                if ("fp_wechat_sdk_getUserdata".equals(state) || "fp_wechat_sdk".equals(state)) {
                    if (!TextUtils.isEmpty(wechatResponse.code)) {
                        onReceivedWechatAuthCode(wechatResponse.code);
                    } else {
                        error = CGWechatError.WechatAuthorizeFailed();
                        onCallbackError(error);
                    }
                } else {
                    error = CGWechatError.WechatAuthorizeFailed();
                    onCallbackError(error);
                }
                break;
            case BaseResp.ErrCode.ERR_AUTH_DENIED:      //被拒绝
            // An unsupported request is grouped with denial and reported as a client issue.
            case BaseResp.ErrCode.ERR_UNSUPPORT:
                error = CGWechatError.WechatClientIssue();
                onCallbackError(error);
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:      //取消
                error = CGWechatError.WechatUserCancel();
                onCallbackError(error);
                break;
            default:
                error = CGWechatError.WechatAuthorizeFailed();
                onCallbackError(error);
                break;
        }

        // One error log covers every failure branch above, recording WeChat's raw errCode next to
        // the SDK error code; the success path logs nothing here.
        if (error != null) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.SOCIAL_MODULE).logLevel(CGLog.LogLevel.e).subModule(CGNormalReportLog.WECHAT_MODULE).logs("Wechat Authorize Error:" + error.toJsonString()).logType(CGLog.LogType.rum).thirdSdkErrorCode(String.valueOf(baseResp.errCode)).errorCode(error.getErrCode()).build());
        }
    }
}
