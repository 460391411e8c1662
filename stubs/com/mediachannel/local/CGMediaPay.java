/*
 * Stand-in for the media channel's payment class in the channel's jar. It asks the local payment
 * server (stubs/local/server/PaymentServer) for product details, for the state of the order being
 * paid and for paid orders not yet delivered, reports purchases to the SDK's CGPayment, and shows
 * its refund page as a plain dialog.
 */
package com.mediachannel.local;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.caltanix.sdk.CGCallback;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.internal.CGJsonRequest;
import com.caltanix.sdk.mediachannel.bean.CGMediaChPayOrderParams;
import com.caltanix.sdk.mediachannel.protocal.CGAbstractMediaChPay;
import com.caltanix.sdk.mediachannel.protocal.CGRefundCallback;
import com.caltanix.sdk.payment.CGPayment;
import com.caltanix.sdk.payment.cnmedia.CGCnmediaHelper;
import com.caltanix.sdk.utils.NetworkUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CGMediaPay extends CGAbstractMediaChPay {

    @Override
    public void queryProductIdDetail(List<String> productIds, CGCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("product_ids", new JSONArray(productIds).toString());
        post("channel/products/", params, callback);
    }

    @Override
    public void queryIncompleteOrders(CGCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("uid", ContextConstantUtils.getUserId());
        post("channel/incomplete_orders/", params, new CGCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                JSONArray orders = result.optJSONArray("orders");
                for (int i = 0; orders != null && i < orders.length(); i++) {
                    JSONObject order = orders.optJSONObject(i);
                    CGPayment.getInstance().sendResultToDelegate(CGPayment.ResultType.PURCHASESUCCESS,
                            order.optString("product_id"), order.optString("through_cargo"));
                }
                callback.onSuccess(result);
            }

            @Override
            public void onError(CGError error) {
                callback.onError(error);
            }
        });
    }

    @Override
    public HashMap<String, String> payExtr() {
        return new HashMap<>();
    }

    /**
     * The channel's cashier: the server says whether the order was paid.
     */
    @Override
    public void payMedia(CGMediaChPayOrderParams orderParams) {
        Map<String, String> params = new HashMap<>();
        params.put("order_id", orderParams.getOrderId());
        post("channel/pay/", params, new CGCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                CGPayment.getInstance().sendResultToDelegate(CGPayment.ResultType.PURCHASESUCCESS,
                        orderParams.getProductId(), orderParams.getThroughCargo());
            }

            @Override
            public void onError(CGError error) {
                error.setPaymentError(new CGError.PaymentError(orderParams.getProductId(), orderParams.getThroughCargo()));
                CGPayment.getInstance().sendResultToDelegate(CGPayment.ResultType.PURCHASEFAIL, error);
            }
        });
    }

    @Override
    public boolean hasInitialized() {
        return true;
    }

    @Override
    public int mediaId() {
        return 1;
    }

    @Override
    public String mediaName() {
        return "local";
    }

    @Override
    public boolean needShowRefundPage() {
        return true;
    }

    @Override
    public void showRefundPage(CGRefundCallback callback) {
        Activity activity = ContextConstantUtils.getCurrentActivity();
        if (activity == null || activity.isFinishing()) {
            callback.onRefundPageFail(CGError.CGActivityIsNull);
            return;
        }
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Refunds")
                .setMessage("No refunds to confirm.")
                .setPositiveButton("Close", null)
                .create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                callback.onRefundPageShown();
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                callback.onRefundPageClosed();
            }
        });
        dialog.show();
    }

    /**
     * Posts to the payment server; an answer whose "status" is not 1 is an error with its "msg".
     */
    private void post(String path, Map<String, String> params, CGCallback callback) {
        String url = CGCnmediaHelper.getInstance().getPaymentServerUrl() + path;
        NetworkUtils.add(new CGJsonRequest(url, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (response.optInt("status") == 1) {
                    callback.onSuccess(response);
                } else {
                    callback.onError(CGError.copyUnknownPaymentError(response.optInt("code", CGError.ErrorUnknown.getErrCode()), response.optString("msg")));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                CGError cgError = CGError.copyUnknownPaymentError(CGError.FailToConnectInternet.getErrCode(), String.valueOf(error));
                callback.onError(cgError);
            }
        }));
    }
}
