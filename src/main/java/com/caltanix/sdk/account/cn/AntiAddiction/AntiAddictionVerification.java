/*
 * Runs the anti-addiction check after login and then tracks a verified minor's play time. An
 * unverified user gets the ID card window, or a failed result with error 1501 when that window is
 * turned off. A minor starts a repeating heart beat on the main thread. Each beat adds the time
 * since resumedAt to a total in local storage, sends the total in seconds to the account server,
 * clears it on success and schedules the next beat. A refusal from the server stops tracking and
 * logs the user out. minorPlaying and resumedAt are shared by every method, and clearGameMessage
 * resets them.
 */
package com.caltanix.sdk.account.cn.AntiAddiction;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.account.CGChannelLogoutReason;
import com.caltanix.sdk.account.RequestHelper;
import com.caltanix.sdk.account.cn.CGAccountCN;
import com.caltanix.sdk.account.cn.CGSessionCN;
import com.caltanix.sdk.account.cn.bean.AntiAddictionVerificationBean;
import com.caltanix.sdk.account.cn.views.WindowManagerCN;
import com.caltanix.sdk.utils.CGMainThreadUtils;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Anti-addiction after login: a user without real-name verification gets the ID card window; a
 * verified minor's play time is reported to the account server every heart-beat period and when
 * the game comes back, and the user is logged out when the server refuses more play.
 */
public class AntiAddictionVerification {
    private static final String LOG_TAG = "AntiAddiction";
    private static final String PLAYED_KEY = "anti_addiction_played_millis";
    private static final AntiAddictionVerification instance = new AntiAddictionVerification();
    /**
     * Delay between reports in milliseconds; setConfig can replace it, and the new value applies
     * from the next scheduling.
     */
    private long heartBeatMillis = CGAccountCN.ANTIADDICTION_HEART_BEAT_DEFAULT;
    /**
     * Gates saving, reporting and rescheduling; only a verified user aged 0 to 17 sets it.
     */
    private boolean minorPlaying;
    /**
     * Start of the stretch not yet added to the stored total; saveGameData moves it forward each
     * time it saves.
     */
    private long resumedAt;
    /**
     * One shared Runnable, so removeCallbacks can cancel a pending beat before a new one is
     * posted.
     */
    private final Runnable heartBeat = new Runnable() {
        @Override
        public void run() {
            sendGameData();
        }
    };

    public static AntiAddictionVerification getInstance() {
        return instance;
    }

    /**
     * Reads "anti_addiction_heart_beat" (ms) from the account config.
     */
    public void setConfig(JSONObject payload) {
        // A missing key keeps the current delay instead of resetting it to the default.
        heartBeatMillis = payload.optLong("anti_addiction_heart_beat", heartBeatMillis);
    }

    /**
     * idCardAgeGov is the age the server knows from the ID card, -1 when unknown.
     */
    public void antiAddictionVerification(int idCardAgeGov, boolean isIdCardVerify) {
        AntiAddictionVerificationBean bean = newBean();
        if (!isIdCardVerify) {
            if (CGAccountCN.getInstance().isEnableShowIdCard()) {
                WindowManagerCN.getInstance().showIdCard();
            } else {
                // Without the ID card window, the caller learns of the missing verification only
                // through this failed callback.
                bean.setCGError(CGError.createUnKnowError(1501, "Real-name verification required"));
                callback(false, bean);
            }
            return;
        }
        // A verified user always passes, adult or minor; age decides only whether tracking starts.
        callback(true, bean);
        // An unknown age (-1) and ages 18 and up start no tracking; for example 17 starts it and
        // 18 does not.
        if (idCardAgeGov >= 0 && idCardAgeGov < 18) {
            minorPlaying = true;
            resumedAt = System.currentTimeMillis();
            // Removing first keeps a repeated verification from leaving two beats pending.
            CGMainThreadUtils.removeCallbacks(heartBeat);
            CGMainThreadUtils.runOnUiThreadWithDelay(heartBeat, heartBeatMillis);
        }
    }

    private static AntiAddictionVerificationBean newBean() {
        AntiAddictionVerificationBean bean = new AntiAddictionVerificationBean();
        bean.setFpid(CGSessionCN.getInstance().getFpid());
        bean.setCGAccountType(CGSessionCN.getInstance().getAccountType());
        return bean;
    }

    /**
     * The outcome of a check, with the user it is for.
     */
    public void callback(boolean success, AntiAddictionVerificationBean bean) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "verification " + (success ? "passed" : "failed") + " for " + bean.getFpid()
                + (bean.getCGError() == null ? "" : ": " + bean.getCGError().toJsonString()));
    }

    /**
     * Adds the play time since the last resume to the stored total, as the game pauses.
     */
    public void saveGameData() {
        if (minorPlaying) {
            long now = System.currentTimeMillis();
            // Stored total plus the current stretch; for example 60000 stored with resumedAt
            // 1000000 and now 1030000 saves 90000.
            long played = LocalStorageUtils.retrieveLong(ContextConstantUtils.getActiveContext(), PLAYED_KEY, 0) + now - resumedAt;
            LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), PLAYED_KEY, played);
            // Moving the stretch start to now keeps the next save from counting the same time
            // twice.
            resumedAt = now;
        }
    }

    /**
     * Reports the minor's play time; the server answers whether play may go on.
     */
    public void sendGameData() {
        if (!minorPlaying) {
            return;
        }
        // Saving first makes the reported total include play up to this moment.
        saveGameData();
        Map<String, String> params = new HashMap<>();
        params.put("method", "anti_addiction_report");
        params.put("fpid", CGSessionCN.getInstance().getFpid());
        params.put("session_key", ContextConstantUtils.getSessionKey());
        // Integer division drops partial seconds; 90999 ms is reported as 90.
        params.put("played_seconds", String.valueOf(LocalStorageUtils.retrieveLong(ContextConstantUtils.getActiveContext(), PLAYED_KEY, 0) / 1000));
        RequestHelper.request(params, new RequestHelper.OnRequestListener() {
            @Override
            public void onSuccess(JSONObject result) {
                // The server has the total, so counting restarts from zero.
                LocalStorageUtils.wipe(ContextConstantUtils.getActiveContext(), PLAYED_KEY);
                // Play goes on unless the server sends allow_play false; a null result counts as
                // allowed.
                if (result != null && !result.optBoolean("allow_play", true)) {
                    // Tracking stops and the heart beat is cancelled before logout, so no further
                    // report is sent for this user.
                    clearGameMessage();
                    CGAccountCN.getInstance().onChannelLogout(CGChannelLogoutReason.ANTI_ADDICTION, result.optString("msg"));
                    CGAccountCN.getInstance().logout();
                } else if (minorPlaying) {
                    CGMainThreadUtils.removeCallbacks(heartBeat);
                    CGMainThreadUtils.runOnUiThreadWithDelay(heartBeat, heartBeatMillis);
                }
            }

            @Override
            public void onError(CGError error) {
                // No beat is scheduled here; the stored total is kept and sent with the next
                // report.
                LogUtil.terminal(LogUtil.LogType.w, null, LOG_TAG, "play time report failed: " + error);
            }
        });
    }

    /**
     * Forgets the current user's play time and stops reporting it.
     */
    public void clearGameMessage() {
        // Clearing the flag also makes any report still in flight skip rescheduling.
        minorPlaying = false;
        CGMainThreadUtils.removeCallbacks(heartBeat);
        LocalStorageUtils.wipe(ContextConstantUtils.getActiveContext(), PLAYED_KEY);
    }
}
