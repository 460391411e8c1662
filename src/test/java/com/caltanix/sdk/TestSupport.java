/*
 * Test helpers that start the app the way a launch from the manifest would, then let the main
 * looper catch up on posted work. startProgram clears cached statics, records the privacy
 * agreement and builds the launch activity, and idle or waitFor run queued main-thread tasks.
 * waitFor keeps running the looper until callbacks from background threads have arrived. The
 * reflection helpers reset or read private statics and fields between tests. UnityMessages
 * collects every message sent to the Unity side as parsed JSON, so tests can look up the latest
 * one for a handler.
 */
package com.caltanix.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.caltanix.sdk.account.cn.CGAccountCN;
import com.caltanix.sdk.unity3d.core.CGSDKUnityCallBack;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.unity3d.player.DDUnityLaunchActivity;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the program as the manifest does and waits for what it does in the background.
 */
public class TestSupport {

    /**
     * Launches the launch activity after the privacy agreement, so CGSdk.onCreate starts the SDK
     * from the shipped config without the dialog.
     */
    public static DDUnityLaunchActivity startProgram() throws Exception {
        // Clears the cached storage object so that it is not carried over from an earlier test.
        setStatic(LocalStorageUtils.class, "spObj", null);
        // A new process has a new account: the last one holds a receiver of an earlier activity.
        setStatic(CGAccountCN.class, "instance", null);
        LocalStorageUtils.setPrivacyAgreementStatus(RuntimeEnvironment.getApplication(), true);
        // setup() takes the activity through create, start and resume, so the SDK start in
        // onCreate runs on this line; idle() then runs what that start posted to the main looper.
        DDUnityLaunchActivity activity = Robolectric.buildActivity(DDUnityLaunchActivity.class).setup().get();
        idle();
        return activity;
    }

    public static void idle() {
        // Runs only the tasks already queued on the paused main looper; work still running on
        // other threads needs waitFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds, for work that answers from other threads
     * (Volley, thread pools), or fails after the timeout.
     */
    public static void waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        // The deadline uses the wall clock, not the looper's clock, because the replies come from
        // real threads: a 5000 ms timeout allows about 250 rounds of 20 ms.
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The timeout check comes after the condition check, so a condition that becomes true
            // in the last round still passes.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met within " + timeoutMs + " ms");
            }
            // The short sleep gives background threads time to post their results before the
            // looper runs again.
            Thread.sleep(20);
        }
    }

    public static void setStatic(Class<?> type, String name, Object value) throws Exception {
        // getDeclaredField looks only at the given class, not its superclasses, and throws
        // NoSuchFieldException for a wrong name.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    public static Object getField(Object target, Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // Pass a null target to read a static field.
        return field.get(target);
    }

    /**
     * What Unity's C# receives: each JSON message, in order.
     */
    public static class UnityMessages implements CGSDKUnityCallBack {
        /**
         * A thread-safe list, because callbacks can arrive off the test thread while the test
         * reads the messages.
         */
        public final List<JSONObject> messages = new CopyOnWriteArrayList<>();

        @Override
        public void onUnityCallBack(String message) {
            try {
                messages.add(new JSONObject(message));
            } catch (Exception e) {
                // A message that is not valid JSON fails the test right away, in the thread that
                // sent it.
                throw new AssertionError("not JSON: " + message, e);
            }
        }

        /**
         * The last message sent to the named C# handler, or null.
         */
        public JSONObject last(String functionName) {
            // Searches from the end, so the newest matching message is returned.
            for (int i = messages.size() - 1; i >= 0; i--) {
                if (functionName.equals(messages.get(i).optString("callbackFunctionName"))) {
                    return messages.get(i);
                }
            }
            return null;
        }
    }
}
