/*
 * Wraps a Volley request that sends form-encoded parameters, parses the reply as a JSONObject and
 * reports each call to the RUM service-monitoring log. Construction records the start time, adds
 * game_version, domain and sdk_version to the caller's parameter map, copies the shared request
 * headers and sets a retry policy. Volley then calls getBody and getHeaders to send the request,
 * parseNetworkResponse to decode and log the reply, and deliverResponse to hand the result, tagged
 * with the network time, to the listener. Failures go through parseNetworkError. setAuth and
 * setNetworkExtendedParameters only take effect if called before Volley reads the headers or
 * parses the reply.
 */
package com.caltanix.sdk.internal;

import android.net.Uri;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.domain.CGUrlConfigHolder;
import com.caltanix.sdk.proguardkeep.Proguard;
import com.caltanix.sdk.rumproxy.CGRumProxy;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.LibStringUtil;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.StringUtils;
import com.caltanix.sdk.utils.LogUtils.bean.CGServiceMonitoringLog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CGJsonRequest extends Request<JSONObject> implements Proguard {

    private Map<String, String> parameters;
    private Map<String, String> headers;
    private Response.Listener<JSONObject> listener;
    /**
     * Filled from the NetworkResponse in parseNetworkResponse. It stays 0 when no response was
     * parsed, so failure logs then report zero latency and deliverResponse skips network_time_ms.
     */
    private long netWorkTimeMs = 0;
    /**
     * Taken at construction rather than at send time, so the logged request timestamp includes any
     * time the request spent queued.
     */
    private long requestStartTs = 0;

    /**
     * Key added to the delivered JSON, holding the network time in milliseconds.
     */
    public static final String NETWORK_TIME_MS = "network_time_ms";

    /**
     * Uses the given HTTP method with a 20000 ms timeout and one retry.
     */
    public CGJsonRequest(int method, String url, Map<String, String> params,
                         Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        requestStartTs = System.currentTimeMillis();
        this.listener = listener;
        // The caller's map is changed in place and kept by reference. With a null map, parameters
        // stays null.
        if (params != null) {
            String game_version = DeviceUtils.getGameVersionName(ContextConstantUtils.getActiveContext());
            // Falls back to "0.0.1" when the app version is missing or fails
            // LibStringUtil.isMoreDigitVersion.
            if (TextUtils.isEmpty(game_version) || !LibStringUtil.isMoreDigitVersion(game_version))
                game_version = "0.0.1";
            // These three keys overwrite any entries of the same name that the caller supplied.
            params.put("game_version", game_version);
            params.put("domain", "funsdk");
            params.put("sdk_version", ContextConstantUtils.getSdkVersion());
            this.parameters = params;
        }
        // A fresh map is used, so setAuth writes only to this request's copy of the headers.
        headers = new HashMap<>();
        HashMap<String, String> headerMap = ContextConstantUtils.getRequestHeader();
        if (headerMap != null && headerMap.size() > 0) {
            headers.putAll(headerMap);
        }
        setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1f));
    }

    /**
     * POST with a 10000 ms timeout and one retry. Parameters and headers are built the same way as
     * in the first constructor.
     */
    public CGJsonRequest(String url,
                         Map<String, String> postParams, Response.Listener<JSONObject> listener,
                         Response.ErrorListener errorListener) {
        super(Method.POST, url, errorListener);
        requestStartTs = System.currentTimeMillis();
        this.listener = listener;
        if (postParams != null) {
            String game_version = DeviceUtils.getGameVersionName(ContextConstantUtils.getActiveContext());
            if (TextUtils.isEmpty(game_version) || !LibStringUtil.isMoreDigitVersion(game_version))
                game_version = "0.0.1";
            postParams.put("game_version", game_version);
            postParams.put("domain", "funsdk");
            postParams.put("sdk_version", ContextConstantUtils.getSdkVersion());
            this.parameters = postParams;
        }

        headers = new HashMap<>();
        HashMap<String, String> headerMap = ContextConstantUtils.getRequestHeader();
        if (headerMap != null && headerMap.size() > 0) {
            headers.putAll(headerMap);
        }
        setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1f));
    }


    /**
     * POST with a caller-chosen timeout in milliseconds and one retry.
     */
    public CGJsonRequest(String url, int timeout,
                         Map<String, String> postParams, Response.Listener<JSONObject> listener,
                         Response.ErrorListener errorListener) {
        super(Method.POST, url, errorListener);
        requestStartTs = System.currentTimeMillis();
        this.listener = listener;
        if (postParams != null) {
            String game_version = DeviceUtils.getGameVersionName(ContextConstantUtils.getActiveContext());
            if (TextUtils.isEmpty(game_version) || !LibStringUtil.isMoreDigitVersion(game_version))
                game_version = "0.0.1";
            postParams.put("game_version", game_version);
            postParams.put("domain", "funsdk");
            postParams.put("sdk_version", ContextConstantUtils.getSdkVersion());
            this.parameters = postParams;
        }
        
        headers = new HashMap<>();
        HashMap<String, String> headerMap = ContextConstantUtils.getRequestHeader();
        if (headerMap != null && headerMap.size() > 0) {
            headers.putAll(headerMap);
        }
        setRetryPolicy(new DefaultRetryPolicy(timeout, 1, 1f));
    }

    /**
     * 重写父类getParams方法，这样我进行post提价时所携带的参数就是我们传入的params。
     */
    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        return parameters;
    }

    /**
     * Encodes the parameters as a URL-encoded form body.
     */
    @Override
    public byte[] getBody() throws AuthFailureError {
        StringBuilder encodedParams = new StringBuilder();
        try {
            // Joins key=value pairs with '&', URL-encoding each side as UTF-8 in the map's
            // iteration order. For example, {a=1, b=x y} becomes a=1&b=x+y.
            for (Map.Entry<String, String> entry : parameters.entrySet()) {
                if (encodedParams.length() > 0) {
                    encodedParams.append('&');
                }
                encodedParams.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                encodedParams.append('=');
                encodedParams.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
            LogUtil.terminal(LogUtil.LogType.d, null, "CGJsonRequest",
                    String.format("report getBody:%s", encodedParams.toString()));
            // URL-encoded text is plain ASCII, so the default-charset bytes match the UTF-8
            // encoding.
            return encodedParams.toString().getBytes();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Reached only if UTF-8 is reported as unsupported.
        return null;
    }

    /**
     * Optional module and sub-module names copied into each monitoring log. When it is null, those
     * fields are left unset.
     */
    private NetworkExtendedParameters networkExtendedParameters;

    public void setNetworkExtendedParameters(NetworkExtendedParameters extendedParameters){
        this.networkExtendedParameters = extendedParameters;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            // Recorded first so that both the monitoring log and deliverResponse can use it.
            netWorkTimeMs = response.networkTimeMs;
            String data = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers));
            // Requests to the timestamp URL, as identified by CGUrlConfigHolder, are only printed
            // to the debug log and not sent to monitoring.
            if(!CGUrlConfigHolder.isCurrentTimestampRequestUrl(getUrl())){
                try {
                    // Null parameters are logged as an empty JSON object. The same JSON string
                    // serves as both the request size and the targetUserId.
                    JSONObject jsonObject = new JSONObject(getParams() == null ? new HashMap<>() : getParams());
                    // httpStatus is "success" only for HTTP 200 or 304. Response size counts the
                    // characters of the decoded body, not its bytes.
                    CGServiceMonitoringLog.Builder builder = new CGServiceMonitoringLog.Builder()
                            .setServiceName(getServiceName())
                            .setRequestStatusCode(response.statusCode)
                            .setHttpUrl(getUrl())
                            .setHttpStatus(response.statusCode == 200 || response.statusCode ==
                                    304 ? "success": "failure")
                            .setHttpLatency((int) netWorkTimeMs)
                            .setRequestSize(jsonObject.toString().length())
                            .setResponseSize(data.length())
                            .setTargetUserId(jsonObject.toString())
                            .setRequestId(DeviceUtils.createUuid())
                            .setGameserverId("sdk")
                            .setRequestTs(requestStartTs)
                            .setReceivedTs(System.currentTimeMillis())
                            .setResponseData(data);
                    if(networkExtendedParameters != null){
                        builder.setModule(networkExtendedParameters.moduleName)
                                .setSubModule(networkExtendedParameters.subModuleName);
                    }
                    // An error code is attached only when it falls outside 1, 200–299 and 304. For
                    // example, 0, 404 and 500 are recorded, while 1, 201 and 304 are not.
                    int errorCode = StringUtils.getErrorCode(data, response.statusCode);
                    if((errorCode != 1 && errorCode < 200)
                            || (errorCode >= 300 && errorCode != 304)){
                        builder.errorCode(errorCode);
                    }
                    CGRumProxy.getInstance().traceServiceMonitoring(builder.build());
                } catch (AuthFailureError authFailureError) {
                    authFailureError.printStackTrace();
                }
            } else {
                LogUtil.terminal(LogUtil.LogType.d, null, "CGJsonRequest",
                        String.format("report original data:%s",
                                TextUtils.isEmpty(data)? "null":data));
            }
            // JSON parsing happens after logging. A body that isn't a JSON object is therefore
            // first logged as a normal response, then reported again as a failure in the
            // JSONException branch.
            return Response.success(
                    new JSONObject(data),
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            sendFailureServiceMonitoring(e);
            return Response.error(new ParseError(e));
        } catch (JSONException je) {
            je.printStackTrace();
            sendFailureServiceMonitoring(je);
            return Response.error(new ParseError(je));
        }
    }

    private String getServiceName() throws AuthFailureError {
        String serviceName = "";
        if(getParams() != null){
            serviceName = getParams().get("service_name");
        }
        if(TextUtils.isEmpty(serviceName)){
            /* request method is get or serviceName is empty*/
            Uri uri = Uri.parse(getUrl());
            if(!TextUtils.isEmpty(uri.getPath())){
                serviceName = uri.getPath().replaceFirst("/","");
            }
        }
        return serviceName;
    }

    @Override
    protected void deliverResponse(JSONObject response) {

        try {
            // Adds network_time_ms only when a response time was recorded.
            if (netWorkTimeMs > 0) {
                response.put(NETWORK_TIME_MS, netWorkTimeMs);
            }
            listener.onResponse(response);
        } catch (JSONException e) {
            e.printStackTrace();
            listener.onResponse(response);
        }
    }

    @Override
    protected VolleyError parseNetworkError(VolleyError volleyError) {
        volleyError.printStackTrace();
        sendFailureServiceMonitoring(volleyError);
        return super.parseNetworkError(volleyError);
    }


    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return headers;
    }

    /**
     * Adds or replaces the Authorization header for this request only. It must run before Volley
     * reads getHeaders.
     */
    public void setAuth(String auth) {
        headers.put("Authorization", auth);
    }

    private void sendFailureServiceMonitoring(Exception e){
        try {
            JSONObject jsonObject = new JSONObject(getParams() == null ? new HashMap<>() : getParams());
            int errorCode = 0;
            // The status comes from the attached HTTP response when there is one. A
            // NoConnectionError without one uses the code of
            // CGError.FailedToConnectToAccountServer, and anything else, such as a parse
            // exception, logs 0.
            if(e instanceof VolleyError && ((VolleyError)e).networkResponse != null){
                errorCode = ((VolleyError)e).networkResponse.statusCode;
            }else if(e instanceof NoConnectionError){
                errorCode = CGError.FailedToConnectToAccountServer.getErrCode();
            }
            CGServiceMonitoringLog.Builder builder = new CGServiceMonitoringLog.Builder()
                    .setServiceName(getServiceName())
                    .setRequestStatusCode(errorCode)
                    .setHttpUrl(getUrl())
                    .setHttpStatus("failure")
                    .setHttpLatency((int) netWorkTimeMs)
                    .setRequestSize(jsonObject.toString().length())
                    .setResponseSize(0)
                    .setTargetUserId(jsonObject.toString())
                    .setRequestId(DeviceUtils.createUuid())
                    .setGameserverId("sdk")
                    .setRequestTs(requestStartTs)
                    .setReceivedTs(System.currentTimeMillis())
                    .setResponseData(String.format("parseNetworkError data:%s", e.toString()))
                    .errorCode(errorCode);
            if(networkExtendedParameters != null){
                builder.setModule(networkExtendedParameters.moduleName)
                        .setSubModule(networkExtendedParameters.subModuleName);
            }
            CGRumProxy.getInstance().traceServiceMonitoring(builder.build());
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
}
