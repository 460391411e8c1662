/*
 * Persists SDK settings in one private SharedPreferences file. Every save, retrieve and wipe
 * method reaches that file through a single lazily cached handle. Writes go through typed editor
 * puts and apply(). The typed getters return the caller's default when the context is null or the
 * stored value has another type. On top of these primitives the class keeps a privacy-consent
 * flag, a persistent GUID, a first-launch flag with its timestamp, and Java-serialized objects
 * stored as Base64 text. The public String constants are the key names callers pass in.
 */
package com.caltanix.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Description: LocalStorage Util
 */
public class LocalStorageUtils {

    public static final String BUG_PLATFORM = "save_bug_collection_platform";
    public static final String SMS_USER_SESSION = "sms_user_session";

    public static final String CG_RESOURCE_MD5 = "resource_md5";
    public static final String KEY_LOTTIE_SPLASH_URL = "lottie_splash_url";
    public static final String KEY_GUID = "guid";
    public static final String KEY_CG_FAID = "cg_faid";
    public static final String KEY_CG_SEID = "cg_seid";
    public static final String KEY_ADJUST_ATTRIBUTION = "adjust_attribution";
    public static final String KEY_ADJUST_ATTRIBUTION_ALL = "adjust_attribution_all";
    public static final String KEY_UID_CREATE_TS = "created_ts";
    public static final String KEY_FB_ANON_ID = "fb_anon_id";
    public static final String KEY_USER_PROTOCOL_AGREE = "user_protocol_agree";
    public static final String KEY_INSTALL_SOURCE = "install_source";
    public static final String KEY_INSTALL_SOURCE_NETWORK = "install_source_network";
    private static final String KEY_FIRST_LAUNCH_TS = "first_launch_ts";
    private static final String KEY_FIRST_LAUNCH = "first_launch";
    public static final String KEY_VERSION_CODE = "version_code";
    public static final String KEY_VERSION_NAME = "version_name";
    public static final String KEY_ACCOUNT_EMAIL = "account_email";
    public static final String KEY_LAST_REPORT_ANR_TS = "last_report_anr_ts";
    public static final String DOMAIN_KEY_PAYMENT_SERVER_URL = "domain_key_payment_server_url";
    public static final String FIRST_DOMAIN_KEY_PAYMENT_SERVER_URL = "first_domain_key_payment_server_url";
    public static final String KEY_SURPLUS_INTERVAL_TIME = "surplus_interval_time";

    public static final String KEY_PAYMENT_SERVER_URL = "payment_server_url";

    /**
     * A format pattern rather than a plain key: String.format(LOCAL_PGSID_WITH_FPID, "123") gives
     * "123_pgs_id", so each id gets its own entry.
     */
    public static final String LOCAL_PGSID_WITH_FPID = "%s_pgs_id";
    public static final String LOCAL_CONFLICT_PGSID_WITH_FPID = "conflict_pgs_id";

    public static final String ID_CARD = "id_card";
    public static final String IDCARD_VERIFY_PI = "idcard_verify_PI";
    public static final String VERIFY_ID_CARD_STATUS = "verify_idcard_status";
    public static final String IS_ONLINE_MONITOR_BY_INTERNAL = "online_monitor_by_internal";

    private static final String CG_PREF_NAME = "com.cg.sdk";
    /**
     * Cached preferences handle shared by all methods. It is set on the first call with a non-null
     * context and reused afterwards, so contexts passed later do not change which file is used.
     */
    private static SharedPreferences spObj;

    /**
     * -1 means no install time was passed in. saveFirstLaunchIfNeed uses this value only when it
     * is positive and earlier than the current time.
     */
    public static long installTsFromGame = -1;

