/*
 * Holds the update dialog's settings as a value object filled by Gson. There are no setters, so
 * values come only from parsed JSON. Keys absent from the JSON leave their fields null or false.
 */
package com.caltanix.sdk.appupdate;

import android.text.TextUtils;

import com.caltanix.sdk.proguardkeep.Proguard;
import com.google.gson.Gson;

/**
 * 更新弹窗的界面配置。为空的文案使用弹窗的默认文案。
 */
public final class CGAppUpdateConfig implements Proguard {
    /**
     * Gson matches JSON keys to these field names, so renaming a field changes which key is read.
     */
    private String title;
    private String content;
    /**
     * This is false when the key is absent, so updates are optional by default.
     */
    private boolean forceUpdate;
    private String downloadingContent;
    private String pausedContent;
    private String failedContent;
    private String initialButtonText;
    private String pauseButtonText;
    private String resumeButtonText;
    private String retryButtonText;

    /**
     * 空串或无法解析的 json 返回 null，由调用方使用默认配置。
     */
    public static CGAppUpdateConfig fromJsonString(String value) {
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        try {
            // A JSON literal null also yields null, and an object missing some fields still
            // parses.
            return new Gson().fromJson(value, CGAppUpdateConfig.class);
        } catch (RuntimeException e) {
            return null;
        }
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public boolean isForceUpdate() {
        return forceUpdate;
    }

    public String getDownloadingContent() {
        return downloadingContent;
    }

    public String getPausedContent() {
        return pausedContent;
    }

    public String getFailedContent() {
        return failedContent;
    }

    public String getInitialButtonText() {
        return initialButtonText;
    }

    public String getPauseButtonText() {
        return pauseButtonText;
    }

    public String getResumeButtonText() {
        return resumeButtonText;
    }

    public String getRetryButtonText() {
        return retryButtonText;
    }
}
