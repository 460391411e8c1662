/*
 * Immutable distribution settings: a channel type, a joint-operation channel id, an attribution
 * channel and a list of social types, with Gson mapping each field to the JSON key named in its
 * @SerializedName. The full constructor replaces each null argument with a default, so an object
 * built through either constructor has no null fields.
 */
package com.caltanix.sdk.utils.info;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * distribution 配置
 */
public final class DistributionConfig {

    /**
     * 渠道类型
     */
    @SerializedName("type")
    private final ChannelType type;

    /**
     * 联运渠道标识
     */
    @SerializedName("jointOperationChannelId")
    private final String jointOperationChannelId;

    /**
     * 归因渠道标识
     */
    @SerializedName("attributionChannel")
    private final String attributionChannel;

    /**
     * 社交类型
     */
    @SerializedName("socialTypes")
    private final List<String> socialTypes;

    public DistributionConfig() {
        // Defaults are the OFFICIAL channel, empty ids and no social types.
        this(ChannelType.OFFICIAL, "", "", Collections.emptyList());
    }

    public DistributionConfig(
            ChannelType type,
            String jointOperationChannelId,
            String attributionChannel,
            List<String> socialTypes
    ) {
        this.type = (type != null) ? type : ChannelType.OFFICIAL;
        // Only this id is trimmed; attributionChannel is stored as given.
        this.jointOperationChannelId = (jointOperationChannelId != null)
                ? jointOperationChannelId.trim()
                : "";
        this.attributionChannel = (attributionChannel != null) ? attributionChannel : "";
        // The list is copied before wrapping, so later changes to the caller's list don't show
        // here and callers of getSocialTypes can't modify it.
        this.socialTypes = Collections.unmodifiableList(
                new java.util.ArrayList<>((socialTypes != null) ? socialTypes : Collections.emptyList())
        );
    }

    public ChannelType getType() {
        return type;
    }

    public String getJointOperationChannelId() {
        return jointOperationChannelId;
    }

    public String getAttributionChannel() {
        return attributionChannel;
    }

    public List<String> getSocialTypes() {
        return socialTypes;
    }

    public boolean hasSocialTypes() {
        return !socialTypes.isEmpty();
    }

    /**
     * 渠道类型
     */
    public enum ChannelType {
        /**
         * 官服
         */
        OFFICIAL,

        /**
         * 联运
         */
        JOINT_OPERATION,

        /**
         * 归因
         */
        ATTRIBUTION
    }
}