    /**
     * 存储数据
     *
     * @param key
     * @param value
     */
    public static void save(Context context, String key, Object value) {
        if (context == null) {
            return;
        }
        SharedPreferences sp = getSPObject(context);
        if (sp == null) {
            return;
        }
        SharedPreferences.Editor editor = sp.edit();
        // Only these five boxed types are written. Any other type, or null, matches no branch, so
        // the apply() below commits an empty edit and the key keeps its old value.
        if (value instanceof String) {
            editor.putString(key, (String) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float)value);
        }

        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // retrieve right after this call already sees the new value.
        editor.apply();
    }

    /**
     * 查询数据
     *
     * @param key
     * @param def
     * @return
     */
    public static String retrieve(Context context, String key, String def) {
        if (context == null) {
            // Unlike the typed getters, a null context here returns null rather than def.
            return null;
        }
        SharedPreferences sp = getSPObject(context);
        try {
            return sp.getString(key, def);
        } catch (Exception e) {
            e.printStackTrace();
            return def;
        }
    }

    private static SharedPreferences getSPObject(Context context) {
        if (context == null) {
            // Without a context the method can only return the cached handle, which is still null
            // if no earlier call supplied a context.
            return spObj;
        }
        // The first non-null context opens the file in private mode, and that handle is kept for
        // the rest of the process.
        return spObj == null ? (spObj = context.getSharedPreferences(CG_PREF_NAME, Context.MODE_PRIVATE)) : spObj;
    }

    /**
     * 查询数据
     *
     * @param key
     * @param def
     * @return
     */
    public static int retrieveInt(Context context, String key, int def) {
        if (context == null) {
            return def;
        }

        SharedPreferences sp = getSPObject(context);
        try {
            // A value stored under this key with another type, such as a String written by save,
            // throws ClassCastException, and def is returned instead.
            return sp.getInt(key, def);
        } catch (ClassCastException e) {
            e.printStackTrace();
            return def;
        }
    }

    /**
     * 查询数据
     *
     * @param key
     * @param def
     * @return
     */
    public static long retrieveLong(Context context, String key, long def) {
        if (context == null) {
            return def;
        }

        SharedPreferences sp = getSPObject(context);
        try {
            // save(context, key, 5) stores an Integer, so reading that key here throws
            // ClassCastException and returns def. A Long must be saved for this read to succeed.
            return sp.getLong(key, def);
        } catch (ClassCastException e) {
            e.printStackTrace();
            return def;
        }
    }

    public static float retrieveFloat(Context context, String key, float def) {
        if (context == null) {
            return def;
        }

        SharedPreferences sp = getSPObject(context);
        try {
            return sp.getFloat(key, def);
        } catch (ClassCastException e) {
            e.printStackTrace();
            return def;
        }
    }

    /**
     * 查询数据
     *
     * @param key
     * @param def
     * @return
     */
    public static boolean retrieveBoolean(Context context, String key, boolean def) {
        if (context == null) {
            return def;
        }

        SharedPreferences sp = getSPObject(context);
        try {
            return sp.getBoolean(key, def);
        } catch (ClassCastException e) {
            e.printStackTrace();
            return def;
        }
    }

    //privacy policy consens
    public static void setPrivacyAgreementStatus(Context context, boolean status) {
        // The consent flag uses its own literal key rather than one of the constants above.
        save(context, "userAgreementResult", status);
    }

    public static boolean getPrivacyAgreementStatus(Context context) {
        // An unset flag reads as false, meaning no consent recorded.
        return retrieveBoolean(context, "userAgreementResult", false);
    }

    public static void wipe(Context context, String key) {
        if (context == null) {
            return;
        }
        // Removal is applied asynchronously like save; removing a key that is not present changes
        // nothing.
        SharedPreferences.Editor editor = getSPObject(context).edit();
        editor.remove(key);
        editor.apply();
    }

    /**
     * Returns the stored GUID and creates one only when none exists. The new GUID is derived from
     * adid through DeviceUtils.md5 when adid is given, otherwise taken from
     * DeviceUtils.createUuid. Once a GUID is stored, the adid argument no longer affects the
     * result.
     */
    @Deprecated
    public static String retrieveOrCreateGuid(Context context, String adid) {
        if (context == null) {
            // Without a context nothing is stored, and adid itself, possibly null, is returned.
            return adid;
        }
        String guid = retrieve(context, KEY_GUID, null);
        if (guid == null) {
            if (adid != null) {
                guid = DeviceUtils.md5(adid);
            } else {
                guid = DeviceUtils.createUuid();
            }
            save(context, KEY_GUID, guid);
        }
        return guid;
    }

    /**
     * ts从游戏传递的时间戳,但是有守护,时间不能比当前时间晚
     */
    public static void saveFirstLaunchIfNeed(Context context) {
        if (context == null) {
            return;
        }
        if (isFirstLaunch(context)) {
            long now = System.currentTimeMillis();
            // Example: installTsFromGame = 1000 with now = 5000 stores 1000. The default -1, a
            // zero, or a value not earlier than now stores now instead.
            long ts = installTsFromGame > 0 && installTsFromGame < now ? installTsFromGame : now;
            // The timestamp is saved before the flag is cleared. Once isFirstLaunch turns false,
            // later calls do nothing and the first timestamp is kept.
            save(context, KEY_FIRST_LAUNCH_TS, ts);
            save(context, KEY_FIRST_LAUNCH, false);
        }
    }

    public static boolean isFirstLaunch(Context context) {
        if (context == null) {
            // With no context the call reports a first launch. A missing key also reads as true
            // until saveFirstLaunchIfNeed stores false.
            return true;
        }
        return retrieveBoolean(context, KEY_FIRST_LAUNCH, true);
    }

    public static long getFirstLaunchTs(Context context) {
        if (context == null) {
            return 0;
        }
        // 0 means no first launch has been recorded yet.
        return retrieveLong(context, KEY_FIRST_LAUNCH_TS, 0);
    }

    public static void writeObject(Context context, String key, Object obj) {
        if (context == null) {
            return;
        }
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Java serialization needs obj and everything it references to be Serializable.
            // Otherwise writeObject throws, the exception is printed, and nothing is saved.
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(obj);
            // The serialized bytes become Base64 text so they fit in a String preference;
            // readObject decodes with the same DEFAULT flag.
            byte[] data = Base64.encode(baos.toByteArray(), Base64.DEFAULT);
            save(context, key, new String(data));
            oos.close();
            baos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static Object readObject(Context context, String key) {
        if (context == null) {
            return null;
        }
        Object obj = null;
        try {
            String base64 = retrieve(context, key, null);
            // A missing key or a null context returns null. Any decode or deserialization failure
            // is printed and also returns null, so callers cannot tell these cases apart.
            if (base64 != null) {
                byte[] data = Base64.decode(base64.getBytes(), Base64.DEFAULT);
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                ObjectInputStream ois = new ObjectInputStream(bais);
                obj = ois.readObject();
                ois.close();
                bais.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return obj;
    }

    /**
     * Further key names kept apart from the top-level constants. Callers pass them to the same
     * save and retrieve methods above.
     */
    public static class Key {

        public static final String KEY_CGSID_SOCIAL_ID = "CGSDK_CGSID_social_id";
        public static final String KEY_CGSID = "CGSDK_CGSID";
        public static final String KEY_ADJUST_ID = "FP_MARKETING_ADJUST_ID";
        public static final String KEY_GATEWAY_CONFIG = "CGSDK_gateway_config";
        public static final String LANGUAGE_RESOURCE_MD5 = "cgsdk_language_resource_md5_";
        public static final String ROLLOUT_TAG = "CGSDK_ROLLOUT_TAG";
        public static final String AGE_TAG = "CGSDK_age_tag";
        public static final String ADULT_TAG = "CGSDK_adult_tag";
        public static final String UMP_DISPLAY_STATUS = "CGSDK_ump_display_status";
        public static final String UMP_DISPLAY_TIME = "CGSDK_ump_display_time";
        public static final String BYTEDANCE_DATALINK_SET_ONCE = "cgsdk_bytedance_datalink";
        public static final String PUSH_TOKEN = "CGSDK_push_token";
        public static final String WECHAT_PAY_COUNT = "CGSDK_WECHAT_PAY_COUNT";
        public static final String PARENTS_AUTHORIZED = "CGSDK_parents_authorized";
        public static final String PRIVACY_COUNTRY_CODE = "privacy_country_code";
    }

    /**
     * Reads a String with a null default. Only a type mismatch is caught, and it also yields null.
     */
    public static String getSubscriptionLocalSave(Context context, String key) {
        if (context == null) {
            return null;
        }

        SharedPreferences sp = getSPObject(context);

        try {
            return sp.getString(key, null);
        } catch (ClassCastException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void saveSubscriptionToLocal(Context context, String key, String value) {
        if (context == null) {
            return;
        }
        // Same write path as save for a String value, applied asynchronously.
        SharedPreferences.Editor editor = getSPObject(context).edit();
        editor.putString(key, value);
        editor.apply();
    }
}
