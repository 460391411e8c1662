/*
 * Starts the SDK from the game's launch activity. onCreate reads cg_sdk_config.json from the
 * assets and stores the shared values in ContextConstantUtils and in the URL and distribution
 * holders. It then starts, in this order, the media channel core, the CN media payment, the
 * account, and the marketing and support modules. Afterwards an application callback follows the
 * launch activity's lifecycle and hands each event to the media core and then to every module in
 * modules(). Activity results reach the core and the modules only through the game's call to
 * onActivityResult.
 */
package com.caltanix.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.caltanix.sdk.account.CGAccount;
import com.caltanix.sdk.account.cn.CGAccountCN;
import com.caltanix.sdk.domain.CGUrlConfigHolder;
import com.caltanix.sdk.marketing.CGMarketing;
import com.caltanix.sdk.media.CGCnMediaCoreManager;
import com.caltanix.sdk.payment.cnmedia.CGCnmediaHelper;
import com.caltanix.sdk.support.CGSupport;
import com.caltanix.sdk.utils.ChannelUtil;
import com.caltanix.sdk.utils.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's start: the game's activity calls onCreate, which reads the SDK config shipped in the
 * assets and starts the parts it names, and hands on its activity results and permission results.
 */
public class CGSdk {
    private static final String LOG_TAG = "CGSdk";
    public static final String CONFIG_FILE = "cg_sdk_config.json";

    /**
     * Set only by a successful read in onCreate.
     */
    private static JSONObject config;

