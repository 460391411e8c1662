/*
 * Declares the account operations an implementation must provide: login state and session access,
 * Activity lifecycle and result forwarding, and login, bind, register, password reset and
 * verification-code flows over email, mobile and social account types. Most results come back
 * through callbacks or through the delegate and account-info callback set with setDelegate and
 * setAccountInfoCallback, not through return values. Several operations have default bodies, so an
 * implementation that skips them still compiles. Those defaults do nothing, except loginWithToken,
 * which reports a failure.
 */
package com.caltanix.sdk.account;

import android.content.Intent;

import com.caltanix.sdk.CGCallback;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.CGResultCallback;
import com.caltanix.sdk.account.bean.MobileLoginBean;

import java.util.Map;

import org.json.JSONObject;

public interface CGAccountInterface {
    boolean isUserLoggedIn();

    void setAccountInfoCallback(CGAccount.AccountInfoCallback callback);

    void setDelegate(CGAccount.Delegate delegate);

    CGSessionBase getSession();


    void initialize(JSONObject jsonObject) throws Exception;

    void onStart();

    void onResume();

    void onPause();

    void onStop();

    void onDestroy();

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    /**
     * Default for implementations without token login. With a non-null callback it always reports
     * CGError.UnknownAccountType, whatever token or type is passed; with a null callback it
     * returns silently.
     */
    default void loginWithToken(String token, CGAccountType accountType, CGLoginWithTokenCallback callback) {
        if (callback != null) {
            callback.onFailed(CGError.UnknownAccountType);
        }
    }

    void login();

    void register(String email, String password);

    void showUserCenter();

    void loginWithPGSPrior();

    void login(CGAccountType accountType);

    void login(CGAccountType accountType, Map<String, String> parameters);

    void tryBindElseLogin(CGAccountType accountType);

    void tryBindElseLoginCgid(String cgid, String token);

    void bind();

    void bind(CGAccountType accountType);

    void bind(CGAccountType accountType, Map<String, String> parameters);

    void showClearLoginStatusAllDevices(CGAccount.ClearLoginStatusAllDevicesCallback callback);

    void loginGuestWithCustomGUID(String customGUID);

    /**
     * Key string for a caller-supplied guest GUID. As an interface field it is implicitly public,
     * static and final.
     */
    static String CUSTOM_GUID = "CG_custom_guid";

    void resetPassword(String email);
    
    void logout();

    void getAccountInfo(CGAccount.AccountInfoCallback callback);

    void loginMobile(String countryCallingCode, String phone, String password);

    void registerMobile(MobileLoginBean mobileLoginBean);

    void bindMobile(MobileLoginBean mobileLoginBean);

    void sendSmsCode(String countryCallingCode, String phone, String type);

    void resetMobilePassword(MobileLoginBean mobileLoginBean);

    void countryCallingCode();

    void verifyLoginAccountSocialBinding(CGAccountType accountType, CGCallback callback);

    void userOnlineMonitor(boolean enable);

    void bindSocialInfo(boolean canConfirm);

    void bindOrLoginWithConfirm(CGAccountType accountType);

    void confirmLogin(boolean confirm);

    /**
     * The default is an empty body, so on an implementation that does not override it the call has
     * no effect and nothing is reported.
     */
    default void emailAgainConfirmLogin(boolean confirm) {
    }

    default void loginPGSWithCustomGUID(String customGUID) {
    }

    default void loginPGSPriorWithCustomGUID(String customGUID) {
    }

    void createNewExpressAccount();

    /**
     * Like the other email-code defaults below, this empty body never invokes the callback, so a
     * caller waiting on it gets no answer unless the implementation overrides it.
     */
    default void requestDeleteAccountEmailVerificationCode(String email, int type, CGResultCallback<JSONObject> cgResultCallback) {
    }

    default void requestBindOrLoginEmailVerificationCode(String email, int type, CGResultCallback<Void> callback) {
    }

    default void bindOrLoginWithEmailCode(String email, String verificationCode) {
    }

    default void bindOrLoginWithAgainConfirmLoginEmailCode(String email, String verificationCode) {
    }

    default void bindWithEmailCode(String email, String verificationCode) {
    }

    default void requestLoginEmailVerificationCode(String email, int type, CGResultCallback<Void> callback) {
    }

    default void loginWithEmailCode(String email, String verificationCode) {
    }

    default void requestBindEmailVerificationCode(String email,int type,  CGResultCallback<Void> callback) {
    }
}
