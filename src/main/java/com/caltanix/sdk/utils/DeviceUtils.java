/*
 * Static helpers gather device and app facts, each answering an empty string when the context or
 * the platform value is missing. retrieveOrCreateGuid combines two of them: it reads the Android
 * id through getAndroidId and hands it to LocalStorageUtils, which keeps the guid. md5 and
 * createUuid stand on their own as hashing and random-id helpers.
 */
package com.caltanix.sdk.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.UUID;

/**
 * Device and app facts sent with SDK requests, and the guid that stands for the device.
 */
public class DeviceUtils {

    public static String createUuid() {
        // Gives a fresh random version 4 uuid on each call, in its 36-character hyphenated form.
        return UUID.randomUUID().toString();
    }

    /**
     * Lowercase hex MD5 of the UTF-8 text, 32 characters.
     */
    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            // Signum 1 makes the digest a positive number and %032x pads with leading zeros. So a
            // digest starting with a zero byte still gives 32 characters.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            // MD5 is an algorithm every Java platform must provide, so this branch is not expected
            // to run.
            throw new IllegalStateException(e);
        }
    }

    public static String getAndroidId(Context context) {
        if (context == null) {
            return "";
        }
        // The id may be null, so it is mapped to "" and callers can test it with isEmpty.
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return androidId == null ? "" : androidId;
    }

    /**
     * Apps can no longer read the MAC address, so there is none to send.
     */
    public static String getMacAddress(Context context) {
        return null;
    }

    /**
     * The device guid saved on first use: the MD5 of the Android id, or a random uuid without one.
     */
    public static String retrieveOrCreateGuid(Context context) {
        String androidId = getAndroidId(context);
        // An empty id goes down as null, so the storage side sees a single form of "no id".
        return LocalStorageUtils.retrieveOrCreateGuid(context, androidId.isEmpty() ? null : androidId);
    }

    public static String getGameVersionName(Context context) {
        if (context == null) {
            return "";
        }
        try {
            // Flag 0 asks for no extra package details. versionName can be null when the manifest
            // sets none.
            String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return versionName == null ? "" : versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * Language and country, such as "zh_CN", or the language alone without a country.
     */
    public static String getLanguage(Locale locale) {
        // For example, Locale("zh", "CN") gives "zh_CN", while Locale.ENGLISH has no country and
        // gives "en".
        return locale.getCountry().isEmpty() ? locale.getLanguage() : locale.getLanguage() + "_" + locale.getCountry();
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }
}
