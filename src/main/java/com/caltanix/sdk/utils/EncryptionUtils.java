/*
 * makeSignatureV3 builds one canonical string from the request parameters and signs it with
 * HMAC-SHA256 under the game key from ContextConstantUtils. The same parameters therefore always
 * give the same header, whatever the map's order. base64Decode wraps Android's decoder with
 * default flags.
 */
package com.caltanix.sdk.utils;

import android.util.Base64;

import com.caltanix.sdk.ContextConstantUtils;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Request signing and Base64 decoding.
 */
public class EncryptionUtils {

    /**
     * The Authorization value of a request: "CGV3 " and the hex HMAC-SHA256, keyed with the game
     * key, of the parameters sorted by name and joined as "k1=v1&k2=v2".
     */
    public static String makeSignatureV3(Map<String, String> params) {
        StringBuilder canonical = new StringBuilder();
        // Copying into a TreeMap orders keys in natural String order, so {b=2, a=1} becomes
        // "a=1&b=2". Values are not URL-encoded, and a null value is appended as "null".
        for (Map.Entry<String, String> entry : new TreeMap<>(params).entrySet()) {
            if (canonical.length() > 0) {
                canonical.append('&');
            }
            canonical.append(entry.getKey()).append('=').append(entry.getValue());
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(ContextConstantUtils.getGameKey().getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder("CGV3 ");
            // Formatter prints a negative byte as unsigned, so 0xAB becomes "ab". The 32-byte
            // digest gives 64 hex characters after the prefix.
            for (byte b : mac.doFinal(canonical.toString().getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static byte[] base64Decode(String text) {
        return Base64.decode(text, Base64.DEFAULT);
    }
}
