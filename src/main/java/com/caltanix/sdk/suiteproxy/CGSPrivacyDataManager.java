/*
 * Supplies device, advertising and age-related values through one shared instance that either
 * forwards each call to a MinorPrivacy delegate installed with setMinorPrivacy or, while none is
 * set, falls back to device utilities, local storage, key-value lookups and reflection. The
 * delegate check runs on each call, so installing or clearing it takes effect at once. Values
 * cached in the fallback fields are neither read nor refreshed while a delegate is present.
 * Setters do nothing without a delegate, and the int and list getters then return fixed defaults.
 */
package com.caltanix.sdk.suiteproxy;

import android.text.TextUtils;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.ReflectionUtils;
import com.caltanix.sdk.utils.SystemUtil;

import java.util.List;

public class CGSPrivacyDataManager implements MinorPrivacy {
    private static final String LOG_TAG = "PrivacyDM";

    /**
     * Created eagerly; the private constructor keeps this the only instance.
     */
    private static final CGSPrivacyDataManager instance = new CGSPrivacyDataManager();

    /**
     * Null until setMinorPrivacy is called; passing null later restores the local fallbacks.
     */
    private MinorPrivacy minorPrivacy;

    public void setMinorPrivacy(MinorPrivacy minorPrivacy) {
        this.minorPrivacy = minorPrivacy;
    }

    private CGSPrivacyDataManager() {

    }

    public static CGSPrivacyDataManager getInstance() {
        return instance;
    }

    @Override
    public String getAndroidID() {
        return minorPrivacy == null ?
                DeviceUtils.getAndroidId(ContextConstantUtils.getActiveContext()) :
                minorPrivacy.getAndroidID();
    }

    @Override
    public String getOsVersion() {
        return minorPrivacy == null ?
                DeviceUtils.getOsVersion() :
                minorPrivacy.getOsVersion();
    }

    @Override
    public String getDeviceName() {
        return minorPrivacy == null ?
                DeviceUtils.getDeviceName() :
                minorPrivacy.getDeviceName();
    }

    @Override
    public String getCarrier() {
        return minorPrivacy == null ?
                SystemUtil.getCarryName() :
                minorPrivacy.getCarrier();
    }

    @Override
    public String getUserAgent() {
        return minorPrivacy == null ?
                SystemUtil.getWebAgent() :
                minorPrivacy.getUserAgent();
    }

    /**
     * Public, so code elsewhere can seed or overwrite the cached value that getAdjustId returns.
     */
    public String adjustId;
    @Override
    public String getAdjustId() {
        // Only a null or empty cache triggers a storage read, so a missing entry (default null) is
        // looked up again on the next call instead of being remembered.
        if (minorPrivacy == null) {
            if (TextUtils.isEmpty(adjustId)) {
                adjustId = LocalStorageUtils.retrieve(
                        ContextConstantUtils.getActiveContext(),
                        "FP_MARKETING_ADJUST_ID",
                        null);
            }
            return adjustId;
        } else {
            return minorPrivacy.getAdjustId();
        }
    }

    public String googlePlayAdId;
    @Override
    public String getGoogleAdId() {
        if (minorPrivacy == null) {
            // As with the adjust id, an empty result is not kept, so the reflective call repeats
            // until it yields a non-empty string; a non-String return fails at the cast.
            if (TextUtils.isEmpty(googlePlayAdId)) {
                googlePlayAdId = (String) ReflectionUtils.invokeInstanceMethod("com.caltanix.sdk.bi.CGBi",
                        "getGooglePlayAdId", null, new Object[0]);
            }
            return googlePlayAdId;
        }
        return minorPrivacy.getGoogleAdId();
    }

    @Override
    public String getFAID() {
        // The stored value is cast on each read with no caching, so a value of another type under
        // "cg_faid" throws ClassCastException here.
        return minorPrivacy == null ?
                (String) ContextConstantUtils.getNormalKV("cg_faid")  :
                minorPrivacy.getFAID();
    }

    /**
     * Private cache, unlike the two public ones above; it can hold "" after a failed lookup.
     */
    private String facebookAnonymousId;
    @Override
    public String getFacebookAnonymousId() {
        if (minorPrivacy != null) {
            String result = minorPrivacy.getFacebookAnonymousId();
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                    .module(CGNormalReportLog.TOOLS_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs("minorPrivacy != null, result=" + result)
                    .build()
            );
            return result;
        }

        // A null reflection result is stored as "", but isEmpty("") is true, so the provider is
        // queried and logged again on every later call until it returns a non-empty id.
        if (TextUtils.isEmpty(facebookAnonymousId)) {
            facebookAnonymousId = (String) ReflectionUtils.invokeStaticMethod(
                    "com.caltanix.sdk.social.facebook.FacebookAnonymousIdProvider",
                    "getAnonymousId",
                    null);
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                    .module(CGNormalReportLog.TOOLS_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs("reflection result=" + (facebookAnonymousId == null ? "null" : facebookAnonymousId))
                    .build()
            );
            facebookAnonymousId = facebookAnonymousId == null ? "" : facebookAnonymousId;
        }
        // Logged on each call, whether the value came from the cache or from a fresh lookup.
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                .module(CGNormalReportLog.TOOLS_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs("final facebookAnonymousId=" + facebookAnonymousId)
                .build()
        );
        return facebookAnonymousId;
    }

    @Override
    public String getPushToken() {
        // Read from the "CGSDK_push_token" key on each call with no caching, so a newly stored
        // token is seen at once.
        return minorPrivacy == null ?
                (String) ContextConstantUtils.getNormalKV("CGSDK_push_token") :
                minorPrivacy.getPushToken();
    }

    @Override
    public void setAgeTag(int age) {
        // Without a delegate the value is dropped, so a later getAgeTag still returns 0.
        if (minorPrivacy == null) return;
        minorPrivacy.setAgeTag(age);
    }

    @Override
    public void setAdult(int adult) {
        if (minorPrivacy == null) return;
        minorPrivacy.setAdult(adult);
    }

    @Override
    public void setParentsAuthorized(int auth) {
        if (minorPrivacy == null) return;
        minorPrivacy.setParentsAuthorized(auth);
    }

    @Override
    public int getAgeTag() {
        if (minorPrivacy == null) return 0;
        return minorPrivacy.getAgeTag();
    }

    @Override
    public int getAdult() {
        // Without a delegate this returns -1, while getAgeTag and getParentsAuthorized return 0,
        // so the three defaults cannot be treated alike.
        return minorPrivacy == null ?
                -1 : minorPrivacy.getAdult();
    }

    @Override
    public int getParentsAuthorized() {
        return minorPrivacy == null ?
                0 : minorPrivacy.getParentsAuthorized();
    }

    @Override
    public List<String> getPrivacyDataList() {
        // Returns null, not an empty list, without a delegate, so callers iterating the result
        // must check for null.
        return minorPrivacy == null ?
                null : minorPrivacy.getPrivacyDataList();
    }
}
