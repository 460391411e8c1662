/*
 * Stand-in for the Unity engine's player: the game view (field b, of type k), the soft-input
 * dialog the engine opens for a text field (field mSoftInput, of type I) and the preserved splash
 * content it hides after an activity result. No engine runs behind it.
 */
package com.unity3d.player;

import android.app.Activity;
import android.view.View;

public class UnityPlayer {
    public static Activity currentActivity;

    private final k b;
    public I mSoftInput;
    private boolean preservedContentShown = true;

    public UnityPlayer(Activity activity) {
        currentActivity = activity;
        b = new k(activity);
    }

    public View getView() {
        return b;
    }

    /**
     * Opens the soft-input dialog for a text field, as the engine does when the game focuses one.
     */
    public void showSoftInput(String initialText) {
        mSoftInput = new I(currentActivity, initialText);
        mSoftInput.h.show();
    }

    private void hidePreservedContent() {
        preservedContentShown = false;
    }
}
