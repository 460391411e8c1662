/*
 * Stand-in for the CrashSight crash-reporting SDK (an outside service): the platform's current
 * activity is the Unity player's.
 */
package com.uqm.crashsight.core.api;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

public class CrashSightPlatform {
    public static Activity getActivity() {
        return UnityPlayer.currentActivity;
    }
}
