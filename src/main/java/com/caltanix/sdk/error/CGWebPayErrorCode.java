/*
 * Lists the web-pay cashier error codes, 200031001 to 200031009, each with a fixed message
 * returned through IErrorCode. The first five cover cashier initialization and the last four cover
 * launching it. Those four share one message, so only the numeric code tells them apart.
 */
package com.caltanix.sdk.error;

public enum CGWebPayErrorCode implements IErrorCode{

    IAP_NOT_INITIALIZED(200031001, "Cashier initialization failed"),
    PRODUCT_IDS_EMPTY(200031002, "Cashier initialization failed due to empty product list"),
    FPCS_CONFIG_MISSING(200031003, "FPCS configuration missing"),
    SERVER_EMPTY_LIST(200031004, "Server returned empty list"),
    INIT_REQUEST_FAILED(200031005, "Cashier initialization request failed"),
    NOT_INITIALIZED(200031006, "Failed to launch cashier"),
    PRODUCT_NOT_FOUND(200031007, "Failed to launch cashier"),
    MISSING_REQUIRED_PARAMS(200031008, "Failed to launch cashier"),
    CASHIER_REQUEST_FAILED(200031009, "Failed to launch cashier"),
    ;

    public final int code;
    public final String msg;

    CGWebPayErrorCode(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    @Override
    public int getCode() {
        return this.code;
    }

    @Override
    public String getMessage() {
        return this.msg;
    }
}
