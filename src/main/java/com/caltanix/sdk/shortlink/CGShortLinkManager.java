/*
 * Reads the data URI of the current activity's intent. When that URI starts with the config's
 * request URL, all of its query parameters are sent to that URL through RequestHelper. The handler
 * always gets the config's type, with either the result's JSON text and a null error, or the error
 * and "{}".
 */
package com.caltanix.sdk.shortlink;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.account.RequestHelper;
import com.caltanix.sdk.shortlink.callback.ICGPayLoadResultHandler;
import com.caltanix.sdk.shortlink.config.CGShortLinkMonitorPayloadConfig;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Short links that open the game: when the game was opened with a link a monitor watches for, the
 * link's payload is asked for at the monitor's URL, with the link's query parameters, and handed
 * to the monitor's handler.
 */
public class CGShortLinkManager {
    private static final CGShortLinkManager instance = new CGShortLinkManager();

    public static CGShortLinkManager getInstance() {
        return instance;
    }

    public void setDelegateMonitorPayloadWithConfig(final CGShortLinkMonitorPayloadConfig config, final ICGPayLoadResultHandler handler) {
        Activity activity = ContextConstantUtils.getCurrentActivity();
        Uri link = activity == null || activity.getIntent() == null ? null : activity.getIntent().getData();
        // Nothing is requested and the handler is never called when there is no activity, intent
        // or link, when the request URL is empty, or when the link does not start with it, so
        // callers get no answer in those cases.
        if (link == null || TextUtils.isEmpty(config.getRequestUrl()) || !link.toString().startsWith(config.getRequestUrl())) {
            return;
        }
        Map<String, String> params = new HashMap<>();
        for (String name : link.getQueryParameterNames()) {
            // For a repeated parameter, getQueryParameter gives only the first value; for example,
            // ?a=1&a=2 sends a=1.
            params.put(name, link.getQueryParameter(name));
        }
        RequestHelper.requestUrlReturnCode(params, config.getRequestUrl(), new RequestHelper.OnRequestListener() {
            @Override
            public void onSuccess(JSONObject result) {
                handler.OnPayLoadResult(null, result == null ? "{}" : result.toString(), config.getType());
            }

            @Override
            public void onError(CGError error) {
                handler.OnPayLoadResult(error, "{}", config.getType());
            }
        });
    }
}
