/*
 * Runs a web-shop login hand-off: it gets a session id from a short-link payload or by scanning
 * and decoding a QR code, then reports that session's status to the server or binds it to the
 * logged-in user. The single instance keeps the session in one shared field. OnPayLoadResult and
 * the scanner write it, authorizeUser reads it and then clears it, and cancelAuthorizeUser reads
 * it and leaves it set. setPayloadConfig registers the instance so payloads can arrive, and
 * authorizeUser or cancelAuthorizeUser only proceed once a session is stored. Every outcome goes
 * to the caller's callback, where null means success.
 */
package com.caltanix.sdk.account.webshop;

import android.Manifest;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.account.CGAccountError;
import com.caltanix.sdk.account.RequestHelper;
import com.caltanix.sdk.account.cn.CGAccountCN;
import com.caltanix.sdk.account.cn.Utils.CGAccountCNError;
import com.caltanix.sdk.shortlink.CGBuildShortLinkType;
import com.caltanix.sdk.shortlink.CGShortLinkManager;
import com.caltanix.sdk.shortlink.callback.ICGPayLoadResultHandler;
import com.caltanix.sdk.shortlink.config.CGShortLinkMonitorPayloadConfig;
import com.caltanix.sdk.utils.CGMainThreadUtils;
import com.caltanix.sdk.utils.EncryptionUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.PermissionUtil;
import com.caltanix.sdk.zxing.Result;
import com.caltanix.sdk.zxing.client.android.WeChatCaptureDialog;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class CGWebShopManager implements ICGPayLoadResultHandler {
    private static final String LOG_TAG = "CGWebShopManager";
    /**
     * Pending web-shop session id. When it is null or empty, authorizeUser and cancelAuthorizeUser
     * stop early with the session error.
     */
    private String session = null;
    /**
     * Makes a second authorizeUser call get a busy error while a request is in flight. Both
     * request outcomes reset it.
     */
    private AtomicBoolean isRequesting = new AtomicBoolean(false);
    /**
     * Optional listener, called only when a payload carries a non-empty session.
     */
    private ReceiveNeedAuthorizationLink receiveNeedAuthorizationLink;

    private CGWebShopManager() {}

    /**
     * Holder idiom: the JVM creates INSTANCE the first time getInstance touches this class, and
     * class initialisation is thread-safe.
     */
    private static class SingletonHelper {
        private static final CGWebShopManager INSTANCE = new CGWebShopManager();
    }

    @Override
    public void OnPayLoadResult(CGError error, String jsonObject, CGBuildShortLinkType type) {
        String tempSession = null;
        try {
            JSONObject jsonPayload = new JSONObject(jsonObject);
            tempSession = jsonPayload.optString("session");
            this.session = tempSession;
            if (!TextUtils.isEmpty(tempSession)) {
                if (null != receiveNeedAuthorizationLink) {
                    receiveNeedAuthorizationLink.onReceiveNeedAuthorizationLink();
                }
            }
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs("CGWebShopManager OnPayLoadResult session:" + session).build());
        } catch (JSONException e) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .methodName("setVipMallPayload")
                    .logs("setVipMallPayload:" + e.getMessage()).build());
        }
    }


    public static CGWebShopManager getInstance() {
        return CGWebShopManager.SingletonHelper.INSTANCE;
    }

    public ReceiveNeedAuthorizationLink getReceiveNeedAuthorizationLink() {
        return receiveNeedAuthorizationLink;
    }

    public void setReceiveNeedAuthorizationLink(ReceiveNeedAuthorizationLink receiveNeedAuthorizationLink) {
        this.receiveNeedAuthorizationLink = receiveNeedAuthorizationLink;
    }

    public interface ReceiveNeedAuthorizationLink {
        void onReceiveNeedAuthorizationLink();
    }

    /**
     * Registers this instance with the short-link manager, using the given type and the account
     * deep link, so matching payloads are delivered to OnPayLoadResult.
     */
    public void setPayloadConfig(JSONObject payloadJson, CGBuildShortLinkType type) {
        CGShortLinkMonitorPayloadConfig config  = new CGShortLinkMonitorPayloadConfig.Builder()
                .type(type)
                .requestUrl(CGAccountCN.getInstance().getDeeplink())
                .build();
        CGShortLinkManager.getInstance().setDelegateMonitorPayloadWithConfig(config, this);
    }

    /**
     * The scanner is a dialog, so building and showing it is posted to the UI thread.
     */
    public void openQRCodeScanner(CGAccountCN.CallbackHandler callBack) {
        CGMainThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                openQRCodeScannerDialog(callBack);
            }
        });
    }

    private void openQRCodeScannerDialog(CGAccountCN.CallbackHandler callBack) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                .logLevel(CGLog.LogLevel.d).logs("Start openQRCodeScannerDialog").build());
        // Without camera permission the dialog is never created and the callback receives the
        // permission error instead.
        if (!PermissionUtil.checkPermission(ContextConstantUtils.getCurrentActivity(),
                Manifest.permission.CAMERA)){
            callBack.callbackHandler(CGAccountCNError.LackOfCameraPermissions());
            return;
        }
        WeChatCaptureDialog weChatCaptureDialog = new WeChatCaptureDialog(ContextConstantUtils.getCurrentActivity());
        weChatCaptureDialog.setListener(new WeChatCaptureDialog.DealDecodeListener() {
            @Override
            public void cancel() {
                callBack.callbackHandler(CGAccountCNError.QRScannerCancel());
            }

            @Override
            public void dealDecode(Result rawResult, Bitmap barcode, float scaleFactor) {
                if (rawResult == null) {
                    callBack.callbackHandler(CGAccountCNError.QRScannerFailed());
                    return;
                }
                String result = rawResult.getText();
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                        .logLevel(CGLog.LogLevel.d)
                        .logs("openQRCodeScannerDialog dealDecode:" + result)
                        .build());

                if (TextUtils.isEmpty(result)) {
                    callBack.callbackHandler(CGAccountCNError.QRScannerFailed());
                    return;
                }

                byte[] decodedBytes = EncryptionUtils.base64Decode(result);
                String decodedString = new String(decodedBytes);
                try {
                    JsonElement element = JsonParser.parseString(decodedString);
                    if (!element.isJsonObject()) {
                        callBack.callbackHandler(CGAccountCNError.QRScannerFailed());
                        return;
                    }
                    JsonObject jsonObject = element.getAsJsonObject();
                    // If the "action" or "session" key is missing, Gson's get returns null and the
                    // next call throws NullPointerException, which the catch below turns into a
                    // scan failure.
                    String action = jsonObject.get("action").getAsString();
                    // A valid code for another action is reported as a scan failure.
                    if (!"webshop_cn_login".equals(action)) {
                        callBack.callbackHandler(CGAccountCNError.QRScannerFailed());
                        return;
                    }
                    // The session is stored before the status request, so it stays set even if
                    // that request fails.
                    session = jsonObject.get("session").getAsString();
                    syncScanStatus(session, String.valueOf(AuthorizationStatus.SCANNED.getValue()), new RequestHelper.OnRequestListener() {
                        @Override
                        public void onSuccess(JSONObject data) {
                            callBack.callbackHandler(null);
                        }

                        @Override
                        public void onError(CGError error) {
                            callBack.callbackHandler(error);
                        }
                    });
                } catch (JsonSyntaxException | NullPointerException e) {
                    callBack.callbackHandler(CGAccountCNError.QRScannerFailed());
                }
            }
        });
        weChatCaptureDialog.show();
    }

    /**
     * Posts the session, the status as a numeric string and the game id to the set-status URL. For
     * example, CANCELED is sent as "3".
     */
    private void syncScanStatus(String session, String status, RequestHelper.OnRequestListener onRequestListener) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("session_id", session);
        params.put("status", status);
        params.put("game_id", ContextConstantUtils.getGameId());
        RequestHelper.requestUrlReturnCode(params, CGAccountCN.getInstance().getMobileWebshopSetSessionStatusUrl(),
                onRequestListener);
    }

    /**
     * Checks run in this order: session present, web-shop parameters configured, user logged in,
     * no request in flight. The first failing check decides the error. After that, the session,
     * user id and game id are posted to the set-info URL.
     */
    public void authorizeUser(CGAccountCN.CallbackHandler callBack) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                .logLevel(CGLog.LogLevel.d).logs("Start authorizeUser:" + session).build());

        if (TextUtils.isEmpty(session)) {
            callBack.callbackHandler(CGAccountError.CGVipMallSetSessionError());
            return;
        }
        if (!CGAccountCN.getInstance().hasMobileWebshopParams()) {
            callBack.callbackHandler(CGError.CGUnConfiguredFPCS);
            return;
        }
        if (!CGAccountCN.getInstance().isUserLoggedIn()) {
            callBack.callbackHandler(CGError.UserNotLoggedIn);
            return;
        }
        if (isRequesting.get()) {
            callBack.callbackHandler(CGError.CGFunctionExecuting);
            return;
        }
        isRequesting.set(true);
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("session_id", session);
        params.put("fpid", ContextConstantUtils.getUserId());
        params.put("game_id", ContextConstantUtils.getGameId());
        RequestHelper.requestUrlReturnCode(params, CGAccountCN.getInstance().getMobileWebshopSetSessionInfoUrl(),
                new RequestHelper.OnRequestListener() {
                    @Override
                    public void onSuccess(JSONObject data) {
                        // The session is single-use: success and error both clear it, so a retry
                        // needs a new scan or payload.
                        session = null;
                        isRequesting.set(false);
                        callBack.callbackHandler(null);
                    }

                    @Override
                    public void onError(CGError error) {
                        session = null;
                        isRequesting.set(false);
                        callBack.callbackHandler(error);
                    }
                });
    }

    /**
     * Reports CANCELED for the current session. Unlike authorizeUser, it keeps the session
     * afterwards and has no in-flight guard.
     */
    public void cancelAuthorizeUser(CGAccountCN.CallbackHandler callBack) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                .logLevel(CGLog.LogLevel.d).logs("Start cancelAuthorizeUser:" + session).build());
        if (TextUtils.isEmpty(session)) {
            callBack.callbackHandler(CGAccountError.CGVipMallSetSessionError());
            return;
        }

        syncScanStatus(session, String.valueOf(AuthorizationStatus.CANCELED.getValue()), new RequestHelper.OnRequestListener() {
            @Override
            public void onSuccess(JSONObject data) {
                callBack.callbackHandler(null);
            }

            @Override
            public void onError(CGError error) {
                callBack.callbackHandler(error);
            }
        });
    }

    /**
     * Status codes exchanged with the server; getValue gives the int that syncScanStatus sends.
     */
    public enum AuthorizationStatus {
        GENERATED(0), SCANNED(1), EXPIRED(2), CANCELED(3), AUTHORIZED_SUCCESS(4), AUTHORIZED_FAILED(5);

        private final int value;

        AuthorizationStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Linear search over the constants. fromValue(4) returns AUTHORIZED_SUCCESS, and any value
         * outside 0 to 5 throws IllegalArgumentException.
         */
        public static AuthorizationStatus fromValue(int value) {
            for (AuthorizationStatus status : AuthorizationStatus.values()) {
                if (status.getValue() == value) {
                    return status;
                }
            }
            throw new IllegalArgumentException("Invalid status value: " + value);
        }
    }
}
