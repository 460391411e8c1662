/*
 * Measures how long the current user stays in the game and reports it to the account server.
 * Turning monitoring on starts the clock. Each activity stop, and turning monitoring off, sends
 * the seconds since the last start. Each activity start restarts the clock. Reports are
 * fire-and-forget; failures are only logged.
 */
package com.caltanix.sdk.account.cn;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.account.RequestHelper;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Measures how long the logged-in user is in the game while monitoring is on, and reports each
 * stretch to the account server when the game goes to the background or monitoring stops.
 */
public class UserOnlineReportHelper {
    private static final String LOG_TAG = "UserOnlineReportHelper";
    private static final UserOnlineReportHelper instance = new UserOnlineReportHelper();
    /**
     * Only when true do activity start and stop events count.
     */
    private boolean monitoring;
    /**
     * Start of the current stretch, reset by turning monitoring on and by each activity start.
     */
    private long startMillis;

    public static UserOnlineReportHelper getInstance() {
        return instance;
    }

    public void userOnlineMonitor(boolean isMonitor) {
        // Turning monitoring on again restarts the clock without reporting the stretch in
        // progress.
        if (isMonitor) {
            monitoring = true;
            startMillis = System.currentTimeMillis();
        } else if (monitoring) {
            report();
            monitoring = false;
        }
    }

    /**
     * The SDK's own switch, as on logout; remembered in local storage.
     */
    public void intenUserOnlineMonitor(boolean isMonitor) {
        // The switch is stored before it is applied, so the stored value is written even when
        // nothing else changes.
        LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), LocalStorageUtils.IS_ONLINE_MONITOR_BY_INTERNAL, isMonitor);
        userOnlineMonitor(isMonitor);
    }

    public void onActivityStart() {
        if (monitoring) {
            startMillis = System.currentTimeMillis();
        }
    }

    public void onActivityStop() {
        if (monitoring) {
            // Monitoring stays on; the next onActivityStart sets a new start time.
            report();
        }
    }

    private void report() {
        // Whole seconds only; 125400 ms gives 125.
        long seconds = (System.currentTimeMillis() - startMillis) / 1000;
        Map<String, String> params = new HashMap<>();
        params.put("method", "user_online_report");
        // The user is read when the report is sent, so a report sent after a user change carries
        // the new user.
        params.put("fpid", ContextConstantUtils.getUserId());
        params.put("session_key", ContextConstantUtils.getSessionKey());
        params.put("online_seconds", String.valueOf(seconds));
        RequestHelper.request(params, new RequestHelper.OnRequestListener() {
            @Override
            public void onSuccess(JSONObject result) {
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "online time reported: " + seconds + " s");
            }

            @Override
            public void onError(CGError error) {
                LogUtil.terminal(LogUtil.LogType.w, null, LOG_TAG, "online time report failed: " + error);
            }
        });
    }
}
