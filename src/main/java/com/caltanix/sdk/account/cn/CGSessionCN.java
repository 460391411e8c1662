/*
 * Holds the logged-in CN user for the whole process as a lazily created singleton. update fills it
 * from a login or bind response, marks it open and saves it to local storage. clear empties the
 * user and removes the stored copy but leaves it open. isActive is true only when it is open and
 * has both an fpid and a session key. Setters change memory only, until save is called.
 */
package com.caltanix.sdk.account.cn;

import android.text.TextUtils;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.account.CGAccountType;
import com.caltanix.sdk.utils.LocalStorageUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The CN account session: the logged-in user as the account server reported it. One instance for
 * the process; save() keeps a copy in local storage under "session".
 */
public class CGSessionCN implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Package-visible so other classes in this package can use the same storage key.
     */
    static final String STORAGE_KEY = "session";
    /**
     * Created on first use by the synchronized getInstance.
     */
    private static CGSessionCN instance;

    /**
     * Transient, so Java serialization leaves it out and a deserialized session starts closed.
     */
    private transient boolean opened;
    private String fpid;
    private String sessionKey;
    private CGAccountType accountType;
    private String email;
    private String mobile;
    private String snsId;
    private String snsName;
    private String idCard;
    private boolean idCardVerify;
    private boolean isNew;
    private long firstLoginMillis;

    public static synchronized CGSessionCN getInstance() {
        if (instance == null) {
            instance = new CGSessionCN();
        }
        return instance;
    }

    void open() {
        opened = true;
    }

    public boolean isOpened() {
        return opened;
    }

    /**
     * Logged in: the session is open and holds a user and its session key.
     */
    public boolean isActive() {
        // Open alone is not enough; for example an open session with fpid set and an empty session
        // key is not active.
        return opened && !TextUtils.isEmpty(fpid) && !TextUtils.isEmpty(sessionKey);
    }

    /**
     * Takes the user from a login or bind response of the account server.
     */
    void update(JSONObject data, CGAccountType type) throws JSONException {
        // getString throws when a key is missing; a missing fpid changes nothing, but a missing
        // session_key comes after fpid has already been replaced.
        fpid = data.getString("fpid");
        sessionKey = data.getString("session_key");
        accountType = type;
        // Optional fields become null when absent, replacing the previous user's values.
        email = data.optString("email", null);
        mobile = data.optString("mobile", null);
        snsId = data.optString("platform_id", null);
        snsName = data.optString("nick_name", null);
        isNew = data.optBoolean("is_new");
        // Without a server timestamp the first login is taken to be now.
        firstLoginMillis = data.optLong("first_login_ts", System.currentTimeMillis());
        opened = true;
        // Every successful update is written to local storage straight away.
        save();
    }

    public void save() {
        LocalStorageUtils.writeObject(ContextConstantUtils.getActiveContext(), STORAGE_KEY, this);
    }

    /**
     * Forgets the user; the session stays open for the next login.
     */
    public void clear() {
        fpid = null;
        sessionKey = null;
        accountType = null;
        email = null;
        mobile = null;
        snsId = null;
        snsName = null;
        idCard = null;
        idCardVerify = false;
        isNew = false;
        firstLoginMillis = 0;
        // opened is not reset, so the next update only has to fill in the user.
        LocalStorageUtils.wipe(ContextConstantUtils.getActiveContext(), STORAGE_KEY);
    }

    /**
     * Ends the user's session and tells the account.
     */
    public void logout() {
        // Clearing first means CGAccountCN.onLogout already sees an empty session.
        clear();
        CGAccountCN.getInstance().onLogout();
    }

    /**
     * ID card data and the first login time are not included; a null field leaves its key out,
     * because org.json's put removes a key when given null.
     */
    public String toJsonString() {
        JSONObject json = new JSONObject();
        try {
            json.put("fpid", fpid);
            json.put("session_key", sessionKey);
            json.put("account_type", accountType == null ? null : accountType.name());
            json.put("email", email);
            json.put("mobile", mobile);
            json.put("sns_id", snsId);
            json.put("sns_name", snsName);
            json.put("is_new", isNew);
        } catch (JSONException e) {
            // On failure the keys added so far are still returned.
            e.printStackTrace();
        }
        return json.toString();
    }

    public String getFpid() {
        return fpid;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public CGAccountType getAccountType() {
        return accountType;
    }

    /**
     * Like the other setters, this is not written to storage until save is called.
     */
    public void setAccountType(CGAccountType accountType) {
        this.accountType = accountType;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getSnsId() {
        return snsId;
    }

    public String getSnsName() {
        return snsName;
    }

    public void setIdCard(String idCard) {
        this.idCard = idCard;
    }

    public boolean isIdCardVerify() {
        return idCardVerify;
    }

    public void setIdCardVerify(boolean idCardVerify) {
        this.idCardVerify = idCardVerify;
    }

    public boolean isNew() {
        return isNew;
    }

    public void setNew(boolean isNew) {
        this.isNew = isNew;
    }

    public long getFirstLoginMillis() {
        return firstLoginMillis;
    }
}
