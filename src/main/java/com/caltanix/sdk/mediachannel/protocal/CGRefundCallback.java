/*
 * Callback for a refund page, with one method each for shown, closed and failed with a CGError.
 */
package com.caltanix.sdk.mediachannel.protocal;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.proguardkeep.Proguard;

/**
 * 退款页回调接口。
 */
public interface CGRefundCallback extends Proguard {
    void onRefundPageShown();
    void onRefundPageClosed();
    void onRefundPageFail(CGError error);
}
