package com.caltanix.sdk.network.client;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

import com.caltanix.sdk.network.crypto.RSAKeyManager;
import com.caltanix.sdk.network.crypto.ServerPublicKeyFetcher;
import com.caltanix.sdk.network.engine.EngineResponse;
import com.caltanix.sdk.network.engine.NetworkEngine;
import com.caltanix.sdk.network.engine.TransportHttpRequest;
import com.caltanix.sdk.network.gateway.GatewayDecoder;
import com.caltanix.sdk.network.gateway.GatewayEncoder;
import com.caltanix.sdk.network.gateway.GatewayEnvelopeDecodeContext;
import com.caltanix.sdk.network.gateway.GatewayRawResponse;
import com.caltanix.sdk.network.gateway.GatewayRequestPayload;
import com.caltanix.sdk.network.support.NetworkEventObserver;
import com.caltanix.sdk.network.support.NetworkLogger;
import com.caltanix.sdk.network.support.NetworkMonitor;
import com.caltanix.sdk.network.support.RequestDeduplicator;
import com.caltanix.sdk.network.support.RequestEvent;
import com.caltanix.sdk.network.support.RequestInterceptor;
import com.caltanix.sdk.network.support.ResponseInterceptor;
import com.caltanix.sdk.network.support.RetryExecutor;
import com.google.gson.Gson;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public final class NetworkClient {

  public static final String ACTION_READY = "com.cgshttpclient.ready";

  private static final String TAG = "NetworkClient";

  private static final NetworkClient INSTANCE = new NetworkClient();

  private static final Gson GSON = new Gson();

  private volatile NetworkConfiguration configuration;
  private volatile NetworkEngine engine;

  /** Weak-reference observers. */
  private final Object observerLock = new Object();
  private final List<WeakReference<NetworkEventObserver>> observers =
      new ArrayList<WeakReference<NetworkEventObserver>>();

  private NetworkClient() {}

  public static NetworkClient getInstance() {
    return INSTANCE;
  }

  /**
   * Configures the client, starts network monitoring and the public key bootstrap, then announces
   * readiness.
   *
   * @param cfg configuration
   * @param newEngine engine implementation
   */
  public void setup(NetworkConfiguration cfg, NetworkEngine newEngine) {
    NetworkLogger logger = NetworkLogger.getInstance();
    logger.logSetupSuccess(
        "setup", "start initialized");
    synchronized (lock) {
      this.configuration = cfg;
      this.engine = newEngine;
    }
    logger.level = cfg.logLevel;

    try {
      NetworkMonitor.getInstance().startMonitoring(cfg.applicationContext);
    } catch (Throwable t) {
      logger.logSetupFailure("network_monitor", String.valueOf(t));
      throw t;
    }

    startPublicKeyBootstrap(cfg);

    // 1) Notify observers
    notifyNetworkReady();
    // 2) Broadcast ready
    Intent readyIntent = new Intent(ACTION_READY);
    readyIntent.setPackage(cfg.applicationContext.getPackageName());
    cfg.applicationContext.sendBroadcast(readyIntent);
  }

  public void setup(NetworkConfiguration cfg) {
    setup(cfg, cfg.networkEngine);
  }

  public void replaceEngine(NetworkEngine newEngine) {
    if (newEngine == null) {
      throw new IllegalArgumentException("newEngine required");
    }
    synchronized (lock) {
      this.engine = newEngine;
    }
  }

  public NetworkConfiguration getConfiguration() {
    synchronized (lock) {
      return configuration;
    }
  }

  /** Whether the public key bootstrap has finished without error. */
  public boolean isGatewayPublicKeyReady() {
    synchronized (bootstrapLock) {
      if (publicKeyLatch.getCount() > 0) {
        return false;
      }
      return publicKeyBootstrapError == null;
    }
  }

  public void addObserver(NetworkEventObserver observer) {
    if (observer == null) {
      return;
    }
    synchronized (observerLock) {
      cleanObserversLocked();
      observers.add(new WeakReference<NetworkEventObserver>(observer));
    }
  }

  public void removeObserver(NetworkEventObserver observer) {
    synchronized (observerLock) {
      Iterator<WeakReference<NetworkEventObserver>> it = observers.iterator();
      while (it.hasNext()) {
        NetworkEventObserver o = it.next().get();
        if (o == null || o == observer) {
          it.remove();
        }
      }
    }
  }

  // MARK: - Send

  public <T> void send(
      final GatewayRequest request,
      final HttpMethod method,
      final RequestOptions options,
      final Class<T> responseType,
      final ResultCallback<T> callback) {
    executor.execute(
        new Runnable() {
          @Override
          public void run() {
            try {
              T data = executeRequest(request, method, options, responseType);
              callback.onSuccess(data);
            } catch (NetworkError e) {
              callback.onFailure(e);
            }
          }
        });
  }

  public <T> void sendWithMeta(
      final GatewayRequest request,
      final HttpMethod method,
      final RequestOptions options,
      final Class<T> responseType,
      final ResultCallback<NetworkResponse<T>> callback) {
    executor.execute(
        new Runnable() {
          @Override
          public void run() {
            try {
              NetworkResponse<T> resp = executeRequestWithMeta(request, method, options, responseType);
              callback.onSuccess(resp);
            } catch (NetworkError e) {
              callback.onFailure(e);
            }
          }
        });
  }

  /** Blocking variant of send. */
  public <T> T sendBlocking(
      GatewayRequest request,
      HttpMethod method,
      RequestOptions options,
      Class<T> responseType)
      throws NetworkError {
    return executeRequest(request, method, options, responseType);
  }

  public void sendRaw(
      final String action,
      final Map<String, ?> parameters,
      final HttpMethod method,
      final double timeoutSeconds,
      final RequestOptions options,
      final RawResultCallback callback) {
    executor.execute(
        new Runnable() {
          @Override
          public void run() {
            long startNs = System.nanoTime();
            byte[] rawBody = null;
            GatewayRawResponse gatewayResponse = null;
            String requestBodyForLog = "";
            String requestId = "";
            String requestUrl = "";
            GatewayEngineResult exchange = null;
            EngineResponse response = null;
            // Effective request URL reported by the gateway send, preferred for failure logging
            final AtomicReference<String> sendEffectiveUrl = new AtomicReference<>();
            NetworkLogger logger = NetworkLogger.getInstance();
            NetworkError failure = null;
            // Only gateway errors fall back to the request id they carry
            boolean unexpectedFailure = false;
            try {
              Components c = getGatewayComponents();
              checkNetwork();
              Map<String, Object> merged = mergeWithCommonParameters(parameters, c.config);
              requestBodyForLog = GSON.toJson(merged);
              GatewayRequestPayload payload =
                  GatewayEncoder.encodeRaw(
                      GSON.toJson(merged).getBytes(StandardCharsets.UTF_8),
                      action,
                      c.config);
              RequestOptions effectiveOptions = options != null ? options : new RequestOptions();
              payload = applyRequestInterceptors(payload, effectiveOptions, c.config);
              requestId = payload.requestUUID;
              logger.logRequest(action, method, payload.requestUUID);
              exchange =
                  executeGatewaySendRetry(
                      c,
                      NetworkClient.this,
                      action,
                      payload,
                      method,
                      timeoutSeconds,
                      effectiveOptions,
                      sendEffectiveUrl);
              response = exchange.response;
              requestUrl = exchange.requestUrl;
              rawBody = response.body;
              gatewayResponse =
                  GatewayDecoder.decodeEnvelope(
                      effectiveOptions,
                      response.body,
                      new GatewayEnvelopeDecodeContext(
                          payload.plainAesKey, response.headers));
              gatewayResponse = applyResponseInterceptors(gatewayResponse, effectiveOptions, c.config);
              GatewayDecoder.validate(gatewayResponse);
              String responseBodyForLog =
                  gatewayResponse.rawJSON != null ? GSON.toJson(gatewayResponse.rawJSON) : "";
              logger.logHttpExchange(
                  action,
                  requestId,
                  requestUrl,
                  elapsedSeconds(startNs),
                  requestBodyForLog,
                  responseBodyForLog,
                  null,
                  exchange.requestHeaders,
                  response.headers);
              Map<String, Object> bd = GatewayDecoder.decodeBusinessDataAsMap(gatewayResponse);
              callback.onComplete(bd, gatewayResponse, null);
              return;
            } catch (NetworkError e) {
              failure = e;
            } catch (Exception e) {
              failure = NetworkError.unknown(e);
              unexpectedFailure = true;
            }
            String eurlRaw = sendEffectiveUrl.get();
            String logUrlFail =
                eurlRaw != null && !eurlRaw.isEmpty() ? eurlRaw : requestUrl;
            double seconds = elapsedSeconds(startNs);
            logger.logHttpExchange(
                action,
                requestId.isEmpty() && !unexpectedFailure ? failure.getRequestUUID() : requestId,
                logUrlFail,
                seconds,
                requestBodyForLog,
                responseBodyForLog(gatewayResponse, rawBody, failure),
                failure,
                exchange != null ? exchange.requestHeaders : null,
                response != null ? response.headers : null);
            callback.onComplete(null, null, failure);
          }
        });
  }

  public <T> void upload(
      final GatewayRequest request,
      final List<UploadFile> files,
      final RequestOptions options,
      final ProgressCallback progress,
      final Class<T> responseType,
      final ResultCallback<T> callback) {
    executor.execute(
        new Runnable() {
          @Override
          public void run() {
            try {
              T data =
                  executeUpload(request, files, options, progress, responseType);
              callback.onSuccess(data);
            } catch (NetworkError e) {
              callback.onFailure(e);
            }
          }
        });
  }

  public void download(
      final NetworkUrl url,
      final File tempDirectory,
      final String suggestedFileName,
      final ProgressCallback progress,
      final ResultCallback<File> callback) {
    executor.execute(
        new Runnable() {
          @Override
          public void run() {
            try {
              Components c = getComponents();
              checkNetwork();
              File f = c.engine.download(url, tempDirectory, suggestedFileName, progress);
              callback.onSuccess(f);
            } catch (NetworkError e) {
              callback.onFailure(e);
            }
          }
        });
  }

  public void cancelAllRequests() {
    synchronized (lock) {
      if (engine != null) {
        engine.cancelAllRequests();
      }
    }
    RequestDeduplicator.getInstance().cancelAll();
  }

  // MARK: - Notify helpers

  public void notifyRetryInternal(RequestEvent event, int attempt, double delaySeconds) {
    synchronized (observerLock) {
      cleanObserversLocked();
      List<NetworkEventObserver> list = snapshotObserversLocked();
      for (NetworkEventObserver o : list) {
        o.onRequestRetry(event, attempt, delaySeconds);
      }
    }
  }

  // MARK: - Private: execute

  private static final class Components {
    final NetworkConfiguration config;
    final NetworkEngine engine;

    Components(NetworkConfiguration config, NetworkEngine engine) {
      this.config = config;
      this.engine = engine;
    }
  }

  private final Object lock = new Object();

  private <T> T executeRequest(
      GatewayRequest request,
      HttpMethod method,
      RequestOptions options,
      Class<T> responseType)
      throws NetworkError {
    return executeRequestWithMeta(request, method, options, responseType).data;
  }

  private <T> NetworkResponse<T> executeRequestWithMeta(
      GatewayRequest request,
      HttpMethod method,
      RequestOptions options,
      Class<T> responseType)
      throws NetworkError {
    long startNs = System.nanoTime();
    byte[] rawBody = null;
    GatewayRawResponse decoded = null;
    GatewayEngineResult engineMeta = null;
    EngineResponse engineOnly = null;
    NetworkError failure = null;
    // Only gateway errors fall back to their request id and are reported to observers
    boolean unexpectedFailure = false;
    String requestId = "";
    String requestUrl = "";

    Components c = getGatewayComponents();
    NetworkLogger logger = NetworkLogger.getInstance();
    final RequestOptions effective = options != null ? options : new RequestOptions();
    final String logAction = request.getAction();
    final AtomicReference<String> sendEffectiveUrl = new AtomicReference<String>();
    String requestBodyForLog = "";
    try {
      checkNetwork();
      byte[] enc = request.encodeRequestData();
      requestBodyForLog = new String(enc, StandardCharsets.UTF_8);
      GatewayRequestPayload sendPayload =
          GatewayEncoder.encodeRaw(enc, request.getAction(), c.config);
      sendPayload = applyRequestInterceptors(sendPayload, effective, c.config);
      requestId = sendPayload.requestUUID;

      RequestEvent event = new RequestEvent(request.getAction(), sendPayload.requestUUID, method);
      notifyRequestWillStart(event);

      double timeoutSeconds = request.getTimeoutIntervalSeconds();
      engineMeta =
          executeGatewaySendRetry(
              c,
              this,
              request.getAction(),
              sendPayload,
              method,
              timeoutSeconds,
              effective,
              sendEffectiveUrl);
      engineOnly = engineMeta.response;
      requestUrl = engineMeta.requestUrl;

      rawBody = engineOnly.body;

      decoded =
          GatewayDecoder.decodeEnvelope(
              effective,
              engineOnly.body,
              new GatewayEnvelopeDecodeContext(
                  sendPayload.plainAesKey, engineOnly.headers));
      decoded = applyResponseInterceptors(decoded, effective, c.config);
      GatewayDecoder.validate(decoded);

      T biz = GatewayDecoder.decodeBusinessData(decoded, responseType);
      double elapsed = elapsedSeconds(startNs);
      String responseBodyForLog =
          decoded.rawJSON != null ? GSON.toJson(decoded.rawJSON) : "";
      logger.logHttpExchange(
          logAction,
          requestId,
          requestUrl,
          elapsed,
          requestBodyForLog,
          responseBodyForLog,
          null,
          engineMeta.requestHeaders,
          engineOnly.headers);
      notifyRequestSucceed(event, elapsed);

      return new NetworkResponse<T>(
          biz,
          decoded.requestUUID,
          decoded.timestamp,
          decoded.header,
          decoded.uniData);
    } catch (NetworkError e) {
      failure = e;
    } catch (Exception e) {
      failure = NetworkError.unknown(e);
      unexpectedFailure = true;
    }
    double elapsed = elapsedSeconds(startNs);
    String eurlRaw = sendEffectiveUrl.get();
    String logUrl =
        eurlRaw != null && !eurlRaw.isEmpty() ? eurlRaw : requestUrl;
    String responseBodyForLog = responseBodyForLog(decoded, rawBody, failure);
    if (!unexpectedFailure && requestId.isEmpty()) {
      requestId = failure.getRequestUUID();
    }
    logger.logHttpExchange(
        logAction,
        requestId,
        logUrl,
        elapsed,
        requestBodyForLog,
        responseBodyForLog,
        failure,
        engineMeta != null ? engineMeta.requestHeaders : null,
        engineOnly != null ? engineOnly.headers : null);
    if (!unexpectedFailure) {
      RequestEvent event =
          new RequestEvent(
              request.getAction(),
              requestId != null ? requestId : "",
              method);
      notifyRequestFailed(event, elapsed, failure);
    }
    throw failure;
  }

  /** Uploads files with the encoded gateway payload sent as form fields. */
  private <T> T executeUpload(
      GatewayRequest request,
      List<UploadFile> files,
      RequestOptions options,
      ProgressCallback progress,
      Class<T> responseType)
      throws NetworkError {
    long startNs = System.nanoTime();
    byte[] rawBody = null;
    GatewayRawResponse decoded = null;
    GatewayEngineResult exchange = null;
    EngineResponse engineOnly = null;
    NetworkError failure = null;
    // Only gateway errors fall back to the request id they carry
    boolean unexpectedFailure = false;
    String requestId = "";
    String requestUrl = "";
    Components c = getGatewayComponents();
    NetworkLogger logger = NetworkLogger.getInstance();
    final RequestOptions effective = options != null ? options : new RequestOptions();
    final String logActionU = request.getAction();
    final AtomicReference<String> uploadEffectiveUrl = new AtomicReference<String>();
    String requestBody = "";
    try {
      checkNetwork();
      byte[] enc = request.encodeRequestData();
      requestBody = new String(enc, StandardCharsets.UTF_8);
      GatewayRequestPayload encodedUp =
          GatewayEncoder.encodeRaw(enc, request.getAction(), c.config);
      encodedUp = applyRequestInterceptors(encodedUp, effective, c.config);
      requestId = encodedUp.requestUUID;
      logger.logRequest(logActionU, HttpMethod.POST, encodedUp.requestUUID);

      long configuredMs = (long) (request.getTimeoutIntervalSeconds() * 1000.0);
      long finalTimeout =
          effective.timeoutOverrideMs != null
              ? effective.timeoutOverrideMs.longValue()
              : configuredMs;

      Map<String, String> postFormFields = GatewayEncoder.buildUploadFormFields(encodedUp);
      exchange =
          executeGatewayUploadWithFailover(
              c,
              this,
              logActionU,
              encodedUp,
              finalTimeout,
              effective,
              files,
              postFormFields,
              progress,
              uploadEffectiveUrl);
      engineOnly = exchange.response;
      requestUrl = exchange.requestUrl;

      rawBody = engineOnly.body;

      decoded =
          GatewayDecoder.decodeEnvelope(
              effective,
              engineOnly.body,
              new GatewayEnvelopeDecodeContext(
                  encodedUp.plainAesKey, engineOnly.headers));
      decoded = applyResponseInterceptors(decoded, effective, c.config);
      GatewayDecoder.validate(decoded);

      T biz = GatewayDecoder.decodeBusinessData(decoded, responseType);
      {
        double elapsed = elapsedSeconds(startNs);
        String respDecoded =
            decoded.rawJSON != null ? GSON.toJson(decoded.rawJSON) : "";
        logger.logHttpExchange(
            logActionU,
            requestId,
            requestUrl,
            elapsed,
            requestBody,
            respDecoded,
            null,
            exchange.requestHeaders,
            engineOnly.headers);
      }
      return biz;
    } catch (NetworkError e) {
      failure = e;
    } catch (Exception e) {
      failure = NetworkError.unknown(e);
      unexpectedFailure = true;
    }
    double elapsed = elapsedSeconds(startNs);
    String eurlUp = uploadEffectiveUrl.get();
    String logUrlUp =
        eurlUp != null && !eurlUp.isEmpty() ? eurlUp : requestUrl;
    String responseBodyForLog = responseBodyForLog(decoded, rawBody, failure);
    logger.logHttpExchange(
        logActionU,
        requestId.isEmpty() && !unexpectedFailure ? failure.getRequestUUID() : requestId,
        logUrlUp,
        elapsed,
        requestBody,
        responseBodyForLog,
        failure,
        exchange != null ? exchange.requestHeaders : null,
        engineOnly != null ? engineOnly.headers : null);
    throw failure;
  }

  private void notifyRequestWillStart(RequestEvent event) {
    synchronized (observerLock) {
      cleanObserversLocked();
      List<NetworkEventObserver> list = snapshotObserversLocked();
      for (NetworkEventObserver o : list) {
        o.onRequestWillStart(event);
      }
    }
  }

  private void notifyRequestSucceed(RequestEvent event, double elapsedSeconds) {
    synchronized (observerLock) {
      cleanObserversLocked();
      List<NetworkEventObserver> list = snapshotObserversLocked();
      for (NetworkEventObserver o : list) {
        o.onRequestSucceed(event, elapsedSeconds);
      }
    }
  }

  private void notifyRequestFailed(RequestEvent event, double elapsedSeconds, NetworkError error) {
    synchronized (observerLock) {
      cleanObserversLocked();
      List<NetworkEventObserver> list = snapshotObserversLocked();
      for (NetworkEventObserver o : list) {
        o.onRequestFailed(event, elapsedSeconds, error);
      }
    }
  }

  private void notifyNetworkReady() {
    synchronized (observerLock) {
      cleanObserversLocked();
      List<NetworkEventObserver> list = snapshotObserversLocked();
      for (NetworkEventObserver o : list) {
        o.onNetworkReady();
      }
    }
  }

  private List<NetworkEventObserver> snapshotObserversLocked() {
    List<NetworkEventObserver> list = new ArrayList<NetworkEventObserver>();
    for (WeakReference<NetworkEventObserver> ref : observers) {
      NetworkEventObserver o = ref.get();
      if (o != null) {
        list.add(o);
      }
    }
    return list;
  }

  private void cleanObserversLocked() {
    Iterator<WeakReference<NetworkEventObserver>> it = observers.iterator();
    while (it.hasNext()) {
      if (it.next().get() == null) {
        it.remove();
      }
    }
  }

  private enum BootstrapState {
    /** 尚未启动拉取与持久化流水线。 */
    NOT_STARTED,
    /** 拉取与链尚未完结。 */
    RUNNING,
    SUCCESS,
    FAILED
  }

  private final Object bootstrapLock = new Object();
  private final AtomicReference<BootstrapState> bootstrapState =
      new AtomicReference<BootstrapState>(BootstrapState.NOT_STARTED);
  private CountDownLatch publicKeyLatch = new CountDownLatch(1);
  private final AtomicBoolean publicKeyBootstrapCompletedSuccessfully = new AtomicBoolean(false);
  private NetworkError publicKeyBootstrapError;

  private final ExecutorService executor =
      new ThreadPoolExecutor(
          4,
          8,
          60,
          TimeUnit.SECONDS,
          new LinkedBlockingQueue<Runnable>(1000),
          new ThreadPoolExecutor.CallerRunsPolicy());

  /** Runs the key fetch apart from the request threads, which may all be waiting for it. */
  private final ExecutorService bootstrapExecutor = Executors.newSingleThreadExecutor();

  /**
   * Fetches and persists the gateway RSA public key in the background, or records a failure when
   * no fetch URL is configured.
   */
  private void startPublicKeyBootstrap(final NetworkConfiguration cfg) {
    NetworkLogger logger = NetworkLogger.getInstance();
    if (bootstrapState.get() == BootstrapState.SUCCESS) {
      logger.logSetupSuccess("public_key", "already initialized, skip");
      return;
    }
    if (!bootstrapState.compareAndSet(BootstrapState.NOT_STARTED, BootstrapState.RUNNING)
        && !bootstrapState.compareAndSet(BootstrapState.FAILED, BootstrapState.RUNNING)) {
      logger.logSetupSuccess("public_key", "bootstrap already running, skip");
      return;
    }
    synchronized (bootstrapLock) {
      if (publicKeyLatch.getCount() == 0) {
        publicKeyLatch = new CountDownLatch(1);
      }
    }
    if (cfg == null || cfg.publicKeyFetchUrl == null) {
      NetworkError err;
      synchronized (bootstrapLock) {
        err =
            NetworkError.publicKeyNotReady(
                "No usable RSA public key: provide embedded PEM, existing cache, or publicKeyFetchUrl",
                null);
        publicKeyBootstrapError = err;
        bootstrapState.set(BootstrapState.FAILED);
        publicKeyLatch.countDown();
      }
      logger.logSetupFailure("public_key", err.toString());
      return;
    }
    bootstrapExecutor.execute(
        new Runnable() {
          @Override
          public void run() {
            NetworkError err = null;
            try {
              NetworkEngine eng;
              NetworkConfiguration c;
              synchronized (lock) {
                eng = engine;
                c = configuration;
              }
              if (eng == null || c == null) {
                err =
                    NetworkError.publicKeyNotReady("NetworkClient configuration lost", null);
                logger.logSetupFailure("public_key_fetch", err.toString());
                bootstrapState.set(BootstrapState.FAILED);
                return;
              }
              ServerPublicKeyFetcher.fetchAndPersist(c, eng);
              logger.logSetupSuccess("public_key_fetch", "persisted");
              publicKeyBootstrapCompletedSuccessfully.set(true);
              bootstrapState.set(BootstrapState.SUCCESS);
            } catch (NetworkError e) {
              err = e;
              bootstrapState.set(BootstrapState.FAILED);
              logger.logSetupFailure("public_key_fetch", err.toString());
            } catch (Throwable t) {
              err = NetworkError.unknown(t);
              bootstrapState.set(BootstrapState.FAILED);
              logger.logSetupFailure("public_key_fetch", err.toString());
            } finally {
              synchronized (bootstrapLock) {
                publicKeyBootstrapError = err;
                publicKeyLatch.countDown();
              }
            }
          }
        });
  }

  /**
   * Restarts the public key bootstrap unless it already succeeded or usable key material exists.
   */
  private void trySchedulePublicKeyBootstrapRetry() {
    if (publicKeyBootstrapCompletedSuccessfully.get()) {
      return;
    }
    NetworkConfiguration cfg;
    synchronized (lock) {
      cfg = configuration;
      if (RSAKeyManager.getInstance().hasUsableKeyMaterial()) {
        return;
      }
    }
    startPublicKeyBootstrap(cfg);
  }

  private void awaitPublicKeyReady() throws NetworkError {
    trySchedulePublicKeyBootstrapRetry();
    for (; ; ) {
      CountDownLatch latch;
      synchronized (bootstrapLock) {
        latch = publicKeyLatch;
      }
      try {
        latch.await();
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        throw NetworkError.cancelled();
      }
      synchronized (bootstrapLock) {
        if (latch != publicKeyLatch) {
          continue;
        }
      }
      if (RSAKeyManager.getInstance().hasUsableKeyMaterial()) {
        synchronized (bootstrapLock) {
          if (publicKeyBootstrapError != null) {
            publicKeyBootstrapError = null;
          }
        }
        return;
      }
      return;
    }
  }

  private Components getGatewayComponents() throws NetworkError {
    Components c = getComponents();
    awaitPublicKeyReady();
    return c;
  }

  private Components getComponents() throws NetworkError {
    synchronized (lock) {
      if (configuration == null || engine == null) {
        throw NetworkError.notConfigured();
      }
      return new Components(configuration, engine);
    }
  }

  private static Map<String, Object> mergeWithCommonParameters(
      Map<String, ?> parameters, NetworkConfiguration cfg) {
    Map<String, Object> merged = new HashMap<String, Object>();
    if (cfg != null && cfg.commonParameters != null) {
      Map<String, Object> common =
          GSON.fromJson(
              GSON.toJson(cfg.commonParameters), Map.class);
      if (common != null) {
        merged.putAll(common);
      }
    }
    if (parameters != null) {
      merged.putAll(parameters);
    }
    return merged;
  }

  private void checkNetwork() throws NetworkError {
    if (NetworkMonitor.getInstance().isConnected()) {
      return;
    }
    Context ctx = null;
    synchronized (lock) {
      if (configuration != null) {
        ctx = configuration.applicationContext;
      }
    }
    if (ctx != null && hasSystemNetworkConnection(ctx)) {
      return;
    }
    throw NetworkError.noNetwork();
  }

  /** Checks connectivity directly with the system ConnectivityManager. */
  private static boolean hasSystemNetworkConnection(Context ctx) {
    ConnectivityManager cm =
        (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
    if (cm == null) {
      return false;
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      Network n = cm.getActiveNetwork();
      if (n == null) {
        return false;
      }
      NetworkCapabilities caps = cm.getNetworkCapabilities(n);
      return caps != null
          && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }
    @SuppressWarnings("deprecation")
    NetworkInfo ni = cm.getActiveNetworkInfo();
    return ni != null && ni.isConnected();
  }

  private static String responseBodyForLog(
      GatewayRawResponse decoded, byte[] rawBody, NetworkError failure) {
    if (decoded != null && decoded.rawJSON != null) {
      return GSON.toJson(decoded.rawJSON);
    }
    if (failure.getKind() == NetworkError.Kind.http) {
      String snip = failure.getHttpResponseBodySnippet();
      if (snip != null && !snip.isEmpty()) {
        return snip;
      }
    }
    if (rawBody != null && rawBody.length > 0) {
      return NetworkLogger.utf8BodySnippet(
          rawBody, 16384);
    }
    return "";
  }

  private static void validateHttp(EngineResponse response) throws NetworkError {
    int code = response.code;
    if (code < 200 || code > 299) {
      String respSnip =
          NetworkLogger.utf8BodySnippet(
              response.body, 16384);
      throw NetworkError.http(code, "", respSnip);
    }
  }

  /** Engine response together with the request URL and headers that produced it. */
  private static final class GatewayEngineResult {
    final EngineResponse response;
    final String requestUrl;
    /** Request headers sent. */
    final Map<String, String> requestHeaders;

    GatewayEngineResult(
        EngineResponse response, String requestUrl, Map<String, String> requestHeaders) {
      this.response = response;
      this.requestUrl = requestUrl != null ? requestUrl : "";
      this.requestHeaders =
          requestHeaders == null || requestHeaders.isEmpty()
              ? Collections.<String, String>emptyMap()
              : requestHeaders;
    }
  }

  /** Sends the payload once to the override base URL, or else to the configured base URL. */
  private static GatewayEngineResult executeGatewaySendRequest(
      Components c,
      com.caltanix.sdk.network.client.NetworkClient caller,
      String action,
      GatewayRequestPayload processed,
      final HttpMethod method,
      final double timeoutSeconds,
      RequestOptions options,
      final AtomicReference<String> effectiveRequestUrlOut)
      throws NetworkError {
    NetworkUrl path =
        options != null && options.baseUrlOverride != null
            ? options.baseUrlOverride
            : c.config.baseURL;
    try {
      TransportHttpRequest tr =
          GatewayEncoder.buildTransportRequest(
              processed, path, method, timeoutSeconds, options);
      String urlStr = tr.getUrl();
      EngineResponse resp = c.engine.send(tr);
      validateHttp(resp);
      return new GatewayEngineResult(resp, urlStr, tr.getHeaders());
    } catch (NetworkError e) {
      throw e;
    }
  }

  private static GatewayEngineResult executeGatewaySendRetry(
      final Components c,
      com.caltanix.sdk.network.client.NetworkClient caller,
      final String action,
      final GatewayRequestPayload submittedPayload,
      final HttpMethod method,
      final double timeoutSeconds,
      final RequestOptions requestOptions,
      final AtomicReference<String> effectiveRequestUrlOut)
      throws NetworkError {
    List<NetworkUrl> endpoints = gatewayEndpointChain(c.config, requestOptions);
    NetworkError lastFailure = null;
    for (int idx = 0; idx < endpoints.size(); idx++) {
      final NetworkUrl path = endpoints.get(idx);
      if (idx > 0) {
        NetworkLogger.getInstance().logGatewayFailover(action, idx, endpoints.get(idx - 1), path);
      }
      final TransportHttpRequest tr =
          GatewayEncoder.buildTransportRequest(
              submittedPayload, path, method, timeoutSeconds, requestOptions);
      final AtomicReference<String> requestUrlRef = new AtomicReference<>();
      try {
        EngineResponse resp =
            RetryExecutor.execute(
                requestOptions.skipRetry ? null : c.config.retryPolicy,
                caller,
                action,
                submittedPayload.requestUUID,
                method,
                new Callable<EngineResponse>() {
                  @Override
                  public EngineResponse call() throws Exception {
                    requestUrlRef.set(tr.getUrl());
                    String dedupKey =
                        submittedPayload.getDedupKey() + "\u0000" + path.toString();
                    if (requestOptions.skipDedup) {
                      return c.engine.send(tr);
                    }
                    return RequestDeduplicator.getInstance()
                        .deduplicate(
                            dedupKey,
                            new Callable<EngineResponse>() {
                              @Override
                              public EngineResponse call() throws Exception {
                                return c.engine.send(tr);
                              }
                            });
                  }
                });
        validateHttp(resp);
        String urlStr = requestUrlRef.get();
        if (urlStr == null || urlStr.isEmpty()) {
          urlStr = path.toString();
        }
        if (effectiveRequestUrlOut != null) {
          effectiveRequestUrlOut.set(urlStr);
        }
        return new GatewayEngineResult(resp, urlStr, tr.getHeaders());
      } catch (NetworkError e) {
        lastFailure = e;
        if (effectiveRequestUrlOut != null) {
          String urlStr = requestUrlRef.get();
          if (urlStr == null || urlStr.isEmpty()) {
            urlStr = path.toString();
          }
          effectiveRequestUrlOut.set(urlStr);
        }
      }
    }
    if (lastFailure != null) {
      throw lastFailure;
    }
    throw new NetworkError(
        NetworkError.Kind.unknown, 0, "No gateway endpoint configured", "", null);
  }

  private static List<NetworkUrl> gatewayEndpointChain(
      NetworkConfiguration cfg, RequestOptions requestOptions) {
    if (requestOptions != null && requestOptions.baseUrlOverride != null) {
      List<NetworkUrl> one = new ArrayList<NetworkUrl>();
      one.add(requestOptions.baseUrlOverride);
      return one;
    }
    List<NetworkUrl> urls = new ArrayList<NetworkUrl>();
    urls.add(cfg.baseURL);
    for (NetworkUrl fb : cfg.fallbackGatewayBaseUrls) {
      if (fb != null && !urls.contains(fb)) {
        urls.add(fb);
      }
    }
    return urls;
  }

  private static GatewayEngineResult executeGatewayUploadWithFailover(
      final Components c,
      com.caltanix.sdk.network.client.NetworkClient caller,
      final String action,
      final GatewayRequestPayload encodedUp,
      final long finalTimeout,
      final RequestOptions upOpts,
      final List<UploadFile> files,
      final Map<String, String> postFormFields,
      final ProgressCallback progress,
      final AtomicReference<String> effectiveRequestUrlOut)
      throws NetworkError {
    List<NetworkUrl> endpoints = gatewayEndpointChain(c.config, upOpts);
    NetworkError lastFailure = null;
    for (int idx = 0; idx < endpoints.size(); idx++) {
      final NetworkUrl path = endpoints.get(idx);
      if (idx > 0) {
        NetworkLogger.getInstance().logGatewayFailover(action, idx, endpoints.get(idx - 1), path);
      }
      final AtomicReference<String> requestUrlRef = new AtomicReference<>();
      final AtomicReference<Map<String, String>> requestHeadersRef = new AtomicReference<>();
      try {
        EngineResponse resp =
            RetryExecutor.execute(
                upOpts.skipRetry ? null : c.config.retryPolicy,
                caller,
                action,
                encodedUp.requestUUID,
                HttpMethod.POST,
                new Callable<EngineResponse>() {
                  @Override
                  public EngineResponse call() throws Exception {
                    TransportHttpRequest tr =
                        GatewayEncoder.buildUploadPlaceholder(
                            encodedUp, path, finalTimeout, upOpts);
                    requestUrlRef.set(tr.getUrl());
                    requestHeadersRef.set(tr.getHeaders());
                    return c.engine.upload(tr, files, postFormFields, progress);
                  }
                });
        validateHttp(resp);
        String urlStr = requestUrlRef.get();
        if (urlStr == null || urlStr.isEmpty()) {
          urlStr = path.toString();
        }
        if (effectiveRequestUrlOut != null) {
          effectiveRequestUrlOut.set(urlStr);
        }
        return new GatewayEngineResult(resp, urlStr, requestHeadersRef.get());
      } catch (NetworkError e) {
        lastFailure = e;
        if (effectiveRequestUrlOut != null) {
          String urlStr = requestUrlRef.get();
          if (urlStr == null || urlStr.isEmpty()) {
            urlStr = path.toString();
          }
          effectiveRequestUrlOut.set(urlStr);
        }
      }
    }
    if (lastFailure != null) {
      throw lastFailure;
    }
    throw new NetworkError(
        NetworkError.Kind.unknown, 0, "No gateway endpoint configured", "", null);
  }

  private static GatewayRequestPayload applyRequestInterceptors(
      GatewayRequestPayload payload, RequestOptions options, NetworkConfiguration cfg)
      throws NetworkError {
    if (options != null && options.skipRequestInterceptors) {
      return payload;
    }
    NetworkLogger logger = NetworkLogger.getInstance();
    for (RequestInterceptor interceptor : cfg.requestInterceptors) {
      try {
        payload = interceptor.intercept(payload);
      } catch (NetworkError e) {
        logger.logIntercepted("request", e.getMessage());
        throw e;
      } catch (Exception e) {
        String msg = e.getMessage() != null ? e.getMessage() : String.valueOf(e);
        logger.logIntercepted("request", msg);
        throw NetworkError.intercepted(msg);
      }
    }
    return payload;
  }

  private static GatewayRawResponse applyResponseInterceptors(
      GatewayRawResponse response, RequestOptions options, NetworkConfiguration cfg)
      throws NetworkError {
    if (options != null && options.skipResponseInterceptors) {
      return response;
    }
    NetworkLogger logger = NetworkLogger.getInstance();
    for (ResponseInterceptor interceptor : cfg.responseInterceptors) {
      try {
        response = interceptor.intercept(response);
      } catch (NetworkError e) {
        logger.logIntercepted("response", e.getMessage());
        throw e;
      } catch (Exception e) {
        String msg = e.getMessage() != null ? e.getMessage() : String.valueOf(e);
        logger.logIntercepted("response", msg);
        throw NetworkError.intercepted(msg);
      }
    }
    return response;
  }

  private static double elapsedSeconds(long startNs) {
    return (System.nanoTime() - startNs) / 1_000_000_000.0;
  }
}
