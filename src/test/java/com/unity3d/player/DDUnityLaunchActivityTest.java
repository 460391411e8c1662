/*
 * Tests the Unity launch activity: the first-launch privacy dialog that starts crash reporting
 * only after agreement, refusal ending the process, activity and permission results reaching the
 * SDK log, key handling, vibration, the one-time keyboard relabel and keyboard height. The
 * agreement lives in the "com.cg.sdk" preferences under userAgreementResult. setUp clears two
 * statics so that every test starts as a first launch with crash reporting not started.
 */
package com.unity3d.player;

import static com.caltanix.sdk.TestSupport.getField;
import static com.caltanix.sdk.TestSupport.setStatic;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.TextView;

import com.caltanix.sdk.utils.LocalStorageUtils;
import com.uqm.crashsight.crashreport.CrashReport;
import com.velrerio.china.R;

import java.security.Permission;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DDUnityLaunchActivityTest {

    @Before
    public void setUp() throws Exception {
        // LocalStorageUtils keeps the first SharedPreferences it sees; each test has a new app.
        setStatic(LocalStorageUtils.class, "spObj", null);
        // A null appId means crash reporting has not started, which lets the tests see exactly
        // when it starts.
        setStatic(CrashReport.class, "appId", null);
    }

    private DDUnityLaunchActivity launch() {
        return Robolectric.buildActivity(DDUnityLaunchActivity.class).setup().get();
    }

    private boolean storedAgreement() {
        // A missing key reads as false, so false alone cannot tell a refusal from no answer at
        // all.
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.cg.sdk", Context.MODE_PRIVATE)
                .getBoolean("userAgreementResult", false);
    }

    @Test
    public void firstLaunchShowsPrivacyAndAgreeingStartsCrashReporting() throws Exception {
        launch();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView text = (TextView) shadowOf(dialog).getView();
        assertTrue(text.getText().toString().contains("隐私政策"));
        // Crash reporting must not start before the player agrees.
        assertNull(getField(null, CrashReport.class, "appId"));

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted to the main looper before the stored results are checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(storedAgreement());
        assertEquals("YOUR_CRASHSIGHT_APP_ID", getField(null, CrashReport.class, "appId"));
    }

    @Test
    public void laterLaunchSkipsTheDialog() throws Exception {
        // With agreement already stored, launch shows no dialog and starts crash reporting at
        // once.
        LocalStorageUtils.setPrivacyAgreementStatus(RuntimeEnvironment.getApplication(), true);
        launch();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("YOUR_CRASHSIGHT_APP_ID", getField(null, CrashReport.class, "appId"));
    }

    @Test
    @SuppressWarnings("removal")
    public void refusingStoresFalseAndEndsTheProcess() {
        launch();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        SecurityManager before = System.getSecurityManager();
        // The replacement manager allows everything except exit. It turns System.exit into an
        // exception that carries the status, so the test JVM keeps running.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        String exit = null;
        try {
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        } catch (SecurityException e) {
            exit = e.getMessage();
        } finally {
            // Restored in finally, so later tests run under the previous manager even if the click
            // throws something else.
            System.setSecurityManager(before);
        }
        assertEquals("exit -1", exit);
        assertFalse(storedAgreement());
        // The key must exist, which proves that false was written rather than read as the default.
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("com.cg.sdk", Context.MODE_PRIVATE)
                .contains("userAgreementResult"));
    }

    @Test
    public void activityResultsReachTheSdkAndThePlayer() throws Exception {
        ActivityController<DDUnityLaunchActivity> controller = Robolectric.buildActivity(DDUnityLaunchActivity.class).setup();
        DDUnityLaunchActivity activity = controller.get();
        Intent pick = new Intent("pick");
        // The activity starts a request with code 7, and Robolectric then delivers a result of -1
        // (RESULT_OK) for it.
        activity.startActivityForResult(pick, 7);
        shadowOf(activity).receiveResult(pick, -1, new Intent());
        activity.onRequestPermissionsResult(9, new String[]{"android.permission.CAMERA"}, new int[]{0});

        // A result must not mark the player's preserved content as shown.
        assertFalse((Boolean) getField(activity.mUnityPlayer, UnityPlayer.class, "preservedContentShown"));
        String logs = ShadowLog.getLogsForTag("🍺[centuryGame]🍺-CGSdk").toString();
        assertTrue(logs, logs.contains("onActivityResult requestCode=7 resultCode=-1"));
        assertTrue(logs, logs.contains("onRequestPermissionsResult requestCode=9 permissions=[android.permission.CAMERA]"));
    }

    @Test
    public void mediaKeysAreSwallowed() {
        DDUnityLaunchActivity activity = launch();
        // dispatchKeyEvent returns false for play/pause and the headset hook, but true for back.
        assertFalse(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)));
        assertFalse(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK)));
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
    }

    @Test
    public void vibrateRunsForTheGivenTime() {
        DDUnityLaunchActivity activity = launch();
        // The shadow vibrator must be running for exactly the 120 ms passed in.
        activity.Vibrate(120);
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals(120, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void customKeyboardTypeRelabelsTheSoftInputButtonOnce() throws Exception {
        DDUnityLaunchActivity activity = launch();
        activity.mUnityPlayer.showSoftInput("hello");
        // Holds the soft input's button so its label can be read after each relabel.
        Button button = activity.mUnityPlayer.mSoftInput.h.c.a;

        // Type 1 followed by a focus change relabels the button with btn_send.
        activity.SetCustomKeyboardType(1);
        activity.onWindowFocusChanged(false);
        assertEquals(activity.getString(R.string.btn_send), button.getText().toString());

        // The type applies to one relabel only; the next one restores the platform's label.
        activity.onWindowFocusChanged(false);
        assertEquals(activity.getString(android.R.string.ok), button.getText().toString());
    }

    @Test
    public void keyboardHeightIsZeroWithoutKeyboard() {
        DDUnityLaunchActivity activity = launch();
        // Reports 0 with no keyboard, and still 0 when asked after showSoftInput.
        assertEquals(0, activity.GetKeyboardHeight(false));
        activity.mUnityPlayer.showSoftInput("hello");
        assertEquals(0, activity.GetKeyboardHeight(true));
    }
}
