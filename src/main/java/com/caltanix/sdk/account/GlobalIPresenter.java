/*
 * Declares the presenter operations behind account flows: login, bind, switch and
 * try-bind-else-login per account type, token login, password changes, email and SMS verification
 * codes, social info checks and PGS binding. Results come back through CGResultCallback,
 * CGCallback, CGAccount listeners or the nested TokenCallBack, not through return values. Only
 * getPendingEmailBindOrLoginFpid returns data directly.
 */
package com.caltanix.sdk.account;

import com.caltanix.sdk.CGCallback;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.CGResultCallback;
import com.caltanix.sdk.account.bean.MobileLoginBean;
import com.caltanix.sdk.api.model.CGSIDCode;

import java.util.Map;

import org.json.JSONObject;

public interface GlobalIPresenter {

    void bindPGS();

    void getAccountInfo(CGAccount.AccountInfoCallback callback);

    void deActive();

    void checkEmailVerification( String email, CGResultCallback<JSONObject> callback);

    void clearAgainConfirmLoginParam();

    void emailAgainConfirmLogin( CGResultCallback<CGLoginSession> callback);

    void tryLogin(CGAccountType accountType, Map<String, String> parameter);

    void changePassword(String oldPassword, String newPassword);

    void resetPassword(String email);

    /**
     * Switch and bind counterparts that take a CGResultCallback<JSONObject>, so the caller
     * receives a JSON result directly.
     */
    void trySwitchWithCallback(CGAccountType accountType, Map<String, String> parameter, CGResultCallback<JSONObject> callback);

    void getCGSIDCode(CGResultCallback<CGSIDCode> callback);

    void tryBindWithCallback(CGAccountType accountType, Map<String, String> parameter, CGResultCallback<JSONObject> callback);

    void login(CGAccountType accountType, Map<String, String> parameter);

    void authenticate(CGAccountType accountType, Map<String, String> parameter);

    void bind(CGAccountType accountType, Map<String, String> parameter);

    void tryBindElseLogin(CGAccountType accountType);

    String getPendingEmailBindOrLoginFpid();
    void tryBindElseLoginCgid(CGAccountType accountType, String cgid, String token);

    void socialReLogin();

    void bindSocialInfo( boolean canConfirm);

    void checkSocialwithFpid(String fpid, CGCallback callback);

    void bindSocialInfo(boolean canAnotherConfirmLogin, boolean anotherConfirmLogin);

    /**
     * Unlike the account interface's version, results arrive through a CGResultCallback carrying a
     * CGLoginSession, which matches CGTokenLoginSessionHandler.loginWithToken.
     */
    void loginWithToken(String token, CGAccountType accountType, CGResultCallback<CGLoginSession> callback);

    void bindOrLoginWithConfirm(CGAccountType cgAccountType);

    void tryBindElseLoginWithEmailCode( String inputVal, String verificationCode, boolean canAgainLogin, CGResultCallback<CGLoginSession> cgLoginSessionCGResultCallback);

    /**
     * Three overloads request an email code: with a language, with a captcha token, or with a
     * caller-built parameter map.
     */
    void requestEmailVerificationCode( String email, String lang, int type, CGResultCallback<JSONObject> callback);

    void requestEmailVerificationCodeWithCaptchaToken( String email, String captchaToken, int type, CGResultCallback<JSONObject> callback);

    void requestEmailVerificationCode( Map<String, String> paramMap, CGResultCallback<JSONObject> callback);

    void socialUserInfoUpdate(JSONObject response);

    void sendSmsCodeOnListener(String countryCallingCode, String phone, String type, CGAccount.SendSmsCodeListener listener);

    void getTokenMobile(MobileLoginBean mobileLoginBean, String type, TokenCallBack callBack);

    void setAccountInfoCallback(CGAccount.AccountInfoCallback callback);

    /**
     * Delivers the token obtained by getTokenMobile as a String, or the CGError that prevented it.
     */
    interface TokenCallBack {
        void onTokenCallBackSuccess(String token);

        void  onTokenCallBackError(CGError cgError);
    }
}
