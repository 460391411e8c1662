// Stand-in for the ByteDance datalink report service: it records each event it is handed, in
// order, and takes one only once the SDK host has started; nothing is sent anywhere.
package com.bytedance.ttgame.tob.optional.datalink.api;

import com.bytedance.ttgame.tob.common.host.api.GBCommonSDK;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DataLinkReportService implements IDataLinkService {
    private static final DataLinkReportService instance = new DataLinkReportService();
    private final List<String> events = new CopyOnWriteArrayList<>();

    public static DataLinkReportService getInstance() {
        return instance;
    }

    public boolean onGameActive() {
        return record("active");
    }

    @Override
    public boolean onAccountLogin(String uid, long loginTimeSeconds) {
        return record("login " + uid + " " + loginTimeSeconds);
    }

    @Override
    public boolean onAccountRegister(String uid) {
        return record("register " + uid);
    }

    /**
     * The events taken so far, e.g. "active", "login 42 1700000000", "register 42".
     */
    public List<String> getEvents() {
        return events;
    }

    private boolean record(String event) {
        if (!GBCommonSDK.isInitialized()) {
            return false;
        }
        events.add(event);
        return true;
    }
}
