/*
 * Base for gateway requests. A subclass supplies an action, a payload object and a response class,
 * and the base turns the payload into a UTF-8 JSON body and hands the request to the NetworkClient
 * singleton. Each encode builds a fresh set of common fields, made of device, game, user and
 * environment values plus gw_std_data as a JSON string, and merges the subclass payload over them.
 * Chainable setters store headers, cookies, base URL, cache control and skip flags in the shared
 * RequestOptions, and the timeout in a field. Call them before get, post, put, delete,
 * postWithMeta, upload or postBlocking, which pass those options along.
 */
package com.caltanix.sdk.network.client;

import android.content.Context;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.suiteproxy.CGSPrivacyDataManager;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.LanguageResourceUtils;
import com.caltanix.sdk.utils.RuntimeConstantsUtils;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/**
 * 所有网络请求的基类，负责构建请求体并提供链式 HTTP 方法。
 *
 * @param <T> 响应数据类型
 */
public abstract class BaseRequest<T> implements GatewayRequest {

    /**
     * Serializer for the common fields and the payload. If a BaseRequest instance itself is
     * serialized, for example when a subclass returns this from requestData, its options and
     * timeout fields stay out of the JSON. Same-named fields declared in other classes are not
     * skipped.
     */
    private static final Gson GSON = new GsonBuilder()
            .setExclusionStrategies(new ExclusionStrategy() {
                @Override
                public boolean shouldSkipField(FieldAttributes attributes) {
                    // 只跳过 BaseRequest 自身的字段
                    if (attributes.getDeclaringClass() != BaseRequest.class) {
                        return false;
                    }
                    return "options".equals(attributes.getName())
                            || "timeoutIntervalSeconds".equals(attributes.getName());
                }

                @Override
                public boolean shouldSkipClass(Class<?> clazz) {
                    return false;
                }
            })
            .create();

    protected final RequestOptions options = new RequestOptions();
    /**
     * Default of 20 seconds. setTimeout replaces it only with a positive value.
     */
    private double timeoutIntervalSeconds = 20.0;

    @Override
    public final String getAction() {
        return action();
    }

    @Override
    public final double getTimeoutIntervalSeconds() {
        return timeoutIntervalSeconds;
    }

