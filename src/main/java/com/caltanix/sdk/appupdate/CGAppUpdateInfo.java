/*
 * Holds the update target parsed from the server response and can serialize itself back to JSON.
 * fromString accepts the fields either at the top level or nested under an object named "data".
 * For the link it tries the keys downloadUrl, download_url and url in that order. Missing or null
 * fields become an empty string or 0, and any parse error makes the whole result null.
 * Constructors and setters replace null strings with "", so the string getters never return null.
 */
package com.caltanix.sdk.appupdate;

import android.text.TextUtils;

import com.caltanix.sdk.proguardkeep.Proguard;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * 服务器返回的最小 App 更新信息。
 */
public final class CGAppUpdateInfo implements Proguard {
    private String versionName;
    private long versionCode;
    private String downloadUrl;
    private String md5;

    public CGAppUpdateInfo(String versionName, long versionCode, String downloadUrl) {
        // The MD5 defaults to empty, which the downloader treats as no expected hash.
        this(versionName, versionCode, downloadUrl, "");
    }

    public CGAppUpdateInfo(String versionName, long versionCode, String downloadUrl, String md5) {
        this.versionName = versionName == null ? "" : versionName;
        this.versionCode = versionCode;
        this.downloadUrl = downloadUrl == null ? "" : downloadUrl;
        this.md5 = md5 == null ? "" : md5;
    }

    public static CGAppUpdateInfo fromString(String value) {
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        try {
            // A root that is not a JSON object throws, and the catch below turns that into null.
            JsonObject root = new JsonParser().parse(value).getAsJsonObject();
            JsonObject data = root;
            // A "data" key whose value is not an object is ignored, and the root is read instead.
            if (root.has("data") && root.get("data").isJsonObject()) {
                data = root.getAsJsonObject("data");
            }
            CGAppUpdateInfo result = new CGAppUpdateInfo(
                stringValue(data, "versionName"),
                longValue(data, "versionCode"),
                stringValue(data, "downloadUrl"),
                stringValue(data, "md5")
            );
            // Fallback keys are read only while the URL is still empty, so {"url":"x"} yields the
            // download URL "x".
            if (TextUtils.isEmpty(result.getDownloadUrl())) {
                result.setDownloadUrl(stringValue(data, "download_url"));
            }
            if (TextUtils.isEmpty(result.getDownloadUrl())) {
                result.setDownloadUrl(stringValue(data, "url"));
            }
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Gson writes the four field names, which are the same keys fromString reads first, so the
     * output parses back into an equal object.
     */
    public String toJsonString() {
        return new Gson().toJson(this);
    }

    public CGAppUpdateInfo copy() {
        return new CGAppUpdateInfo(versionName, versionCode, downloadUrl, md5);
    }

    private static String stringValue(JsonObject object, String key) {
        JsonElement element = object.get(key);
        // An object or array value makes getAsString throw, and fromString then returns null.
        return element == null || element.isJsonNull() ? "" : element.getAsString();
    }

    // 无法解析为 long 时按 0 处理。
    private static long longValue(JsonObject object, String key) {
        JsonElement element = object.get(key);
        if (element == null || element.isJsonNull()) {
            return 0L;
        }
        try {
            // A numeric string such as "123" parses to 123, and "abc" gives 0; other exception
            // types propagate to fromString.
            return element.getAsLong();
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName == null ? "" : versionName;
    }

    public void setVersionCode(long versionCode) {
        this.versionCode = versionCode;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl == null ? "" : downloadUrl;
    }

    public void setMd5(String md5) {
        this.md5 = md5 == null ? "" : md5;
    }

    public String getVersionName() {
        return versionName;
    }

    public long getVersionCode() {
        return versionCode;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public String getMd5() {
        return md5;
    }

    /**
     * @see #getDownloadUrl()
     */
    public String getUrl() {
        // Alias that reads the same field as getDownloadUrl.
        return downloadUrl;
    }

    /**
     * @see #setDownloadUrl(String)
     */
    public void setUrl(String url) {
        setDownloadUrl(url);
    }
}
