/*
 * Bridges a Unity game layer to a channel payment helper: static entry points forward calls to the
 * CGCnmediaHelper singleton or to CGMediaChPayManager, and results come back as JSON strings sent
 * through a stored Unity callback. setDelegate stores that callback and is the only place that
 * registers the shared Delegate with the helper, so it needs to run before startHelper or a
 * purchase for helper results to reach this class. Each outgoing message names the Unity handler
 * under CALLBACK_FUNCTION_NAME, plus fields such as product id, provider order id, pass-through
 * cargo, a message or a serialized error.
 */
package com.caltanix.sdk.unity3d;

import android.text.TextUtils;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.mediachannel.protocal.CGRefundCallback;
import com.caltanix.sdk.payment.CGPayment;
import com.caltanix.sdk.payment.cnmedia.CGCnmediaHelper;
import com.caltanix.sdk.payment.cnmedia.CGMediaChPayManager;
import com.caltanix.sdk.unity3d.core.CGSDKUnityCallBack;
import com.caltanix.sdk.utils.LogUtil;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class CGPaymentCNWrapper {

    private static String LOG_TAG = CGPaymentCNWrapper.class.getSimpleName();
    /**
     * Unity receiver used by every outgoing message, read when each message is sent; null until
     * setDelegate runs, and replaced on each later call.
     */
    private static CGSDKUnityCallBack callBack;
    /**
     * One shared Delegate, created when the class loads, so startHelper can report init failures
     * through it even before setDelegate has been called.
     */
    private static Delegate delegate = new Delegate();

    public static void setDelegate(CGSDKUnityCallBack unityCallBack) {
        // Logs only whether a callback was given, never the object itself.
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("unity setDelegate unityCallBack:%s", unityCallBack != null ? "non-null" : "null"));
        CGPaymentCNWrapper.callBack = unityCallBack;
        // Registers the shared Delegate with the helper; without this the helper's events never
        // reach the Unity callback.
        CGCnmediaHelper.getInstance().setDelegate(delegate);
    }

    public static boolean canMakePurchases() {
        return CGCnmediaHelper.getInstance().canMakePurchases();
    }

    public static void buy(String productId, String throughCargo) {
        CGCnmediaHelper.getInstance().buy(productId, throughCargo);
    }

    public static void buy(String productId, String throughCargo, String providerOrderId) {
        // The helper takes providerOrderId before throughCargo, so the arguments are reordered
        // relative to this wrapper's parameters.
        CGCnmediaHelper.getInstance().buy(productId, providerOrderId, throughCargo);
    }

    /**
     * Expects a JSON array of product id strings, e.g. ["gem_1","gem_2"], which becomes a two-item
     * list for the helper. Both an empty array "[]" and text that fails to parse skip startHelper
     * and send OnPaymentInitializeError with PaymentSdkInitFailed instead.
     */
    public static void startHelper(String jsonString) {
        try {
            JSONArray jsonArray = new JSONArray(jsonString);
            if (jsonArray.length() > 0) {
                // Sized to the array length, since every element is copied.
                List<String> productIds = new ArrayList<>(jsonArray.length());
                for (int i = 0, size = jsonArray.length(); i < size; i++) {
                    productIds.add(jsonArray.getString(i));
                }
                CGCnmediaHelper.getInstance().startHelper(productIds);
            }
            else {
                if (CGPaymentCNWrapper.delegate != null) {
                    CGPaymentCNWrapper.delegate.onInitializeError(CGError.PaymentSdkInitFailed);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            if (CGPaymentCNWrapper.delegate != null) {
                CGPaymentCNWrapper.delegate.onInitializeError(CGError.PaymentSdkInitFailed);
            }
        }
    }

    public static void tryCompleteUnFinishPayWithHands() {
        CGCnmediaHelper.getInstance().tryCompleteUnFinishPayWithHands();
    }

    // ------------------------------------------------------------------------
    // region media channel payment
    // ------------------------------------------------------------------------
    /** 将渠道支付所需的额外订单参数交给支付助手。
     * @param mediaChPayOrderParams 渠道支付订单参数字符串 */
    public static void setMediaChPayOrderParams(String mediaChPayOrderParams) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("setMediaChPayOrderParams:%s", mediaChPayOrderParams));
        // Passes the string on as is; this wrapper does not parse or check it.
        CGCnmediaHelper.getInstance().setMediaChPayOrderParams(mediaChPayOrderParams);
    }

    public static boolean needShowRefundPage() {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "needShowRefundPage");
        // Result comes straight from the manager's static check; the call is only logged here.
        return CGMediaChPayManager.needShowRefundPage();
    }

    public static void showRefundPage() {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "showRefundPage");
        // Each refund event becomes a single Unity message; callBack is read when the event fires,
        // so a callback set after this call is the one that receives it.
        CGMediaChPayManager.showRefundPage(new CGRefundCallback() {
            @Override
            public void onRefundPageShown() {
                JsonObject json = new JsonObject();
                json.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnRefundPageShown");
                CGWrapperUtils.UnitSendMessage(CGPaymentCNWrapper.callBack, json.toString());
            }

            @Override
            public void onRefundPageClosed() {
                JsonObject json = new JsonObject();
                json.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnRefundPageClosed");
                CGWrapperUtils.UnitSendMessage(CGPaymentCNWrapper.callBack, json.toString());
            }

            @Override
            public void onRefundPageFail(CGError cgError) {
                JsonObject json = new JsonObject();
                json.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnRefundPageFail");
                // With a null error, Unity receives only the function name OnRefundPageFail.
                if (cgError != null) {
                    json.addProperty(CGWrapperUtils.ERROR, cgError.toJsonString());
                }
                CGWrapperUtils.UnitSendMessage(CGPaymentCNWrapper.callBack, json.toString());

            }
        });
    }
    // endregion


    private static class Delegate implements CGPayment.Delegate {

        /**
         * Each override below builds one JSON object and sends it through the stored callback; a
         * handler name is fixed per event.
         */
        @Override
        public void onInitializeSuccess(String message) {
            JsonObject json = new JsonObject();
            json.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnPaymentInitializeSuccess");
            // The message field is left out when the text is null or empty, so Unity must treat it
            // as optional.
            if (!TextUtils.isEmpty(message)) {
                json.addProperty(CGWrapperUtils.MESSAGE, message);
            }

            CGWrapperUtils.UnitSendMessage(CGPaymentCNWrapper.callBack, json.toString());
        }

        @Override
        public void onInitializeError(CGError cgError) {
            JsonObject json = new JsonObject();
            json.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnPaymentInitializeError");
            // The error is serialized with toJsonString and stored as a string value, so Unity
            // receives nested JSON as text and must parse it again.
            json.addProperty(CGWrapperUtils.ERROR, cgError.toJsonString());

            CGWrapperUtils.UnitSendMessage(CGPaymentCNWrapper.callBack, json.toString());
        }

        @Override
        public void onCreateOrderIdComplete(String productId, String providerOrderId, String throughCargo) {
            JsonObject json = new JsonObject();
            json.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnCreateOrderIdComplete");
            json.addProperty(CGWrapperUtils.PRODUCT_ID, productId);
            json.addProperty(CGWrapperUtils.PROVIDER_ORDER_ID, providerOrderId);
            // Carries all three identifiers, letting Unity match the new provider order to the
            // product and cargo it requested.
            json.addProperty(CGWrapperUtils.THROUGH_CARGO, throughCargo);

            CGWrapperUtils.UnitSendMessage(CGPaymentCNWrapper.callBack, json.toString());
        }

        @Override
        public void onPurchaseSuccess(String productId, String throughCargo) {
            JsonObject json = new JsonObject();
            json.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnPaymentPurchaseSuccess");
            json.addProperty(CGWrapperUtils.PRODUCT_ID, productId);
            json.addProperty(CGWrapperUtils.THROUGH_CARGO, throughCargo);

            CGWrapperUtils.UnitSendMessage(CGPaymentCNWrapper.callBack, json.toString());
        }

        @Override
        public void OnPurchaseSuccessWithOrderId(String productId, String providerOrderId) {
            JsonObject json = new JsonObject();
            // This variant reports the provider order id but no pass-through cargo.
            json.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnPaymentPurchaseSuccessWithOrderId");
            json.addProperty(CGWrapperUtils.PRODUCT_ID, productId);
            json.addProperty(CGWrapperUtils.PROVIDER_ORDER_ID, providerOrderId);

            CGWrapperUtils.UnitSendMessage(CGPaymentCNWrapper.callBack, json.toString());
        }

        @Override
        public void onPurchaseError(CGError cgError) {
            JsonObject json = new JsonObject();
            json.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnPaymentPurchaseError");
            json.addProperty(CGWrapperUtils.ERROR, cgError.toJsonString());

            CGWrapperUtils.UnitSendMessage(CGPaymentCNWrapper.callBack, json.toString());
        }

        @Override
        public void onCheckOnGoingSubScriptOrder(String message) {
            JsonObject json = new JsonObject();
            // Unlike the other handler names, this one starts lower-case; the Unity side must
            // match it exactly.
            json.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "onCheckOnGoingSubScriptOrder");
            if (!TextUtils.isEmpty(message)) {
                json.addProperty(CGWrapperUtils.MESSAGE, message);
            }

            CGWrapperUtils.UnitSendMessage(CGPaymentCNWrapper.callBack, json.toString());
        }

        @Override
        public void onOrderInfoSuccess(String throughCargo, String productId) {
            JsonObject json = new JsonObject();
            // The helper's order-info events go to Unity under the GetThroughCargo names; the
            // arguments arrive as cargo first, then product id.
            json.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnGetThroughCargoSuccess");
            json.addProperty(CGWrapperUtils.THROUGH_CARGO, throughCargo);
            json.addProperty(CGWrapperUtils.PRODUCT_ID, productId);

            CGWrapperUtils.UnitSendMessage(CGPaymentCNWrapper.callBack, json.toString());
        }

        @Override
        public void onOrderInfoError(CGError cgError) {
            JsonObject json = new JsonObject();
            // Paired with OnGetThroughCargoSuccess; the error is embedded as a JSON string in the
            // same way as other failures.
            json.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnGetThroughCargoError");
            json.addProperty(CGWrapperUtils.ERROR, cgError.toJsonString());

            CGWrapperUtils.UnitSendMessage(CGPaymentCNWrapper.callBack, json.toString());
        }
    }

}