    public static void onCreate(Activity activity, Bundle savedInstanceState) {
        // Set before the config is read, so everything started below can reach the activity and
        // the application context.
        ContextConstantUtils.setCurrentActivity(activity);
        try {
            config = readConfig(activity);
        } catch (IOException | JSONException e) {
            LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "SDK config " + CONFIG_FILE + " unreadable: " + e);
            // A missing or malformed config stops here: nothing is started and no lifecycle is
            // followed.
            return;
        }
        // Set first, so the log lines of everything started below follow the config's "debug"
        // flag.
        LogUtil.setLOG(config.optBoolean("debug"));
        ContextConstantUtils.setConfig(config);
        CGUrlConfigHolder.setConfig(config.optJSONObject("url_config"));
        JSONObject distribution = config.optJSONObject("distribution");
        // A missing "distribution" section is passed on as null.
        ChannelUtil.setDistributionConfig(distribution == null ? null : distribution.toString());
        startMedia(activity, config);
        startPayment(config);
        startAccount(config);
        startModules(config);
        handOnLifecycle(activity);
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "SDK started, game " + ContextConstantUtils.getGameId());
    }

    /**
     * A new array on each call, over the same singletons. startModules relies on this order to
     * match its section names.
     */
    static BaseModule[] modules() {
        return new BaseModule[]{CGMarketing.getInstance(), CGSupport.getInstance(), CGAccount.getInstance()};
    }

    /**
     * Starts the marketing and support modules from their config sections.
     */
    private static void startModules(JSONObject config) {
        String[] sections = {"marketing", "support"};
        // Index i pairs sections[i] with modules()[i]: "marketing" with CGMarketing and "support"
        // with CGSupport. The account is started by startAccount instead.
        for (int i = 0; i < sections.length; i++) {
            JSONObject section = config.optJSONObject(sections[i]);
            try {
                // A missing section skips its module. A module that fails is logged, and the loop
                // goes on with the next one.
                if (section != null) {
                    modules()[i].initialize(section);
                }
            } catch (Exception e) {
                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "module " + sections[i] + " not started: " + e);
            }
        }
    }

    /**
     * Hands the launch activity's lifecycle on to the media channel core and the modules; a start
     * after a stop is a restart for the core.
     */
    private static void handOnLifecycle(final Activity launchActivity) {
        launchActivity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            // Set when the launch activity stops and cleared at its next start, so only a start
            // that follows a stop counts as a restart.
            private boolean stopped;

            private void handOn(Activity activity, Runnable mediaCoreCall, Consumer<BaseModule> moduleCall) {
                // Events of other activities are ignored. The media core hears each event before
                // the modules do.
                if (activity == launchActivity) {
                    mediaCoreCall.run();
                    for (BaseModule module : modules()) {
                        moduleCall.accept(module);
                    }
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                // Mirrors an activity's onRestart: for the launch activity, a stop followed by a
                // start gives the core onRestart before onStart.
                if (activity == launchActivity && stopped) {
                    stopped = false;
                    CGCnMediaCoreManager.onRestart();
                }
                handOn(activity, CGCnMediaCoreManager::onStart, BaseModule::onStart);
            }

            @Override
            public void onActivityResumed(Activity activity) {
                handOn(activity, CGCnMediaCoreManager::onResume, BaseModule::onResume);
            }

            @Override
            public void onActivityPaused(Activity activity) {
                handOn(activity, CGCnMediaCoreManager::onPause, BaseModule::onPause);
            }

            @Override
            public void onActivityStopped(Activity activity) {
                // Only sets the flag and never clears it; onActivityStarted clears it.
                stopped |= activity == launchActivity;
                handOn(activity, CGCnMediaCoreManager::onStop, BaseModule::onStop);
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                handOn(activity, CGCnMediaCoreManager::onDestroy, BaseModule::onDestroy);
                // Unregistered after the destroy has been handed on, so no further events reach
                // this callback once its activity is gone.
                if (activity == launchActivity) {
                    activity.getApplication().unregisterActivityLifecycleCallbacks(this);
                }
            }
        });
    }

    /**
     * The CN account from the config's "account" section, with a delegate that logs its events
     * until the game sets its own.
     */
    private static void startAccount(JSONObject config) {
        try {
            // A missing "account" section still initializes the account, with an empty config.
            CGAccount.getInstance().initialize(config.optJSONObject("account") == null ? new JSONObject() : config.optJSONObject("account"));
            // Reached only when initialize did not throw.
            CGAccountCN.getInstance().setDelegate(new CGAccount.LogDelegate());
        } catch (Exception e) {
            LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "account start failed: " + e);
        }
    }

    /**
     * Starts the CN media channel payment from the config's "payment" section.
     */
    private static void startPayment(JSONObject config) {
        try {
            // getJSONObject throws when "payment" is missing. The payment is then not started, and
            // only a log line shows it.
            CGCnmediaHelper.getInstance().initialize(config.getJSONObject("payment"));
        } catch (Exception e) {
            LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "payment not started: " + e);
        }
    }

    private static JSONObject readConfig(Activity activity) throws IOException, JSONException {
        try (InputStream in = activity.getAssets().open(CONFIG_FILE)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // read returns -1 at the end of the stream, which ends the loop. Try-with-resources
            // closes the stream even on failure.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            // The whole file is decoded as UTF-8 before it is parsed.
            return new JSONObject(out.toString(StandardCharsets.UTF_8.name()));
        }
    }

    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "onActivityResult requestCode=" + requestCode + " resultCode=" + resultCode);
        // Unlike lifecycle events, results are not filtered by activity.
        CGCnMediaCoreManager.onActivityResult(requestCode, resultCode, data);
        for (BaseModule module : modules()) module.onActivityResult(requestCode, resultCode, data);
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Permission results are only logged; nothing else receives them.
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "onRequestPermissionsResult requestCode=" + requestCode
                + " permissions=" + Arrays.toString(permissions) + " grantResults=" + Arrays.toString(grantResults));
    }

    public static void callMediaExitUI(CGCallback callback) {
        CGCnMediaCoreManager.callMediaExitUI(callback);
    }

    /**
     * Starts the media channel core that the manifest names, with its settings (section
     * "media_channel").
     */
    private static void startMedia(Activity activity, JSONObject config) {
        // Stored under the core's settings key before the core is initialized. A missing
        // "media_channel" section stores null.
        ContextConstantUtils.setNormalKV(CGCnMediaCoreManager.MEDIA_SETTINGS_CONFIG, config.optJSONObject("media_channel"));
        CGCnMediaCoreManager.initialize(new CGCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "media core initialized: " + result);
            }

            @Override
            public void onError(CGError error) {
                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "media core init failed: " + error);
            }
        });
        // The core is told of the activity's creation only after initialize has been called.
        CGCnMediaCoreManager.onActivityCreate(activity);
        CGCnMediaCoreManager.onCreate();
    }
}
