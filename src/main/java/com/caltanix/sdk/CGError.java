/*
 * Carries an error's code, message, optional extra and purchase to callbacks, and writes them as
 * JSON. The named constants are single shared instances, grouped by code range: 1–4 general,
 * 1001–1009 account, 2002–2009 payment and 3001–3006 call errors. Because they are shared,
 * setExtra or setPaymentError on a constant changes it for every later holder; copy and the static
 * factories give new instances to change instead. toString is the JSON form, so logging an error
 * prints it.
 */
package com.caltanix.sdk;

import com.caltanix.sdk.proguardkeep.Proguard;
import com.google.gson.JsonObject;

/**
 * Error handed to the SDK's callbacks: a code, a message and an optional extra detail. The named
 * errors below are shared instances; a payment error also carries the product and cargo it failed
 * for.
 */
public class CGError implements Proguard {

    /**
     * The purchase an error belongs to.
     */
    public static class PaymentError implements Proguard {
        /**
         * Read directly by toJsonString, which writes them as productId and throughCargo.
         */
        private final String productId;
        private final String throughCargo;

        public PaymentError(String productId, String throughCargo) {
            this.productId = productId;
            this.throughCargo = throughCargo;
        }
    }

    public static final CGError ErrorUnknown = new CGError(1, "Unknown error");
    public static final CGError ParamsError = new CGError(2, "Params error");
    public static final CGError FailToConnectInternet = new CGError(3, "Failed to connect to the internet");
    public static final CGError SdkNotInstall = new CGError(4, "SDK not installed");

    public static final CGError FailedToConnectToAccountServer = new CGError(1001, "Failed to connect to account server");
    public static final CGError FailedToParseAccountResponse = new CGError(1002, "Failed to parse account response");
    public static final CGError UserNotLoggedIn = new CGError(1003, "User not logged in");
    public static final CGError UnknownAccountType = new CGError(1004, "Unknown account type");
    public static final CGError WrongLoginParams = new CGError(1005, "Wrong login params");
    public static final CGError FailedToBindWithSocialID = new CGError(1006, "Failed to bind with social id");
    public static final CGError AccountBindError = new CGError(1007, "Account bind error");
    public static final CGError FailedChangePassword = new CGError(1008, "Failed to change password");
    public static final CGError IpStateLocked = new CGError(1009, "IP state locked");

    public static final CGError PaymentSdkInitFailed = new CGError(2002, "Payment SDK initialization failed");
    public static final CGError PaymentUnInitError = new CGError(2003, "Payment not initialized");
    public static final CGError PaymentParamsError = new CGError(2004, "Payment params error");
    public static final CGError FailedToParsePaymentResponse = new CGError(2005, "Failed to parse payment response");
    public static final CGError CGErrorPaymentPreOrderCreatFail = new CGError(2006, "Failed to create payment pre-order");
    public static final CGError CGUnConfiguredFPCS = new CGError(2007, "FPCS not configured");
    public static final CGError InitHuaWeiIapMissSDKAccount = new CGError(2008, "Huawei IAP initialization misses the SDK account");
    public static final CGError HuaweiIapProductListIsNullFormGame = new CGError(2009, "Huawei IAP product list from the game is null");

    public static final CGError CGParamsError = new CGError(3001, "Params error");
    public static final CGError CGUserCancelled = new CGError(3002, "User cancelled");
    public static final CGError CGFunctionExecuting = new CGError(3003, "Function is executing");
    public static final CGError CGModuleNotInstall = new CGError(3004, "Module not installed");
    public static final CGError CGMethodNotImplemented = new CGError(3005, "Method not implemented");
    public static final CGError CGActivityIsNull = new CGError(3006, "Activity is null");

    /**
     * Code and message are fixed at construction; extra and the purchase are the only parts that
     * can change.
     */
    private final int errCode;
    private final String errMsg;
    private String extra;
    private PaymentError paymentError;

    /**
     * Private, so new errors come only from the constants, copy and the two factories.
     */
    private CGError(int errCode, String errMsg) {
        this.errCode = errCode;
        this.errMsg = errMsg;
    }

    /**
     * A new error with a code that has no named instance, such as a server's error code; its
     * message is also its extra, the detail the account shows the user.
     */
    public static CGError createUnKnowError(int errCode, String errMsg) {
        CGError error = new CGError(errCode, errMsg);
        // Example: createUnKnowError(1301, "Web shop session not set") gives an error whose JSON
        // carries that text both as errorMsg and as extra.
        error.extra = errMsg;
        return error;
    }

    /**
     * A new payment error with the server's code and message, so the shared PaymentError stays
     * untouched.
     */
    public static CGError copyUnknownPaymentError(int errCode, String errMsg) {
        // Unlike createUnKnowError, it sets no extra.
        return new CGError(errCode, errMsg);
    }

    /**
     * A new error with this one's code and message, for a caller that sets its own extra or
     * purchase on it.
     */
    public CGError copy() {
        // Extra and purchase are not carried over; the copy starts with neither.
        return new CGError(errCode, errMsg);
    }

    public int getErrCode() {
        return errCode;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public void setPaymentError(PaymentError paymentError) {
        this.paymentError = paymentError;
    }

    public String toJsonString() {
        JsonObject json = new JsonObject();
        json.addProperty("errorCode", errCode);
        json.addProperty("errorMsg", errMsg);
        // extra is written only when set, and productId and throughCargo only when a purchase is
        // set. For example, ParamsError gives {"errorCode":2,"errorMsg":"Params error"}.
        if (extra != null) {
            json.addProperty("extra", extra);
        }
        if (paymentError != null) {
            json.addProperty("productId", paymentError.productId);
            json.addProperty("throughCargo", paymentError.throughCargo);
        }
        return json.toString();
    }

    @Override
    public String toString() {
        return toJsonString();
    }
}
