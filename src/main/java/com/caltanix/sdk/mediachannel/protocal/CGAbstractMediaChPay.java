/*
 * Declares the payment contract for a media channel: it queries product details and incomplete
 * orders, supplies extra pay parameters, places an order and reports the channel's identity.
 * Refund page support is optional. By default needShowRefundPage answers false and showRefundPage
 * reports a not-implemented error.
 */
package com.caltanix.sdk.mediachannel.protocal;

import com.caltanix.sdk.CGCallback;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.mediachannel.bean.CGMediaChPayOrderParams;

import java.util.HashMap;
import java.util.List;

public abstract class CGAbstractMediaChPay {
    public abstract void queryProductIdDetail(List<String> productIds, CGCallback callback);

    public abstract void queryIncompleteOrders(CGCallback callback);

    public abstract HashMap<String, String> payExtr();

    public abstract void payMedia(CGMediaChPayOrderParams orderParams);

    public abstract boolean hasInitialized();

    public abstract int mediaId();

    public abstract String mediaName();

    public boolean needShowRefundPage() {
        return false;
    }

    public void showRefundPage(CGRefundCallback callback) {
        // Only onRefundPageFail is ever called here. Nothing happens when the callback is null.
        if (callback != null) {
            CGError e = CGError.CGMethodNotImplemented.copy();
            e.setExtra("current media channel not support refund page");
            callback.onRefundPageFail(e);
        }
    }
}
