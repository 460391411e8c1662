/*
 * Lets CGSDKError.createError accept any error enum by reading only its code and message.
 */
package com.caltanix.sdk.error;

/**
 * A numeric error code with its message, implemented by the SDK's error enums.
 */
public interface IErrorCode {
    int getCode();

    String getMessage();
}
