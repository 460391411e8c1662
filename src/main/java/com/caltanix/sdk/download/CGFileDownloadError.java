/*
 * Immutable failure report handed to onFailed: a category code, a message, the HTTP status (the
 * downloader passes 0 when no status applies) and the underlying exception.
 */
package com.caltanix.sdk.download;

import com.caltanix.sdk.proguardkeep.Proguard;

/**
 * 文件下载错误.
 */
public final class CGFileDownloadError implements Proguard {
    public enum Code {
        INVALID_ARGUMENT,
        NETWORK,
        HTTP,
        RESPONSE,
        STORAGE,
        UNKNOWN
    }

    private final Code code;
    private final String message;
    private final int httpCode;
    private final Throwable cause;

    CGFileDownloadError(Code code, String message, int httpCode, Throwable cause) {
        // A null code becomes UNKNOWN, so getCode never returns null.
        this.code = code == null ? Code.UNKNOWN : code;
        this.message = message;
        this.httpCode = httpCode;
        this.cause = cause;
    }

    public Code getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public int getHttpCode() {
        return httpCode;
    }

    public Throwable getCause() {
        return cause;
    }
}
