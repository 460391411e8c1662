/*
 * Stateless string helpers for masking a phone number, normalising trailing slashes, reading
 * values out of Gson and org.json objects, and converting underscore-separated text to capitalised
 * camel case. On failure, getStringFromJsonObject and getErrorCode log through LogUtil and return
 * a fallback instead of throwing.
 */
package com.caltanix.sdk.utils;

import android.text.TextUtils;

import com.google.gson.JsonObject;

import org.json.JSONObject;

public class StringUtils {

    /**
     * 隐藏手机号中间4位数字
     *
     * @param number
     * @return
     */
    public static String changPhoneNumber(String number) {
        StringBuffer sbf = new StringBuffer();
        // Needs at least 11 characters: "12345678901" becomes "123****8901". Anything after the
        // eleventh character is dropped, and null or shorter input gives an empty string.
        if (number != null && number.length() > 10) {
            return sbf.append(number.substring(0, 3)).append(number.substring(3, 7).replace(number.substring(3, 7), "****")).append(number.substring(7, 11)).toString();
        }
        return "";
    }

    public static String supplementingSlash(String str) {
        // Null or empty input is returned as is, so it never becomes a lone "/".
        if (!TextUtils.isEmpty(str) && !str.endsWith("/")) {
            return str + "/";
        }
        return str;
    }

    public static String removeTrailingSlashes(String str) {

        if (str == null || str.isEmpty()) {
            return str;
        }
        int end = str.length();

        // Skip all consecutive '/' at the end
        while (end > 0 && str.charAt(end - 1) == '/') {
            end--;
        }

        // Return the substring up to the end of the path
        return str.substring(0, end);
    }

    public static String removeAndAddTrailingSlashes(String str) {
        String path = removeTrailingSlashes(str);
        // Leaves exactly one trailing slash: "a//" and "a" both give "a/", and an empty string
        // gives "/".
        return path + "/";
    }

    public static String convertNullToEmpty(String str) {
        return TextUtils.isEmpty(str) ? "" : str;
    }

    public static String getStringFromJsonObject(JsonObject jsonObject, String key) {
        try {
            // For a missing key, get returns null, and a non-primitive value cannot be read as a
            // string. Both cases throw, are logged, and yield "".
            return jsonObject.get(key).getAsString();
        } catch (Exception e) {
            LogUtil.terminal(LogUtil.LogType.d, null, "StringFromJsonObject", String.format("getStringFromJsonObject key:%s;Exception:%s;", key, e.getMessage()));
            return "";
        }
    }

    public static int getErrorCode(String response, int code) {
        int errorCode = code;
        try {
            JSONObject jsonObject = new JSONObject(response);
            // Example: {"status":0,"error":5} gives 5, {"status":0,"data":{"code":7}} gives 7,
            // {"status":3} gives 3, and {"status":0} alone gives 0. Without a status field, or
            // when parsing fails, the passed code is returned.
            if (jsonObject.has("status")) {
                errorCode = jsonObject.optInt("status");

                if (errorCode == 0) {
                    if (jsonObject.has("error")) {
                        errorCode = jsonObject.optInt("error");
                    } else if (jsonObject.has("code")) {
                        errorCode = jsonObject.optInt("code");
                    } else if (jsonObject.has("data")) {
                        JSONObject data = jsonObject.optJSONObject("data");
                        if (data != null && data.has("code")) {
                            errorCode = data.optInt("code");
                        }
                    }
                }
            }
        } catch (Exception e) {
            LogUtil.terminal(LogUtil.LogType.e, null, "CGJsonRequest", String.format("getErrorCode:%s;Error:%s", TextUtils.isEmpty(response) ? "null" : response, e.getMessage()));
        }
        return errorCode;
    }

    public static String toCamelCase(String input) {
        if (input == null || input.isEmpty()) {
            return input;
        }

        StringBuilder result = new StringBuilder();
        // Starting as true capitalises the first character, so "user_name" becomes "UserName".
        // Underscores are dropped, and repeated ones act as one.
        boolean capitalizeNext = true;

        for (int i = 0; i < input.length(); i++) {
            char currentChar = input.charAt(i);

            if (currentChar == '_') {
                capitalizeNext = true; // Capitalize the next character
            } else {
                if (capitalizeNext) {
                    result.append(Character.toUpperCase(currentChar));
                    capitalizeNext = false;
                } else {
                    result.append(currentChar);
                }
            }
        }

        return result.toString();
    }
}
