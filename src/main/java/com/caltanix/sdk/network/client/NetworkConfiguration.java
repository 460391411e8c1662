/*
 * Holds the runtime settings for the network client. These cover the application context, base
 * URL, protocol version and device info provider, public key prefetch and signature root settings,
 * fallback gateways, interceptors, engine, timeout, log level, retry policy and common parameters.
 * Construction also calls init and then configure on RSAKeyManager.getInstance(), so creating a
 * configuration has a global side effect. Each new instance repeats both calls. Optional fields
 * are public and mutable, and the chainable setters return this for builder-style setup.
 */
package com.caltanix.sdk.network.client;

import android.content.Context;

import com.caltanix.sdk.network.crypto.RSAKeyManager;
import com.caltanix.sdk.network.engine.NetworkEngine;
import com.caltanix.sdk.network.support.NetworkLogger;
import com.caltanix.sdk.network.support.RequestInterceptor;
import com.caltanix.sdk.network.support.ResponseInterceptor;
import com.caltanix.sdk.network.support.RetryPolicy;

import java.util.ArrayList;
import java.util.List;

/**
 * NetworkClient 运行期配置对象。
 */
public final class NetworkConfiguration {

    public static final String BACK_VERSION = "v1";

    /**
     * Taken from context.getApplicationContext(), so holding it does not keep a passed Activity
     * alive.
     */
    public final Context applicationContext;

    // ---- 必填 ----
    public final NetworkUrl baseURL;
    public final String protocolVersion;
    public final DeviceInfoProvider deviceInfoProvider;

    // ---- 公钥预取 ----
    public NetworkUrl publicKeyFetchUrl;
    public byte[] publicKeyFetchPostBody;
    /**
     * Content type used for publicKeyFetchPostBody unless it is reassigned.
     */
    public String publicKeyFetchContentType = "application/json; charset=utf-8";

    /**
     * PEM 格式的签名根公钥。
     */
    public String publicKeySignatureRootPem;
    public String publicKeySignatureRootVersion;

    // ---- 网关降级 ----
    public final List<NetworkUrl> fallbackGatewayBaseUrls = new ArrayList<>();

    // ---- 运行期可调 ----
    public final List<RequestInterceptor> requestInterceptors = new ArrayList<>();
    public final List<ResponseInterceptor> responseInterceptors = new ArrayList<>();
    public NetworkEngine networkEngine;
    /**
     * Defaults to 20 seconds, the same default as BaseRequest.
     */
    public double timeoutIntervalSeconds = 20.0;
    public NetworkLogger.Level logLevel = NetworkLogger.Level.info;
    public RetryPolicy retryPolicy;

    // ---- Common Parameters ----
    public CommonParameters commonParameters;


    /**
     * 构造函数：初始化 RSAKeyManager 并配置签名根公钥（null 按空字符串处理）。
     */
    public NetworkConfiguration(Context context,
                                NetworkUrl baseURL,
                                String protocolVersion,
                                String signatureRootPublicKey,
                                DeviceInfoProvider deviceInfoProvider) {
        // Checked first because the application context is needed by the RSAKeyManager calls
        // below.
        if (context == null) {
            throw new IllegalArgumentException("context required");
        }
        this.applicationContext = context.getApplicationContext();
        this.baseURL = baseURL;
        this.protocolVersion = protocolVersion;
        this.deviceInfoProvider = deviceInfoProvider;
        // init receives the application context before configure receives the key, and that order
        // is kept here.
        RSAKeyManager.getInstance().init(this.applicationContext);
        // A null key becomes "", so configure never receives null.
        RSAKeyManager.getInstance().configure(
                (signatureRootPublicKey == null) ? "" : signatureRootPublicKey
        );
    }

    /**
     * 构造函数 2：使用默认 protocolVersion 与空的 signatureRootPublicKey。
     */
    public NetworkConfiguration(Context context,
                                NetworkUrl baseURL,
                                DeviceInfoProvider deviceInfoProvider) {
        // Uses protocol version "1.0" and an empty key. configure then gets the same "" a null key
        // would produce.
        this(context, baseURL, "1.0", "", deviceInfoProvider);
    }

    // ---- Chainable helpers ----
    public NetworkConfiguration setPublicKeyFetchUrl(NetworkUrl url) {
        this.publicKeyFetchUrl = url;
        return this;
    }

    public NetworkConfiguration setPublicKeyFetchPostBody(byte[] body) {
        this.publicKeyFetchPostBody = body;
        return this;
    }

    public NetworkConfiguration setPublicKeySignatureRootPem(String pem) {
        this.publicKeySignatureRootPem = pem;
        return this;
    }

    public NetworkConfiguration setPublicKeySignatureRootVersion(String version) {
        this.publicKeySignatureRootVersion = version;
        return this;
    }

    public NetworkConfiguration setNetworkEngine(NetworkEngine e) {
        this.networkEngine = e;
        return this;
    }

    public NetworkConfiguration addFallbackGatewayBaseUrl(NetworkUrl url) {
        // null 不追加到降级列表
        if (url != null) {
            fallbackGatewayBaseUrls.add(url);
        }
        return this;
    }

    public NetworkConfiguration setCommonParameters(CommonParameters p) {
        this.commonParameters = p;
        return this;
    }


}
