/*
 * Sends the kpi_login event through CGBi with the current user id as fpid, grouped under
 * self_attribution_event.
 */
package com.caltanix.sdk.bi.events;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.bi.CGBi;
import com.caltanix.sdk.typecollection.BiSingleEventName;

import org.json.JSONObject;

/**
 * The KPI login event, sent once per successful login with the logged-in user.
 */
public class BiKpiLoginEvent {

    public void trace() {
        JSONObject params = new JSONObject();
        // If putting the user id throws, the exception is swallowed and the event still goes out
        // with whatever params holds.
        try {
            params.put("fpid", ContextConstantUtils.getUserId());
        } catch (Exception ignored) {
        }
        CGBi.getInstance().sdkInnerEventReport("kpi_login", BiSingleEventName.self_attribution_event, params.toString());
    }
}
