/*
 * One exception type for every network failure. Each error carries a Kind, a numeric code, a
 * request UUID, optional uni context and cause strings, an underlying throwable and an HTTP body
 * snippet. Static factories build each kind with fixed messages and codes, and unknown() passes an
 * existing NetworkError through unchanged. toJson serializes the populated fields. toCGSDKError
 * fills an SDK error: the gateway and business kinds copy code, message, context and cause into
 * its uni fields, and every other kind stores the toJson text as uni_cause.
 */
package com.caltanix.sdk.network.client;

import android.text.TextUtils;

import com.caltanix.sdk.error.CGSDKError;
import com.caltanix.sdk.error.IErrorCode;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

/**
 * 统一网络错误类型。{@code toCGSDKError()} 依赖可序列化 JSON。
 */
public final class NetworkError extends Exception {

    /**
     * The raw value is what toJson writes as kind_raw_value. Example: decoding is 6, noNetwork is
     * -1 and unknown is 99.
     */
    public enum Kind {
        noNetwork(-1),
        http(1),
        gateway(2),
        business(3),
        intercepted(4),
        encryption(5),
        decoding(6),
        cancelled(7),
        publicKey(8),
        unknown(99);

        private final int code;

        Kind(int code) {
            this.code = code;
        }

        public int getRawValue() {
            return code;
        }
    }

    private static final Gson GSON = new Gson();

    private final Kind kind;
    private final int code;
    private final String requestUUID;
    private final String uniContext;
    private final String uniCause;
    private final Throwable underlying;
    private final String httpResponseBodySnippet;

    /**
     * The public constructor leaves uniContext, uniCause and the body snippet null. Only code in
     * this package can set them.
     */
    public NetworkError(Kind kind, int code, String message, String requestUUID, Throwable underlying) {
        this(kind, code, message, requestUUID, null, null, underlying, null);
    }

    NetworkError(
            Kind kind,
            int code,
            String message,
            String requestUUID,
            String uniContext,
            String uniCause,
            Throwable underlying,
            String httpResponseBodySnippet) {
        super(message);
        this.kind = kind;
        this.code = code;
        // requestUUID is normalized to "", while the other string fields may stay null. Their
        // getters map null to "".
        this.requestUUID = requestUUID == null ? "" : requestUUID;
        this.uniContext = uniContext;
        this.uniCause = uniCause;
        this.underlying = underlying;
        this.httpResponseBodySnippet = httpResponseBodySnippet;
    }

    public Kind getKind() {
        return kind;
    }

    public int getCode() {
        return code;
    }

    public String getRequestUUID() {
        return requestUUID;
    }

    public String getUniContext() {
        return uniContext == null ? "" : uniContext;
    }

    public String getUniCause() {
        return uniCause == null ? "" : uniCause;
    }

    public Throwable getUnderlying() {
        return underlying;
    }

    public String getHttpResponseBodySnippet() {
        return httpResponseBodySnippet == null ? "" : httpResponseBodySnippet;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Example: http(404, null) prints "[http(code:404)] HTTP 404". A null underlying message
        // appends the text null.
        sb.append("[").append(kind).append("(code:").append(code).append(")]");
        sb.append(" ").append(getMessage());
        if (!TextUtils.isEmpty(requestUUID)) {
            sb.append(" | uuid:").append(requestUUID);
        }
        if (!TextUtils.isEmpty(uniContext)) {
            sb.append(" | uni_context:").append(uniContext);
        }
        if (!TextUtils.isEmpty(uniCause)) {
            sb.append(" | uni_cause:").append(uniCause);
        }
        if (underlying != null) {
            sb.append(" | cause:").append(underlying.getMessage());
        }
        return sb.toString();
    }

    public static NetworkError noNetwork() {
        // The code -1 matches the raw value of Kind.noNetwork.
        return new NetworkError(Kind.noNetwork, -1, "No network connection", "", null);
    }

    public static NetworkError http(int status, String message) {
        return http(status, message, null);
    }

    public static NetworkError http(int status, String message, String bodySnippet) {
        // A null or empty message becomes "HTTP " plus the status. The status is also stored as
        // the code.
        String m = TextUtils.isEmpty(message) ? ("HTTP " + status) : message;
        return new NetworkError(Kind.http, status, m, "", null, null, null, bodySnippet);
    }

    public static NetworkError gateway(int code, String message, String requestUUID) {
        return gateway(code, message, requestUUID, null, null);
    }

    public static NetworkError gateway(
            int code, String message, String requestUUID, String uniContext, String uniCause) {
        return new NetworkError(Kind.gateway, code, message, requestUUID, uniContext, uniCause, null, null);
    }

