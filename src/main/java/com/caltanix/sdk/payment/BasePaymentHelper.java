/*
 * Subclasses implement setup from the config JSON, a check of whether purchases can be made, BI
 * payment data and login handling. initialize is declared to throw any exception.
 */
package com.caltanix.sdk.payment;

import com.google.gson.JsonObject;

import org.json.JSONObject;

/**
 * Base of the payment helpers: started from the SDK config's payment section, told of the logged-in
 * user, and reporting to the delegate the game registers.
 */
public abstract class BasePaymentHelper {

    public abstract void initialize(JSONObject configJson) throws Exception;

    public abstract boolean canMakePurchases();

    protected abstract JsonObject createBaseDateToBiPayment(String priceAmount, Object paramsInfo);

    public abstract void onUserLogin(String uid);

    /**
     * The helper does not keep the delegate; it is stored on the CGPayment singleton, so all
     * helpers share whichever delegate was set last.
     */
    public void setDelegate(CGPayment.Delegate delegate) {
        CGPayment.getInstance().setDelegate(delegate);
    }
}
