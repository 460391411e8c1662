/*
 * Errors are created only through createError, which copies the code and message of an IErrorCode.
 * The setters then add or replace parts before the error is serialized. toString and toJsonString
 * give the same JSON, with uni_code and uni_msg always present and uni_cause and uni_context only
 * when set.
 */
package com.caltanix.sdk.error;

import com.caltanix.sdk.proguardkeep.Proguard;
import com.google.gson.JsonObject;

/**
 * Error reported to callers of the SDK's newer APIs: the code and message of an {@link IErrorCode},
 * plus an optional cause and context.
 */
public class CGSDKError implements Proguard {
    private int uniCode;
    private String uniMsg;
    private String uniCause;
    private String uniContext;

    private CGSDKError(int uniCode, String uniMsg) {
        this.uniCode = uniCode;
        this.uniMsg = uniMsg;
    }

    public static CGSDKError createError(IErrorCode errorCode) {
        return new CGSDKError(errorCode.getCode(), errorCode.getMessage());
    }

    public int getUniCode() {
        return uniCode;
    }

    public void setUniCode(int uniCode) {
        this.uniCode = uniCode;
    }

    public void setUniMsg(String uniMsg) {
        this.uniMsg = uniMsg;
    }

    public void setUniCause(String uniCause) {
        this.uniCause = uniCause;
    }

    public void setUniContext(String uniContext) {
        this.uniContext = uniContext;
    }

    public String toJsonString() {
        JsonObject json = new JsonObject();
        json.addProperty("uni_code", uniCode);
        json.addProperty("uni_msg", uniMsg);
        // A null cause or context is left out rather than written as null, so readers must treat
        // these keys as optional.
        if (uniCause != null) {
            json.addProperty("uni_cause", uniCause);
        }
        if (uniContext != null) {
            json.addProperty("uni_context", uniContext);
        }
        return json.toString();
    }

    @Override
    public String toString() {
        return toJsonString();
    }
}
