/*
 * Records each lifecycle and activity-result call it receives as a short string in calls, in the
 * order the calls arrive, so a test can compare the sequence. getInstance always returns one
 * shared instance.
 */
package com.caltanix.sdk.support.recorder;

import android.content.Intent;

import com.caltanix.sdk.support.BaseSupportHelper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * Test only: a support helper, found by CGSupport under the name "recorder", that records the
 * calls it is handed.
 */
public class CGRecorderHelper extends BaseSupportHelper {
    private static final CGRecorderHelper instance = new CGRecorderHelper();
    /**
     * A copy-on-write list lets a test read the list while calls from other threads append to it.
     * This class only ever adds entries and never clears them.
     */
    public final List<String> calls = new CopyOnWriteArrayList<>();

    public static CGRecorderHelper getInstance() {
        return instance;
    }

    @Override
    public void initialize(JSONObject config) {
        calls.add("initialize");
    }

    @Override
    public void onStart() {
        calls.add("start");
    }

    @Override
    public void onResume() {
        calls.add("resume");
    }

    @Override
    public void onPause() {
        calls.add("pause");
    }

    @Override
    public void onStop() {
        calls.add("stop");
    }

    @Override
    public void onDestroy() {
        calls.add("destroy");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the request code is kept: request 7 records "result 7", and resultCode and data are
        // dropped.
        calls.add("result " + requestCode);
    }

    public void openPage() {
        calls.add("openPage");
    }

    /**
     * Always throws, which gives tests a page call that fails.
     */
    public void failingPage() {
        throw new IllegalStateException("page failed");
    }
}
