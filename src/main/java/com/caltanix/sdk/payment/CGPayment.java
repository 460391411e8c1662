/*
 * The singleton that the payment helpers share. setDelegate stores one delegate,
 * sendResultToDelegate maps a ResultType and its untyped arguments to the matching delegate call,
 * and addThreadPool runs work on a cached pool. The domain URLs are read from local storage on
 * every call, so a newly stored value changes what later calls return without any field here.
 * createBaseDateToBiPayment adds the game and the user to BI properties.
 */
package com.caltanix.sdk.payment;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.google.gson.JsonObject;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The payment core shared by the payment helpers: it holds the game's delegate and hands each
 * result to it, runs payment work off the caller's thread and knows the payment server domains.
 */
public class CGPayment {
    private static final String LOG_TAG = "CGPayment";
    private static final CGPayment instance = new CGPayment();

    /**
     * A cached pool starts a new thread for a job when no thread is idle, so many payment jobs at
     * once mean many threads; idle threads are reused.
     */
    private final ExecutorService threadPool = Executors.newCachedThreadPool();
    /**
     * Each setDelegate call replaces this field, and only the most recent delegate receives
     * results.
     */
    private Delegate delegate;

    public interface Delegate {
        void onInitializeSuccess(String message);

        void onInitializeError(CGError cgError);

        void onCreateOrderIdComplete(String productId, String providerOrderId, String throughCargo);

        void onPurchaseSuccess(String productId, String throughCargo);

        void OnPurchaseSuccessWithOrderId(String productId, String providerOrderId);

        void onPurchaseError(CGError cgError);

        void onCheckOnGoingSubScriptOrder(String message);

        void onOrderInfoSuccess(String throughCargo, String productId);

        void onOrderInfoError(CGError cgError);
    }

    public enum ResultType {
        PAYINITSUCCESS, PAYINITFAIL, ONCREATEORDERIDCOMPLETE, PURCHASESUCCESS, PURCHASEFAIL
    }

    public enum PaymentClickType {
        unknown, normal
    }

    public interface NetworkCallback {
        void success(String orderId);

        void fail(CGError error);
    }

    public static CGPayment getInstance() {
        return instance;
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Hands a result to the delegate: a message or an error for the init and failure results,
     * product id, order id and cargo for a created order, product id and cargo for a purchase.
     */
    public void sendResultToDelegate(ResultType type, Object... args) {
        // With no delegate, the result is logged with its type and then lost; it is not kept for a
        // later delegate.
        if (delegate == null) {
            LogUtil.terminal(LogUtil.LogType.w, null, LOG_TAG, "no delegate, result dropped: " + type);
            return;
        }
        // Arguments are cast by position with no check of count or type, so each caller must pass
        // exactly the shape for its type. For example, PURCHASESUCCESS takes productId then
        // throughCargo. A wrong shape throws ClassCastException or ArrayIndexOutOfBoundsException
        // here.
        switch (type) {
            case PAYINITSUCCESS:
                delegate.onInitializeSuccess((String) args[0]);
                break;
            case PAYINITFAIL:
                delegate.onInitializeError((CGError) args[0]);
                break;
            case ONCREATEORDERIDCOMPLETE:
                delegate.onCreateOrderIdComplete((String) args[0], (String) args[1], (String) args[2]);
                break;
            case PURCHASESUCCESS:
                delegate.onPurchaseSuccess((String) args[0], (String) args[1]);
                break;
            case PURCHASEFAIL:
                delegate.onPurchaseError((CGError) args[0]);
                break;
        }
    }

    public void addThreadPool(Runnable runnable) {
        threadPool.execute(runnable);
    }

    /**
     * The payment server domain that was checked and chosen, or "" when none is stored.
     */
    public String getPaymentUrl() {
        return LocalStorageUtils.retrieve(ContextConstantUtils.getActiveContext(), LocalStorageUtils.DOMAIN_KEY_PAYMENT_SERVER_URL, "");
    }

    public String getPaymentFirstDomainUrl() {
        return LocalStorageUtils.retrieve(ContextConstantUtils.getActiveContext(), LocalStorageUtils.FIRST_DOMAIN_KEY_PAYMENT_SERVER_URL, "");
    }

    /**
     * Forgets the chosen domain, so later requests fall back to the configured server until a
     * domain is checked again.
     */
    public void retryCheckPaymentDomain() {
        // Only the chosen-domain key is removed; the first-domain key is kept.
        LocalStorageUtils.wipe(ContextConstantUtils.getActiveContext(), LocalStorageUtils.DOMAIN_KEY_PAYMENT_SERVER_URL);
    }

    /**
     * Adds the game and the user to an order's BI properties.
     */
    public JsonObject createBaseDateToBiPayment(JsonObject properties) {
        // Changes and returns the same object, so the caller's properties gain both keys. An
        // existing game_id or user_id is overwritten.
        properties.addProperty("game_id", ContextConstantUtils.getGameId());
        properties.addProperty("user_id", ContextConstantUtils.getUserId());
        return properties;
    }
}
