// Stand-in for the ByteDance game SDK host (GBCommonSDK) that the datalink helper starts: it keeps
// what it is handed and starts when it has an activity; no ByteDance service runs.
package com.bytedance.ttgame.tob.common.host.api;

import android.app.Activity;
import android.content.Context;

import com.bytedance.ttgame.tob.common.host.api.callback.InitCallback;
import com.bytedance.ttgame.tob.common.host.api.config.InitConfig;
import com.bytedance.ttgame.tob.optional.datalink.api.DataLinkReportService;

public class GBCommonSDK {
    private static Activity gameActivity;
    private static Context context;
    private static InitConfig initConfig;
    private static boolean initialized;

    public static void setGameActivity(Activity activity) {
        gameActivity = activity;
    }

    public static void onCreate(Context appContext) {
        context = appContext;
    }

    public static void init(Activity activity, InitCallback callback, InitConfig config) {
        initConfig = config;
        initialized = activity != null;
        if (initialized) {
            gameActivity = activity;
            callback.onSuccess();
        } else {
            callback.onFailed(-1, "no game activity");
        }
    }

    /**
     * The service that implements the given interface, or null when none does.
     */
    public static <T> T getService(Class<T> type) {
        Object service = DataLinkReportService.getInstance();
        return type.isInstance(service) ? type.cast(service) : null;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static InitConfig getInitConfig() {
        return initConfig;
    }
}
