/*
 * Gson maps this class to and from JSON by field name, so the private field names are the JSON
 * keys and renaming one changes the JSON format. The game's JSON is parsed with fromJsonString,
 * setters fill in what the SDK and the server add, and checkAvailable gates the order before it is
 * paid. Getters exist only for the fields that are read back.
 */
package com.caltanix.sdk.mediachannel.bean;

import android.text.TextUtils;

import com.caltanix.sdk.proguardkeep.Proguard;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

/**
 * The order of a media channel payment: the game sets amount, product name and description and
 * its server id as JSON, buy adds product, pay server order id and cargo, and the payment server
 * adds its order id and the extra data the channel needs.
 */
public class CGMediaChPayOrderParams implements Proguard {
    private String productId;
    private String payServerId;
    private String throughCargo;
    private String amount;
    private String productName;
    private String productDesc;
    private String appServerId;
    private String orderId;
    private String transactionId;
    private String extendedParameters;

    /**
     * The params in the JSON text the game sends, or null when the text is empty or no JSON object.
     */
    public static CGMediaChPayOrderParams fromJsonString(String json) {
        try {
            // Fields absent from the JSON stay null, and Gson ignores unknown keys.
            return new Gson().fromJson(json, CGMediaChPayOrderParams.class);
        } catch (JsonParseException e) {
            return null;
        }
    }

    public String toJsonString() {
        // Null fields are left out because Gson skips nulls by default, so a partly filled order
        // gives shorter JSON.
        return new Gson().toJson(this);
    }

    /**
     * "" when the order can be paid, else what is missing.
     */
    public String checkAvailable() {
        // The checks run in this order, so an order missing both values reports only the product
        // id. TextUtils.isEmpty treats null and "" alike.
        if (TextUtils.isEmpty(productId)) {
            return "productId is empty";
        }
        if (TextUtils.isEmpty(amount)) {
            return "amount is empty";
        }
        return "";
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public void setPayServerId(String payServerId) {
        this.payServerId = payServerId;
    }

    public String getThroughCargo() {
        return throughCargo;
    }

    public void setThroughCargo(String throughCargo) {
        this.throughCargo = throughCargo;
    }

    public String getAmount() {
        return amount;
    }

    public String getProductName() {
        return productName;
    }

    public String getProductDesc() {
        return productDesc;
    }

    public String getAppServerId() {
        return appServerId;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setExtendedParameters(String extendedParameters) {
        this.extendedParameters = extendedParameters;
    }
}
