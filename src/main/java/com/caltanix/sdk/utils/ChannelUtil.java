/*
 * Keeps one parsed DistributionConfig in a static field, which setDistributionConfig replaces and
 * the getters read.
 */
package com.caltanix.sdk.utils;

import android.content.Context;
import android.text.TextUtils;

import com.caltanix.sdk.utils.info.DistributionConfig;
import com.google.gson.Gson;

/**
 * The distribution channel the game was packaged for, from the "distribution" section of the SDK
 * config.
 */
public class ChannelUtil {
    private static DistributionConfig distributionConfig = new DistributionConfig();

    /**
     * Reads the section's JSON; null keeps the official channel.
     */
    public static void setDistributionConfig(String json) {
        // Each call replaces the whole config, so keys missing from the new JSON do not keep their
        // earlier values.
        distributionConfig = json == null ? new DistributionConfig() : new Gson().fromJson(json, DistributionConfig.class);
    }

    public static DistributionConfig getDistributionConfig() {
        return distributionConfig;
    }

    /**
     * The attribution channel of the package, or the default when it names none.
     */
    public static String getChinaApkChannel(Context context, String defaultChannel) {
        String channel = distributionConfig.getAttributionChannel();
        // TextUtils.isEmpty treats null and "" alike, so either one returns defaultChannel; for
        // example, an attribution channel of "" gives defaultChannel.
        return TextUtils.isEmpty(channel) ? defaultChannel : channel;
    }
}
