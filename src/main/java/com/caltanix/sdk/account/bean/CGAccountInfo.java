/*
 * Holds the parsed account info; parseAccountInfo fills it field by field from the server's JSON.
 */
package com.caltanix.sdk.account.bean;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The account info the game receives: the user, the platforms bound to it and its real-name state.
 */
public class CGAccountInfo {
    public String fpid;
    public List<String> platformIds = new ArrayList<>();
    public int verifyIdcardStatus;
    public int idCardAgeGov;

    /**
     * From a get_account_info response; missing fields keep their defaults.
     */
    public static CGAccountInfo parseAccountInfo(JSONObject json) {
        CGAccountInfo info = new CGAccountInfo();
        info.fpid = json.optString("fpid");
        JSONArray ids = json.optJSONArray("platform_ids");
        // A missing platform_ids array leaves the list empty; optString converts non-string
        // entries to strings.
        for (int i = 0; ids != null && i < ids.length(); i++) {
            info.platformIds.add(ids.optString(i));
        }
        info.verifyIdcardStatus = json.optInt("verify_idcard_status", 0);
        // A missing fpid gives "", a missing verify status gives 0 and a missing age gives -1.
        info.idCardAgeGov = json.optInt("id_card_age_gov", -1);
        return info;
    }
}