    public static NetworkError business(int code, String message, String requestUUID) {
        return business(code, message, requestUUID, null, null);
    }

    public static NetworkError business(
            int code, String message, String requestUUID, String uniContext, String uniCause) {
        return new NetworkError(Kind.business, code, message, requestUUID, uniContext, uniCause, null, null);
    }

    public static NetworkError intercepted(String reason) {
        // The intercepted, encryption, decoding, cancelled and notConfigured errors all use code
        // 0.
        return new NetworkError(Kind.intercepted, 0, reason, "", null, null, null, null);
    }

    public static NetworkError encryption(Throwable cause) {
        return new NetworkError(Kind.encryption, 0, "Encryption failed", "", null, null, cause, null);
    }

    public static NetworkError decoding(Throwable cause) {
        return new NetworkError(Kind.decoding, 0, "Response decoding failed", "", null, null, cause, null);
    }

    public static NetworkError cancelled() {
        return new NetworkError(Kind.cancelled, 0, "Request cancelled", "", null, null, null, null);
    }

    public static NetworkError notConfigured() {
        return new NetworkError(
                Kind.unknown,
                0,
                "NetworkClient not configured. Call NetworkClient.setup() first.",
                "",
                null, null, null, null);
    }

    public static NetworkError publicKeyNotReady(String reason, Throwable cause) {
        // A null or empty reason becomes the default text. The error kind is publicKey.
        String r = TextUtils.isEmpty(reason) ? "RSA public key not ready" : reason;
        return new NetworkError(Kind.publicKey, 0, r, "", null, null, cause, null);
    }

    public static NetworkError unknown(Throwable cause) {
        // An existing NetworkError is returned as the same instance, so repeated wrapping does not
        // nest.
        if (cause instanceof NetworkError) {
            return (NetworkError) cause;
        }
        // cause must not be null, because its message is read here. When the message is null,
        // toString() is used instead.
        String msg = cause.getMessage() != null ? cause.getMessage() : cause.toString();
        return new NetworkError(Kind.unknown, 0, msg, "", null, null, cause, null);
    }

    public String toJson() {
        JsonObject o = new JsonObject();
        o.addProperty("kind", kind.name());
        o.addProperty("kind_raw_value", kind.getRawValue());
        o.addProperty("code", code);
        o.addProperty("message", getMessage() == null ? "" : getMessage());
        // Always written, and possibly "".
        o.addProperty("request_uuid", requestUUID);
        // Optional fields are added only when non-empty, so the JSON stays free of blank keys.
        if (!TextUtils.isEmpty(uniContext)) {
            o.addProperty("uni_context", uniContext);
        }
        if (!TextUtils.isEmpty(uniCause)) {
            o.addProperty("uni_cause", uniCause);
        }
        if (!TextUtils.isEmpty(httpResponseBodySnippet)) {
            o.addProperty("http_response_body_snippet", httpResponseBodySnippet);
        }
        if (underlying != null) {
            // Records the class name and the message (or "") of the wrapped throwable.
            o.addProperty("underlying_type", underlying.getClass().getName());
            o.addProperty("underlying_message", underlying.getMessage() == null ? "" : underlying.getMessage());
        }
        return GSON.toJson(o);
    }

    /**
     * 转换为 {@link CGSDKError}：
     * {@code gateway} / {@code business} 才填 {@code uni_*}，其它类型把 {@link #toJson} 写入 {@code uni_cause}。
     */
    public CGSDKError toCGSDKError(IErrorCode fallback) {
        return toCGSDKError(CGSDKError.createError(fallback));
    }

    public CGSDKError toCGSDKError(CGSDKError fallback) {
        // Example: gateway(1001, "denied", "u1") sets uniCode 1001 and uniMsg "denied". Context
        // and cause are copied only when non-null.
        if (Kind.gateway == getKind() || Kind.business == getKind()) {
            // Changes the fallback passed in and returns that same object.
            fallback.setUniCode(getCode());
            fallback.setUniMsg(getMessage());
            // Tests for null rather than empty, so an empty string still overwrites the fallback's
            // value.
            if (null != uniContext) {
                fallback.setUniContext(uniContext);
            }
            if (null != uniCause) {
                fallback.setUniCause(uniCause);
            }
        } else {
            // Example: a decoding error puts {"kind":"decoding","kind_raw_value":6,"code":0,...}
            // into uni_cause.
            fallback.setUniCause(toJson());
        }
        return fallback;
    }
}
