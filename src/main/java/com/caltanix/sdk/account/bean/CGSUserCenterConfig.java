/*
 * Turns the account config's user-center section into settings, returning null for a missing
 * section so callers can tell "no section" apart from "all options off".
 */
package com.caltanix.sdk.account.bean;

import org.json.JSONObject;

/**
 * The user center's settings from the account config section "user_center".
 */
public class CGSUserCenterConfig {
    public boolean showDeleteAccountEntry;

    /**
     * Null when the section is missing.
     */
    public static CGSUserCenterConfig parse(JSONObject json) {
        if (json == null) {
            return null;
        }
        CGSUserCenterConfig config = new CGSUserCenterConfig();
        // A missing key gives false, so the delete-account entry stays hidden unless the config
        // turns it on.
        config.showDeleteAccountEntry = json.optBoolean("show_delete_account_entry");
        return config;
    }
}
