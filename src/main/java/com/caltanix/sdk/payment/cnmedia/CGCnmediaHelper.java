/*
 * Links a game's purchase flow to a media-channel payment manager and reports every outcome
 * through CGPayment's delegate. The call order is initialize, then startHelper, then
 * setCnMediaPayOrderParam, then buy. initialize reads the app id and optional server URL.
 * startHelper queries product details and marks the helper started. setCnMediaPayOrderParam stores
 * a template of order parameters. buy copies that template, validates it, and on a CGPayment pool
 * task asks the payment server for an order id before handing the completed copy to
 * CGMediaChPayManager.payMedia. State shared between calls is held on the single instance (mUid
 * from onUserLogin, mHelperStarted) and in static fields (mPaymentAppId, the order-parameter
 * template).
 */
package com.caltanix.sdk.payment.cnmedia;

import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.caltanix.sdk.CGCallback;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.dynamicproxy.ApiAnnotation;
import com.caltanix.sdk.internal.CGJsonRequest;
import com.caltanix.sdk.mediachannel.bean.CGMediaChPayOrderParams;
import com.caltanix.sdk.payment.BasePaymentHelper;
import com.caltanix.sdk.payment.CGPayment;
import com.caltanix.sdk.rumproxy.CGRumImpl;
import com.caltanix.sdk.rumproxy.CGRumProxy;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.EncryptionUtils;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.NetworkUtils;
import com.caltanix.sdk.utils.SystemUtil;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public class CGCnmediaHelper extends BasePaymentHelper {
    private static final String LOG_TAG = "[FUNC_CN_MEDIA_TAG]-CGCnmediaHelper";

    /**
     * The only instance, created when the class loads; getInstance always returns it, so mUid,
     * mHelperStarted and mCGPayment are shared by every caller.
     */
    private static final CGCnmediaHelper instance = new CGCnmediaHelper();

    /**
     * Assigned only in startHelper, yet buy reports its parameter errors and schedules its task
     * through it, so startHelper must have run before a purchase.
     */
    private CGPayment mCGPayment;
    private JSONArray mProductIds = null;
    private String mUid = null;
    /**
     * Becomes true only after startHelper's product query succeeds; a failed channel initialize
     * resets it to false, and canMakePurchases returns it as is.
     */
    private boolean mHelperStarted;

    /**
     * Set from payment_app_id in initialize and sent as appid in every pre-order request.
     */
    public static String mPaymentAppId ;
    private String mPaymentServerUrl; // 指定发货地址

    private List<String> mProductIdsFormGame = null;
    private static CGMediaChPayOrderParams mediaChPayOrderParams;

    public static CGCnmediaHelper getInstance() {
        return instance;
    }

    private AtomicInteger buyCount = new AtomicInteger(0);


    // region init
    @Override
    public synchronized void initialize(JSONObject configJson) throws Exception {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "config:" + configJson.toString());
        // getString throws when payment_app_id is absent, and that exception leaves initialize
        // before the channel manager is initialized; payment_server_url is optional.
        mPaymentAppId = configJson.getString("payment_app_id");
        if (configJson.has("payment_server_url")){
            mPaymentServerUrl = configJson.getString("payment_server_url");
        }

        // Success only logs; mHelperStarted turns true in startHelper, while a failure clears it
        // so canMakePurchases reports false even after an earlier successful start.
        CGMediaChPayManager.initialize(new CGCallback() {
            @Override
            public void onSuccess(JSONObject data) {
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "media initialized success!");
            }

            @Override
            public void onError(CGError data) {
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "media initialize fail:" + (data != null ? data.toJsonString() : "null"));
                mHelperStarted = false;
            }
        });

    }
    // endregion init

    // region config

    public String getPaymentServerUrl() {
        // Precedence is CGPayment's payment URL, then the configured payment_server_url, then
        // CGPayment's first-domain URL, else an empty string.
        if (!TextUtils.isEmpty(CGPayment.getInstance().getPaymentUrl())) {
            return CGPayment.getInstance().getPaymentUrl();
        } else if (!TextUtils.isEmpty(mPaymentServerUrl)) {
            if (!mPaymentServerUrl.endsWith("/")) {
                // The slash is appended to the field itself, so it happens once; a configured
                // "host/api" is returned as "host/api/", so the "payment/generate_channel_order/"
                // suffix joins without a missing separator.
                mPaymentServerUrl += "/";
            }
            return mPaymentServerUrl;
        } else if (!TextUtils.isEmpty(CGPayment.getInstance().getPaymentFirstDomainUrl())) {
            return CGPayment.getInstance().getPaymentFirstDomainUrl();
        } else {
            return "";
        }
    }

    @Override
    public boolean canMakePurchases() {
        return mHelperStarted;
    }

    // endregion config

    // region bi上报

    public JsonObject createBaseDateToBiPayment(CGMediaChPayOrderParams paramsInfo){
        // Builds channel-specific purchase properties from a buy's params and lets CGPayment merge
        // them into its base record; any exception yields an empty JsonObject, so
        // requestPreOrderId still gets an object whose toString is "{}".
        try {
            JsonObject properties = new JsonObject();
            String priceAmount = paramsInfo.getAmount();
            String productName = paramsInfo.getProductName();
            String productId = paramsInfo.getProductId();
            String orderId = paramsInfo.getOrderId();
            String transactionId = paramsInfo.getTransactionId();

            String mediaName = CGMediaChPayManager.getMediaName();

            properties.addProperty("amount", priceAmount);
            // Currency is fixed to CNY and product type to inapp whatever the params hold; the
            // processor name comes from the media manager.
            properties.addProperty("currency", "CNY");
            properties.addProperty("iap_product_id", productId);
            properties.addProperty("iap_product_name", productName);
            properties.addProperty("iap_product_type", "inapp");
            properties.addProperty("payment_processor", mediaName);
            // Null or empty transaction and order ids become empty strings; requestPreOrderId
            // calls this before it stores the new order id, so order_id carries only what the
            // params already held.
            properties.addProperty("transaction_id", !TextUtils.isEmpty(transactionId) ? transactionId : "");
            properties.addProperty("cg_transaction_id", "");
            properties.addProperty("d_currency_received_type", "inapp");
            properties.addProperty("m_currency_received", "");

            properties.addProperty("c_items_received", "");
            properties.addProperty("order_id", !TextUtils.isEmpty(orderId) ? orderId : "");
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "createBaseDateToBiPayment properties:" + properties.toString());
            return CGPayment.getInstance().createBaseDateToBiPayment(properties);

        }catch (Exception e){
            e.fillInStackTrace();
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "createBaseDateToBiPayment exception:" + e.getMessage());
        }

        return new JsonObject();
    }

    @Override
    protected JsonObject createBaseDateToBiPayment(String priceAmount, Object paramsInfo) {
        // The media flow does not use this overload; requestPreOrderId calls the one taking
        // CGMediaChPayOrderParams.
        return null;
    }
    // endregion bi上报

    // region 商品相关


    public void startHelper(List<String> productIdsFormGame) {

        if (mCGPayment == null) {
            mCGPayment = CGPayment.getInstance();
        }


        // Checks run in this order: null list, network, logged-in user; each failure sends
        // PAYINITFAIL and returns without touching mHelperStarted.
        if (productIdsFormGame == null) {
            mCGPayment.sendResultToDelegate(CGPayment.ResultType.PAYINITFAIL,
                    CGError.HuaweiIapProductListIsNullFormGame);
            return;
        }
        // The list is kept once it is non-null, even if a later network or user check fails.
        this.mProductIdsFormGame = productIdsFormGame;

        if (!SystemUtil.isNetworkConnected()) {
            mCGPayment.sendResultToDelegate(CGPayment.ResultType.PAYINITFAIL,
                    CGError.FailToConnectInternet);
            return;
        }

        if (null == ContextConstantUtils.getCurrentUser()) {
            mCGPayment.sendResultToDelegate(CGPayment.ResultType.PAYINITFAIL,
                    CGError.InitHuaWeiIapMissSDKAccount);
            return;
        }


        // Asynchronous, so startHelper returns before either branch runs; only the success branch
        // marks the helper started.
        CGMediaChPayManager.queryProductIdsInfo(productIdsFormGame, new CGCallback() {
            @Override
            public void onSuccess(JSONObject data) {
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "media queryProductIdsInfo success" +
                        "：" + data.toString());

                JSONArray productDetails = new JSONArray();

                // Missing data or a missing productids_detail key still counts as success and
                // sends "[]" to the delegate.
                if (data != null) {
                    if (data.has("productids_detail")) {
                        productDetails = data.optJSONArray("productids_detail");
                    }
                }

                mHelperStarted = true;

                mCGPayment.sendResultToDelegate(CGPayment.ResultType.PAYINITSUCCESS, productDetails.toString());
            }

            @Override
            public void onError(CGError data) {
                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "media queryProductIdsInfo fail:" +
                        (data != null ? data.toJsonString() : "null"));

                // The channel's error object is forwarded unchanged.
                mCGPayment.sendResultToDelegate(CGPayment.ResultType.PAYINITFAIL, data);
            }
        });

    }

    // endregion 商品相关

    // region 支付相关

    public void buy(String productId, String throughCargo) {
        // Same as the three-argument buy with a null pay server id.
        buy(productId, null, throughCargo);
    }

    public void buy(String productId, String payServerId, String throughCargo) {

        // Each buy takes its own copy of the static params, so its pool task and payment keep this
        // buy's values even if buy or setCnMediaPayOrderParam is called again.
        final CGMediaChPayOrderParams params = mediaChPayOrderParams == null ? null : CGMediaChPayOrderParams.fromJsonString(mediaChPayOrderParams.toJsonString());
        final CGError.PaymentError paymentError = new CGError.PaymentError(productId, throughCargo);

        // Without a stored template there is nothing to pay with, so the purchase fails at once
        // with PaymentParamsError and a hint to call setCnMediaPayOrderParam.
        if (params == null) {
            CGError error = CGError.PaymentParamsError;
            error.setPaymentError(paymentError);
            error.setExtra("lost call CGPayment.getInstance().setCnMediaPayOrderParam api.");
            mCGPayment.sendResultToDelegate(CGPayment.ResultType.PURCHASEFAIL, error);
            return;
        }

        // 执行支付之前 ------检测参数
        params.setProductId(productId);
        // These buy-specific values go onto the copy only, leaving the stored template unchanged
        // for later buys.
        params.setPayServerId(payServerId);
        params.setThroughCargo(throughCargo);

        // checkAvailable signals a valid copy with a null or empty string; any other text becomes
        // the error's extra and the purchase stops here.
        String checkResult = params.checkAvailable();
        if (!TextUtils.isEmpty(checkResult)) {
            CGError error = CGError.PaymentParamsError;
            error.setPaymentError(paymentError);
            error.setExtra(checkResult);
            mCGPayment.sendResultToDelegate(CGPayment.ResultType.PURCHASEFAIL, error);
            return;
        }

        // 获取业务侧订单号
        mCGPayment.addThreadPool(new Runnable() {
            @Override
            public void run() {
                // On success requestPreOrderId has already written the order id and extra_data
                // into this same params copy, so payMedia receives the completed order.
                requestPreOrderId(params, new CGPayment.NetworkCallback() {
                    @Override
                    public void success(String orderId) {
                        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "requestPreOrderId result：" + orderId);
                        // 请求支付逻辑
                        CGMediaChPayManager.payMedia(params, paymentError);
                    }

                    @Override
                    public void fail(CGError data) {
                        // Pre-order failures reach the delegate as PURCHASEFAIL carrying the error
                        // built in requestPreOrderId, so payment never starts.
                        CGPayment.getInstance().sendResultToDelegate(CGPayment.ResultType.PURCHASEFAIL, data);
                    }
                });
            }
        });

    }


    // 主动调用一次支付未完成的结果查询补单
    @ApiAnnotation(clazz = "CGCnmediaHelper")
    public void tryCompleteUnFinishPayWithHands() {
        // Both callbacks are empty, so no result of this query reaches the delegate through this
        // method.
        CGMediaChPayManager.queryInCompleteOrderAndTryFinish(new CGCallback() {
            @Override
            public void onSuccess(JSONObject data) {

            }

            @Override
            public void onError(CGError data) {

            }
        });
    }


    // region 支付回调

    // 获取预订单，获取成功后返回
    public void requestPreOrderId(CGMediaChPayOrderParams orderParams, CGPayment.NetworkCallback callback) {

        // Posts a signed order-creation request, then calls callback.success with the server's
        // order id or callback.fail with an error tagged with this product and through cargo.
        String productId = orderParams.getProductId();
        final CGError.PaymentError paymentError = new CGError.PaymentError(productId, orderParams.getThroughCargo());
        CGError errorUtils = CGError.CGErrorPaymentPreOrderCreatFail.copy();
        errorUtils.setPaymentError(paymentError);

        HashMap requestParams = new HashMap<>();

        requestParams.put("appid", mPaymentAppId);
        // mUid stays null until onUserLogin has received a non-empty uid.
        requestParams.put("uid", mUid);
        requestParams.put("product_id", productId);
        requestParams.put("amount", String.valueOf(orderParams.getAmount()));
        // 支付渠道id
        requestParams.put("channel_id", String.valueOf(CGMediaChPayManager.getMediaId()));
        // A new id is generated for each request.
        requestParams.put("cg_request_id", DeviceUtils.createUuid());
        // 游戏侧传入的参数
        String appServerId = orderParams.getAppServerId();
        // Optional fields are added only when non-empty, so an absent key means the game supplied
        // nothing.
        if (!TextUtils.isEmpty(appServerId)) {
            requestParams.put("appservid", appServerId);
        }
        String throughCargo = orderParams.getThroughCargo();
        if (!TextUtils.isEmpty(throughCargo)) {
            requestParams.put("through_cargo", throughCargo);
        }
        // bi数据
        JsonObject biJsonObject = createBaseDateToBiPayment(orderParams);
        // Bi data is built before orderParams gets its new order id, so it reflects the params as
        // they were when the request was made.
        requestParams.put("bi_data", biJsonObject.toString());

        // 次海外渠道扩展字段，HW填写
        HashMap<String, String> payExtra = CGMediaChPayManager.getPayExtra();
        // A null extra map from the manager is replaced by an empty one, so extra_json is at least
        // "{}"; product name and description are added only when non-empty.
        if (payExtra == null) {
            payExtra = new HashMap<>();
        }
        if (!TextUtils.isEmpty(orderParams.getProductName())) {
            payExtra.put("productName", orderParams.getProductName());
        }
        if (!TextUtils.isEmpty(orderParams.getProductDesc())) {
            payExtra.put("productDesc", orderParams.getProductDesc());
        }       // 支付描述
        requestParams.put("extra_json", new JSONObject(payExtra).toString());


        String providerPaymentURL = getPaymentServerUrl() + "payment/generate_channel_order/";


        CGJsonRequest stringRequest = new CGJsonRequest(providerPaymentURL, requestParams,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "requestPreOrderId response:" + response);

                        String orderId;
                        try {
                            // A missing or non-integer status makes getInt throw, which lands in
                            // the catch below and reports FailedToParsePaymentResponse.
                            if (response != null) {
                                //Payment验证结果
                                int status = response.getInt("status");

                                // 成功， 1是成功，
                                if (status == 1) {
                                    orderId = response.optString("order_id");
                                    // Success needs status 1, a non-empty order_id and a callback;
                                    // with status 1 but an empty order_id the else branch logs and
                                    // fails with the pre-order error.
                                    if (callback != null && !TextUtils.isEmpty(orderId)) {
                                        // The delegate learns the order id before payment starts;
                                        // the id and extra_data are then stored on orderParams,
                                        // which is buy's copy, before callback.success passes
                                        // control to payMedia.
                                        mCGPayment.sendResultToDelegate(CGPayment.ResultType.ONCREATEORDERIDCOMPLETE, productId, orderId, throughCargo);
                                        // 存储订单信息
                                        String extendedParameters = response.optString("extra_data");
                                        orderParams.setOrderId(orderId);
                                        orderParams.setExtendedParameters(extendedParameters);

                                        callback.success(orderId);
                                    } else {
                                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                                                .logType(CGLog.LogType.rum)
                                                .logLevel(CGLog.LogLevel.m)
                                                .methodName("requestPreOrderId")
                                                .eTag("requestPreOrderId")
                                                .eventParams(requestParams.toString())
                                                .logs("Failed to parse data, providerId is null")
                                                .build());

                                        errorUtils.setExtra("Failed to parse data, providerId is null");

                                        if (callback != null) {
                                            callback.fail(errorUtils);
                                        }
                                    }
                                } else { // 失败
                                    // Code and message default to ErrorUnknown's code and the
                                    // top-level msg, then are overridden by data.code and
                                    // data.message when a data object exists; for
                                    // {"status":0,"msg":"m","data":{"code":7}} the error has code
                                    // 7 and message "m".
                                    int errcode = CGError.ErrorUnknown.getErrCode();
                                    String msg = response.optString("msg", "requestPreOrderId server error");
                                    JSONObject data = response.optJSONObject("data");
                                    if (data != null) {
                                        errcode = data.optInt("code", errcode);
                                        msg = data.optString("message", msg);
                                    }
                                    CGError unknownError = CGError.copyUnknownPaymentError(errcode, msg);
                                    unknownError.setPaymentError(paymentError);
                                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                                            .logType(CGLog.LogType.rum)
                                            .logLevel(CGLog.LogLevel.m)
                                            .methodName("requestPreOrderId")
                                            .eTag("requestPreOrderId")
                                            .logs("requestPreOrderId server error:" + unknownError.toJsonString())
                                            .build());

                                    if (callback != null) {
                                        callback.fail(unknownError);
                                    }
                                }

                            } else {
                                // A null response is treated as a failed pre-order and reported
                                // with the error prepared at the top of the method.
                                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                                        .logType(CGLog.LogType.rum)
                                        .logLevel(CGLog.LogLevel.m)
                                        .methodName("upLoadPayload")
                                        .eTag("upLoadPayload")
                                        .eventParams(requestParams.toString())
                                        .logs("Failed to parse data, response is null:" + errorUtils.toJsonString())
                                        .build());

                                if (callback != null) {
                                    callback.fail(errorUtils);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();

                            // 事件上报 --> 解析响应时出现错误
                            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                                    .logType(CGLog.LogType.rum)
                                    .logLevel(CGLog.LogLevel.m)
                                    .methodName("upLoadPayload")
                                    .eTag("upLoadPayload")
                                    .eventParams(requestParams.toString())
                                    .logs("Failed to parse data, detail:" + e.getMessage())
                                    .build());

                            if (callback != null) {
                                CGError.FailedToParsePaymentResponse.setPaymentError(paymentError);
                                callback.fail(CGError.FailedToParsePaymentResponse);
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                error.printStackTrace();

                // 支付失败
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.m)
                        .methodName("upLoadPayload")
                        .eTag("upLoadPayload")
                        .eventParams(requestParams.toString())
                        .logs("Send request failed, try to re-send\n" + "," + "detail:" + error.getMessage())
                        .build());

                // On a transport failure CGPayment is asked to re-check its payment domain before
                // the pre-order error is reported; the request itself is not sent again here.
                CGPayment.getInstance().retryCheckPaymentDomain();
                if (callback != null) {
                    CGError.CGErrorPaymentPreOrderCreatFail.setPaymentError(paymentError);
                    callback.fail(CGError.CGErrorPaymentPreOrderCreatFail);
                }
            }
        });
        // Signing comes after every put, so the signature covers the complete parameter map.
        stringRequest.setAuth(EncryptionUtils.makeSignatureV3(requestParams));
        NetworkUtils.add(stringRequest);
    }

    // 组装参数发货
    private void PaySimulation(Map<String, String> params, CGCallback payVerifyCallback) {
        // Adds service_name to the caller's own map and posts it; both listeners are empty, so
        // neither success nor failure is reported.
        String providerPaymentURL = getPaymentServerUrl() + "/return/fptest/";
        // 直接调用上报接口
        // 参数
        params.put("service_name", "Pay_simulation_task");

        CGJsonRequest stringRequest = new CGJsonRequest(providerPaymentURL, params, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject resp) {

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });

        // Twenty-second timeout with one retry; Volley grows the timeout by the multiplier, so the
        // retry may wait up to 40 seconds.
        DefaultRetryPolicy defaultRetryPolicy = new DefaultRetryPolicy(20000, 1, 1f);
        stringRequest.setRetryPolicy(defaultRetryPolicy);
        NetworkUtils.add(stringRequest);
    }


    // endregion 支付回调

    // region Usermanager回调

    @Override
    public void onUserLogin(String uid) {

        // A null or empty uid is ignored, so the previous uid stays in use for later pre-orders.
        if (!TextUtils.isEmpty(uid)) {
            mUid = uid;
        }
    }

    // endregion Usermanager回调


    private void sendEvent(String event) {
        // Sends only the event name, with empty properties, under the payment RUM type.
        CGRumProxy.getInstance().traceEvent(event, new JsonObject(), CGRumImpl.RumType.RUM_PAYMENT);
    }

    private String getClickId(String key) {
        // Reads from the current activity's local storage, and a missing key gives "" rather than
        // null.
        String clickId = LocalStorageUtils.retrieve(ContextConstantUtils.getCurrentActivity(), key, "");
        return clickId;
    }

    private void deleteClickId(String key) {
        // A null key is skipped instead of being passed to the wipe call.
        if (key != null) {
            LocalStorageUtils.wipe(ContextConstantUtils.getCurrentActivity(), key);
        }
    }

    private CGPayment.PaymentClickType getClickType(String clickTimestamp) {
        // Only emptiness is checked, so any non-empty timestamp, well-formed or not, gives normal.
        if (TextUtils.isEmpty(clickTimestamp)) {
            return CGPayment.PaymentClickType.unknown;
        }
        return CGPayment.PaymentClickType.normal;
    }

    /**
     * Stored statically; each buy takes a copy. buy fails with PaymentParamsError while this is
     * null.
     */
    public void setCnMediaPayOrderParam(CGMediaChPayOrderParams params) {
        mediaChPayOrderParams = params;
    }

    public void setMediaChPayOrderParams(String params) {
        // Parses the JSON string into params and stores the result as the shared template that
        // later buys copy.
        setCnMediaPayOrderParam(CGMediaChPayOrderParams.fromJsonString(params));
    }

    public CGMediaChPayOrderParams getMediaChPayOrderParams() {
        // Returns the stored object itself, not a copy, so changes made through it apply to every
        // later buy.
        return mediaChPayOrderParams;
    }
}
