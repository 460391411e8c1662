/*
 * Connects GBCommonSDK's data-link reporting to the marketing module as a singleton helper.
 * initialize stops early when the enable flag is off or the helper is already initialized;
 * otherwise it works out a package channel and starts GBCommonSDK with a callback. On success the
 * callback marks the helper initialized, reports game activation once per stored flag, and runs
 * the jobs held by the proxy; on failure it clears them. Login and new-user reports are handed to
 * the proxy together with the helperInitialized value read at call time.
 */
package com.caltanix.sdk.marketing.bytedancedatalink;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.bytedance.ttgame.tob.common.host.api.GBCommonSDK;
import com.bytedance.ttgame.tob.common.host.api.callback.InitCallback;
import com.bytedance.ttgame.tob.common.host.api.config.InitConfig;
import com.bytedance.ttgame.tob.optional.datalink.api.DataLinkReportService;
import com.bytedance.ttgame.tob.optional.datalink.api.IDataLinkService;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.internal.JobQueue;
import com.caltanix.sdk.internal.JobQueueProxy;
import com.caltanix.sdk.marketing.BaseMarketingHelper;
import com.caltanix.sdk.proguardkeep.Proguard;
import com.caltanix.sdk.utils.ChannelUtil;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;

import org.json.JSONObject;

public class CGBytedanceDatalinkHelper extends BaseMarketingHelper implements Proguard {
    private static final String LOG_TAG = CGBytedanceDatalinkHelper.class.getSimpleName();
    public static final String Module = "bytedance_datalink";

    private static CGBytedanceDatalinkHelper instance = new CGBytedanceDatalinkHelper();

    public static CGBytedanceDatalinkHelper getInstance(){ return instance; }

    /**
     * Holds deferred report jobs: the success callback runs them and the failure callback discards
     * them.
     */
    private JobQueueProxy proxy = new JobQueueProxy();

    public void setActivity(Activity gameActivity){
        Log.d(Module, Module + " setActivity start");
        GBCommonSDK.setGameActivity(gameActivity);
    }

    public void onCreate(Context context) {
        Log.d(Module, Module + " onCreate start");
        GBCommonSDK.onCreate(context);
    }

    @Override
    public void initialize(JSONObject config) throws Exception {
        // Read before the enable check; the same activity is used for the channel lookup, for the
        // init call and, through the callback, for local storage.
        Activity activity = ContextConstantUtils.getCurrentActivity();
        boolean enabled = config.optBoolean("enable");
        // A disabled config returns normally, so CGMarketing still registers this helper even
        // though GBCommonSDK is never started.
        if (!enabled) {
            helperInitialized = false;
            return;
        }

        // Only a completed successful init sets this flag, so a repeated initialize after success
        // just logs and returns.
        if(helperInitialized){
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,Module).logLevel(CGLog.LogLevel.d).logs(Module + " helperInitialized："+helperInitialized).build());
            return;
        }

        String channel = ChannelUtil.getChinaApkChannel(activity,"official");

        // Expected to be a JSON object string mapping a raw channel to a package channel: with
        // {"store_a":"pkg_a"} and raw channel "store_a", the result is "pkg_a". An unmatched key
        // or empty value keeps the raw channel, and a malformed string throws JSONException out of
        // initialize.
        String packageChannelRelation = config.optString("package_channel_relationship","");
        if (!TextUtils.isEmpty(packageChannelRelation)) {
            JSONObject relationsObj = new JSONObject(packageChannelRelation);
            String result = relationsObj.optString(channel);
            if (!TextUtils.isEmpty(result)) {
                channel = result;
            }
        }

        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,Module).logLevel(CGLog.LogLevel.d).logs(Module + " package_channel："+channel).build());
        InitConfig initConfig = new InitConfig.Builder()
                .packageChannel(channel)
                .build();

        // helperInitialized stays false until one of these callbacks sets it.
        GBCommonSDK.init(activity, new InitCallback(){
            @Override
            public void onSuccess() {
                helperInitialized = true;
                // The activation report is sent only while the stored flag is false, and its
                // result is saved. So a false result, such as when onGameActive fails, leaves the
                // flag false and the report is tried again after the next successful init.
                boolean gameActive = LocalStorageUtils.retrieveBoolean(activity, "cgsdk_bytedance_datalink",false);
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,Module).logLevel(CGLog.LogLevel.d).logs(String.format("%s init success gameActive：%s",Module,gameActive)).build());
                if(!gameActive){
                    boolean activeRet = DataLinkReportService.getInstance().onGameActive();
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,Module).logLevel(CGLog.LogLevel.d).logType(CGLog.LogType.rum).logs(String.format("%s onGameActive result:%s",Module,activeRet)).build());
                    LocalStorageUtils.save(activity, "cgsdk_bytedance_datalink",activeRet);
                }
                // Runs after helperInitialized is set to true.
                proxy.runJobsInQueue();
            }

            @Override
            public void onFailed(int code, String msg){
                helperInitialized = false;
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,Module).logLevel(CGLog.LogLevel.d).logType(CGLog.LogType.rum).logs(String.format("%s init failed code：%s msg:%s",Module,code,msg)).build());
                // On failure, jobs queued while waiting are dropped rather than run.
                proxy.clear();
            }
        }, initConfig);
    }

    @Override
    public void traceRum(CGNormalReportLog reportLog) {//获取调用方传回数据
        if(reportLog != null){
            LogUtil.terminal(reportLog);
        }
    }

    @Override
    public void onUserLogin(final String uid) {//用户登录
        // The job is paired with helperInitialized as read now, not when it runs. The login time
        // is in whole seconds: 12345 ms becomes 12.
        proxy.addJob(new JobQueue.Job() {
            @Override
            public void run() {
                boolean loginResult = GBCommonSDK.getService(IDataLinkService.class).onAccountLogin(uid, System.currentTimeMillis()/1000);
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,Module).logLevel(CGLog.LogLevel.d).logs(String.format("%s onUserLogin result:%s,uid:%s",Module,loginResult,uid)).build());
            }
        },helperInitialized);
    }

    @Override
    public void onNewUser(final String eid) {//创建用户
        proxy.addJob(new JobQueue.Job() {
        @Override
            public void run() {
                // Registers with eid, which the log line below labels as uid.
                boolean createResult = GBCommonSDK.getService(IDataLinkService.class).onAccountRegister(eid);
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,Module).logLevel(CGLog.LogLevel.d).logs(String.format("%s onNewUser result:%s,uid:%s",Module,createResult,eid)).build());
            }
        },helperInitialized);
    }
}
