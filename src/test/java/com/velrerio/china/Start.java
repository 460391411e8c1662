/*
 * Runs the app's first launch as a test that prints what happens. SDK logs go straight to standard
 * output. The launcher activity is built and set up, and the privacy dialog's state, text and
 * button labels are printed. The positive button is then clicked and the queued main-looper work
 * runs, so everything that follows agreement is logged before the final line.
 */
package com.velrerio.china;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.TextView;

import com.unity3d.player.DDUnityLaunchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The program's start (see README): Robolectric launches the manifest's launcher activity as a
 * first launch, prints the privacy dialog it shows, agrees, and prints what the SDK logged.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void launch() {
        // Sends every Log call to standard output as it happens, instead of only storing it for
        // later reading.
        ShadowLog.stream = System.out;
        DDUnityLaunchActivity activity = Robolectric.buildActivity(DDUnityLaunchActivity.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        System.out.println("== privacy dialog (showing=" + dialog.isShowing() + ") ==");
        System.out.println(((TextView) shadowOf(dialog).getView()).getText());
        System.out.println("== buttons: " + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText()
                + " / " + dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "; tapping "
                + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText() + " ==");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the click, which makes the steps after agreement show in the
        // output.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== " + activity.getClass().getName() + " running ==");
    }
}