    @Override
    public final byte[] encodeRequestData() {
        // requestData() is called again on every encode, so the body reflects the subclass state
        // at that moment.
        Object businessData = requestData();
        JsonObject merged = mergeRequestData(businessData);
        return GSON.toJson(merged).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * 将业务数据与公共字段合并成最终的 JSON 对象，
     * 供 {@link #encodeRequestData()} 使用。
     */
    protected final JsonObject mergeRequestData(Object businessData) {
        JsonObject common = this.getEffectiveCommonParametersAsJson();
        JsonObject businessObj = businessDataToJsonObject(businessData);

        // Example: an empty Map payload yields the common object unchanged. A null payload with
        // null common fields yields {}.
        if (businessObj == null || businessObj.size() == 0) {
            // 无业务数据：直接用公共根字段；若连公共字段都没给也不报错，返回空对象
            return common == null ? new JsonObject() : common;
        }
        // 没有公共根字段：直接用业务字段
        if (common == null || common.size() == 0) {
            return businessObj;
        }

        // 公共字段在前，业务字段随后 add，同名时业务字段覆盖公共字段。
        JsonObject result = shallowCopy(common);
        for (java.util.Map.Entry<String, JsonElement> e : businessObj.entrySet()) {
            result.add(e.getKey(), e.getValue());
        }
        return result;
    }

    private JsonObject getEffectiveCommonParametersAsJson() {
        // Rebuilt on each call, so the values reflect the current user, context and device at
        // encode time.
        CommonParameters cp = new CommonParameters();

        cp.os = "android";
        cp.game_id = ContextConstantUtils.getGameId();
        cp.fpid = ContextConstantUtils.getUserId();
        cp.device_id = CGSPrivacyDataManager.getInstance().getAndroidID();
        cp.environment = RuntimeConstantsUtils.getEnvironment();
        // The area is "cn" when IS_CHINA is true and "global" otherwise.
        cp.area = ContextConstantUtils.IS_CHINA ? "cn" : "global";


        CommonParameters.GwStdData gw = new CommonParameters.GwStdData();
        gw.sdk_version = ContextConstantUtils.getSdkVersion();
        gw.game_version = DeviceUtils.getGameVersionName(ContextConstantUtils.getActiveContext());
        Context appCtx = ContextConstantUtils.getActiveContext();
        // Without an active context, bundle_id stays null. Gson built without serializeNulls omits
        // null fields, so the key is absent rather than null.
        if (appCtx != null) gw.bundle_id = appCtx.getPackageName();
        gw.os_version = CGSPrivacyDataManager.getInstance().getOsVersion();
        gw.model = DeviceUtils.getDeviceName();
        gw.time_zone = DeviceUtils.getCurrentTimeZone();
        gw.system_language = LanguageResourceUtils.getDeviceLanguageTag();

        // Stored as a string, so gw_std_data appears in the body as escaped JSON text and not as a
        // nested object.
        cp.gw_std_data = GSON.toJson(gw);

        JsonElement cpElement = GSON.toJsonTree(cp);
        if (cpElement.isJsonObject()) {
            return cpElement.getAsJsonObject();
        }
        return null;
    }

    /**
     * 将任意业务对象转换为 JsonObject。
     * <ul>
     *   <li>null → 返回 null（表示没有业务数据）</li>
     *   <li>JsonObject → 直接返回</li>
     *   <li>Map → 通过 Gson 解析为 JsonObject</li>
     *   <li>POJO → 通过 Gson 转换</li>
     * </ul>
     */
    private static JsonObject businessDataToJsonObject(Object data) {
        if (data == null) return null;
        if (data instanceof JsonObject) return (JsonObject) data;
        if (data instanceof Map) {
            // A Map is written to JSON text and parsed back, so its entries become JsonElements.
            return JsonParser.parseString(GSON.toJson(data)).getAsJsonObject();
        }
        JsonElement el = GSON.toJsonTree(data);
        if (el.isJsonObject()) return el.getAsJsonObject();
        // Example: a String or List payload turns into a JSON primitive or array and ends up here.
        throw new IllegalArgumentException(
                "requestData must be a JSON object (Map, JsonObject, or POJO), got: "
                        + data.getClass().getName());
    }

    /**
     * Copies only the entries. The element values are the same objects as in src.
     */
    private static JsonObject shallowCopy(JsonObject src) {
        JsonObject out = new JsonObject();
        for (java.util.Map.Entry<String, JsonElement> e : src.entrySet()) {
            out.add(e.getKey(), e.getValue());
        }
        return out;
    }

    // ---------- 子类实现 ----------

    /** 子类必须实现的抽象 action 方法，返回请求的 action。 */
    protected abstract String action();

    /**
     * 子类提供的请求参数对象。支持 {@code Map}、{@code JsonObject}、POJO 三种形式，
     * 会由基类统一转换为 JsonObject 并与公共参数合并。
     */
    protected abstract Object requestData();

    /**
     * Passed to NetworkClient so that the response can be decoded into T.
     */
    protected abstract Class<T> responseType();

    // ---------- 链式 Entry Point ----------

    public BaseRequest<T> addHeader(String name, String value) {
        options.addHeader(name, value);
        return this;
    }

    public BaseRequest<T> addCookie(String name, String value) {
        options.addCookie(name, value);
        return this;
    }

    public BaseRequest<T> setTimeout(double timeoutIntervalSeconds) {
        // Zero or negative values are ignored and the earlier timeout is kept.
        if (timeoutIntervalSeconds > 0) {
            this.timeoutIntervalSeconds = timeoutIntervalSeconds;
        }
        return this;
    }

    public BaseRequest<T> setBaseURL(NetworkUrl baseURL) {
        options.setBaseUrl(baseURL);
        return this;
    }

    public BaseRequest<T> setCacheControl(String cacheControl) {
        options.setCacheControl(cacheControl);
        return this;
    }

    public BaseRequest<T> skipAllInterceptors() {
        options.skipAllInterceptors();
        return this;
    }

    public BaseRequest<T> skipRetry() {
        options.skipRetry();
        return this;
    }

    public BaseRequest<T> skipDedup() {
        options.skipDedup();
        return this;
    }

    // ---------- 异步执行入口 ----------

    public void get(ResultCallback<T> callback) {
        // Each execution method passes this request, the accumulated options and responseType() to
        // the NetworkClient singleton. The methods differ only in HTTP method and callback shape.
        NetworkClient.getInstance().send(this, HttpMethod.GET, options, responseType(), callback);
    }

    public void post(ResultCallback<T> callback) {
        NetworkClient.getInstance().send(this, HttpMethod.POST, options, responseType(), callback);
    }

    public void put(ResultCallback<T> callback) {
        NetworkClient.getInstance().send(this, HttpMethod.PUT, options, responseType(), callback);
    }

    public void delete(ResultCallback<T> callback) {
        NetworkClient.getInstance().send(this, HttpMethod.DELETE, options, responseType(), callback);
    }

    /**
     * The callback receives a NetworkResponse wrapping T instead of T alone.
     */
    public void postWithMeta(ResultCallback<NetworkResponse<T>> callback) {
        NetworkClient.getInstance().sendWithMeta(this, HttpMethod.POST, options, responseType(), callback);
    }

    public void upload(List<UploadFile> files, ProgressCallback onProgress, ResultCallback<T> callback) {
        // Uses a dedicated upload path with per-file progress reporting through onProgress.
        NetworkClient.getInstance().upload(this, files, options, onProgress, responseType(), callback);
    }

    /**
     * 同步发送 POST 请求。返回解码后的业务数据，失败抛出 NetworkError。
     */
    public T postBlocking() throws NetworkError {
        return NetworkClient.getInstance().sendBlocking(this, HttpMethod.POST, options, responseType());
    }
}
