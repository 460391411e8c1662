/*
 * Tells multi-part numeric versions apart from single numbers or other text with one regex check.
 */
package com.caltanix.sdk.utils;

import java.util.regex.Pattern;

public class LibStringUtil {
    /**
     * Used with matches(), so the whole string must fit: "1", "1.17-beta" and ".1" all fail.
     */
    private static final Pattern MORE_DIGIT_VERSION = Pattern.compile("\\d+(\\.\\d+)+");

    /**
     * True for a version of two or more dot-separated numbers, such as "1.17" or "1.17.9".
     */
    public static boolean isMoreDigitVersion(String version) {
        return version != null && MORE_DIGIT_VERSION.matcher(version).matches();
    }
}
