/*
 * Loads a media-channel payment implementation at runtime and forwards payment, product query,
 * order recovery and refund-page calls to it. initialize must run and succeed first: it loads the
 * common jar, reads a package name from app meta-data, appends CGMediaPay, and stores the loaded
 * instance in the shared static mediaChPay. Every other method checks that field first. When it is
 * null, methods with a callback report an error through it, payMedia reports a purchase failure to
 * the CGPayment delegate, and getters return fallback values. Purchases and the refund page are
 * posted to the UI thread.
 */
package com.caltanix.sdk.payment.cnmedia;

import android.text.TextUtils;

import com.caltanix.sdk.CGCallback;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.mediachannel.bean.CGMediaChPayOrderParams;
import com.caltanix.sdk.mediachannel.protocal.CGAbstractMediaChPay;
import com.caltanix.sdk.mediachannel.protocal.CGRefundCallback;
import com.caltanix.sdk.payment.CGPayment;
import com.caltanix.sdk.utils.CGMainThreadUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.SystemUtil;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class CGMediaChPayManager {
    public static String LOG_TAG = "[FUNC_CN_MEDIA_TAG]-" + CGMediaChPayManager.class.getSimpleName();

    private static String MEDIA_CLASS_PATH_TAG = "cg_media_channel_class_path";
    private static String CLASS_NAME = "CGMediaPay";

    /**
     * Shared by all methods and only assigned in initialize. It stays null until a class is
     * loaded, and no code here resets it.
     */
    private static CGAbstractMediaChPay mediaChPay;

    public static void initialize(CGCallback callback) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.CORE_MODULE).logLevel(CGLog.LogLevel.d).logs("call initialize!").build());
        // A repeat call succeeds at once, without reloading, when the loaded instance already
        // reports itself initialized.
        if (hasInitializedMedia()) {
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "media already initialized!");
            callback.onSuccess(new JSONObject());
            return;
        }
        // Both the common jar load and a non-empty meta-data value are required. Otherwise
        // mediaChPay keeps its previous value, which may still be null.
        boolean isLoadCommonJar = com.caltanix.sdk.utils.ClassLoader.getInstance().loadCommonJar(ContextConstantUtils.getActiveContext());
        String classPathTag = SystemUtil.getMetaData(MEDIA_CLASS_PATH_TAG);
        if (isLoadCommonJar && !TextUtils.isEmpty(classPathTag)) {
            // For example, a meta-data value "x.y" gives the class path "x.y.CGMediaPay".
            String classPath = String.format("%s.%s", classPathTag, CLASS_NAME);

            mediaChPay = (CGAbstractMediaChPay) com.caltanix.sdk.utils.ClassLoader.getInstance().loadClass(classPath, CGAbstractMediaChPay.class);
        }
        // Success is reported whenever the field is non-null. This includes an instance kept from
        // an earlier call whose hasInitialized returned false, even if this call's load failed.
        if (mediaChPay != null) {
            callback.onSuccess(new JSONObject());
            return;
        }
        callback.onError(CGError.PaymentSdkInitFailed);
    }

    public static  void queryProductIdsInfo(List<String> productIds, CGCallback callback){
        if (mediaChPay != null) {
            mediaChPay.queryProductIdDetail(productIds, callback);
            return;
        }
        CGError error = CGError.PaymentUnInitError;
        error.setExtra("mediaChPay is null error!");

        LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "call queryProductIdsInfo error:" + error.toJsonString());
        callback.onError(error);
    }
    /**
     * Reports false when nothing is loaded; otherwise it defers to the implementation's own state.
     */
    public static boolean hasInitializedMedia() {
        if (mediaChPay != null) {
            return  mediaChPay.hasInitialized();
        }
        return false;
    }
    /**
     * paymentError is only attached to the failure errors sent to the delegate. The purchase
     * itself receives only params.
     */
    public static void payMedia(final CGMediaChPayOrderParams params, CGError.PaymentError paymentError) {
        // The game's order params are consumed once: they are cleared, so a next buy without
        // setting them again fails with PaymentParamsError.
        CGCnmediaHelper.getInstance().setCnMediaPayOrderParam(null);

        if (params == null) {
            CGError error = CGError.PaymentParamsError;
            error.setPaymentError(paymentError);
            error.setExtra("payMedia fail, order params is null, call CGPaymentCNAndroid.SetAndroidCnMediaPayOrderParam before pay!");

            LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "call payMedia error:" + error.toJsonString());
            CGPayment.getInstance().sendResultToDelegate(CGPayment.ResultType.PURCHASEFAIL, error);
            return;
        }

        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "call payMedia api:" + params.toJsonString());
        if (mediaChPay != null) {
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "call payMedia api");
            // The purchase is posted to the UI thread, so this method returns before it runs and
            // gives no result to its caller.
            CGMainThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mediaChPay.payMedia(params);
                }
            });
            return;
        }

        CGError error = CGError.PaymentUnInitError;
        error.setPaymentError(paymentError);
        error.setExtra("mediaChPay is null error!");

        LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "call payMedia error:" + error.toJsonString());
        CGPayment.getInstance().sendResultToDelegate(CGPayment.ResultType.PURCHASEFAIL, error);
    }

    public static void queryInCompleteOrderAndTryFinish(CGCallback callback){
        if (mediaChPay != null) {
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "call queryInCompleteOrderAndTryFinish api");
            mediaChPay.queryIncompleteOrders(callback);
        }else {
            // Unlike the other methods, a missing implementation is reported here as ParamsError
            // rather than PaymentUnInitError.
            CGError error = CGError.ParamsError;
            error.setExtra("Error:mediaChPay == null!");

            callback.onError(error);
        }
    }

    public static String getMediaName() {
        if (mediaChPay != null) {
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "call getMediaName api");
            return mediaChPay.mediaName();
        }
        return "";
    }

    public static int getMediaId() {
        if (mediaChPay != null) {
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "call getMediaName api");
            return mediaChPay.mediaId();
        }
        // The fixed fallback id 10000 is returned when no implementation is loaded.
        return 10000;
    }

    public static HashMap<String, String> getPayExtra() {
        if (mediaChPay != null) {
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "call getPayExtra api");
            return mediaChPay.payExtr();
        }
        // Callers must handle null, which is returned when no implementation is loaded.
        return null;
    }


    public static boolean needShowRefundPage() {
        if (mediaChPay != null) {
            return mediaChPay.needShowRefundPage();
        }
        return false;
    }

    public static void showRefundPage(CGRefundCallback callback) {
        if (mediaChPay != null) {
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "call showRefundPage api");
            // The callback is handed to the implementation on the UI thread, so any refund-page
            // outcome arrives asynchronously.
            CGMainThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mediaChPay.showRefundPage(callback);
                }
            });

        }else {
            CGError error = CGError.CGModuleNotInstall;
            error.setExtra("mediaChPay is null error!");

            LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "call showRefundPage error:" + error.toJsonString());
            // A null callback is allowed. In that case the missing-implementation failure is only
            // logged.
            if (callback != null) {
                callback.onRefundPageFail(error);
            }
        }
    }
}
