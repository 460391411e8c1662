/*
 * Defines the app-update error codes, each pairing a numeric code from 201230020 to 201230030 with
 * a fixed message, exposed through IErrorCode. The static create overloads turn a constant into a
 * CGSDKError through CGSDKError.createError and, when text is supplied, attach it as the cause
 * string. The three-argument form merges a message and a Throwable into that single string.
 */
package com.caltanix.sdk.error;

public enum CGAppUpdateErrors implements IErrorCode {
    SDK_NOT_INITIALIZED(201230020, "SDK not initialized"),
    INVALID_ARGUMENT(201230021, "Invalid update argument"),
    CONTEXT_UNAVAILABLE(201230022, "Activity unavailable"),
    NETWORK_ERROR(201230023, "APK download failed"),
    STORAGE_ERROR(201230024, "APK storage error"),
    APK_INVALID(201230025, "Downloaded APK is invalid"),
    INSTALL_ERROR(201230026, "APK installation failed"),
    DOWNLOAD_CANCELLED(201230027, "APK download cancelled"),
    CHANNEL_UPDATE_INFO_ERROR(201230028, "Failed to get channel update info"),
    METHOD_NOT_IMPLEMENTED(201230029, "The method is not implemented"),
    UPDATE_IN_PROGRESS(201230030, "App update is already in progress");

    public final int code;
    public final String msg;

    CGAppUpdateErrors(int code, String msg) {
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

    public static CGSDKError create(CGAppUpdateErrors errorEnum) {
        return CGSDKError.createError(errorEnum);
    }

    public static CGSDKError create(CGAppUpdateErrors errorEnum, String cause) {
        CGSDKError error = create(errorEnum);
        // A null or empty cause leaves the error exactly as createError returned it.
        if (null != cause && !cause.isEmpty()) {
            error.setUniCause(cause);
        }
        return error;
    }

    /**
     * Builds the cause from whichever parts are non-empty: message "write failed" with an
     * IOException gives "write failed: java.io.IOException: ...". A null message passes only the
     * Throwable's toString, and a null Throwable passes only the message.
     */
    public static CGSDKError create(CGAppUpdateErrors errorEnum, String errorMessage, Throwable cause) {
        String causeString = cause == null ? null : cause.toString();
        if (null == errorMessage || errorMessage.isEmpty()) {
            return create(errorEnum, causeString);
        } else if (null == causeString || causeString.isEmpty()) {
            return create(errorEnum, errorMessage);
        } else {
            return create(errorEnum, errorMessage + ": " + causeString);
        }
    }
}
