/*
 * Session lifecycle states, starting at IDLE; when restoring a dialog, only DOWNLOADING, PAUSED
 * and FAILED select a specific view.
 */
package com.caltanix.sdk.appupdate;

public enum CGAppUpdateState {
    IDLE,
    READY,
    DOWNLOADING,
    PAUSED,
    COMPLETED,
    FAILED,
    CANCELLED
}
