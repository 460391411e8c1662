/*
 * Keeps at most one update dialog active. Each show call first dismisses the current dialog, then
 * creates a dialog controller bound to a session and activity and records it as active.
 * Session-scoped updates apply only while that dialog is showing and belongs to the same session
 * object, so calls for an older session are ignored. Clicks and closes are relayed to the Listener
 * with the session, and a close clears the active reference.
 */
package com.caltanix.sdk.appupdate;

import android.app.Activity;

final class CGAppUpdateUIController {

    interface Listener {
        void onPrimaryClick(CGAppUpdateSession session);

        void onClosed(CGAppUpdateSession session);
    }

    private final Listener listener;
    private CGAppUpdateDialogController activeDialogController;

    CGAppUpdateUIController(Listener listener) {
        this.listener = listener;
    }

    void show(final CGAppUpdateSession session, Activity activity) {
        dismiss();
        CGAppUpdateDialogController controller = createDialogController(session, activity);
        // If show() throws, clear drops the reference only if it still points at this controller,
        // and the exception is rethrown to the caller.
        activeDialogController = controller;
        try {
            controller.show();
        } catch (RuntimeException e) {
            clear(controller);
            throw e;
        }
    }

    void showRestored(final CGAppUpdateSession session,
                      Activity activity,
                      CGAppUpdateState state,
                      CGAppUpdateProgress progress) {
        dismiss();
        CGAppUpdateDialogController controller = createDialogController(session, activity);
        activeDialogController = controller;
        try {
            controller.show();
            // Any other state leaves the dialog in the view that show() sets up.
            if (state == CGAppUpdateState.DOWNLOADING) {
                controller.showDownloading();
            } else if (state == CGAppUpdateState.PAUSED) {
                controller.showPaused();
            } else if (state == CGAppUpdateState.FAILED) {
                controller.showRetry();
            }
            // Progress is applied after the state view, so the restored dialog shows the last
            // known percent.
            if (progress != null) {
                controller.updateProgress(progress);
            }
        } catch (RuntimeException e) {
            clear(controller);
            throw e;
        }
    }

    boolean isShowing() {
        // Needs both an active controller and a dialog that still reports itself as showing.
        return activeDialogController != null && activeDialogController.isShowing();
    }

    void updateProgress(CGAppUpdateSession session, CGAppUpdateProgress progress) {
        if (isCurrentSession(session)) {
            activeDialogController.updateProgress(progress);
        }
    }

    void showDownloading(CGAppUpdateSession session) {
        if (isCurrentSession(session)) {
            activeDialogController.showDownloading();
        }
    }

    void showPaused(CGAppUpdateSession session) {
        if (isCurrentSession(session)) {
            activeDialogController.showPaused();
        }
    }

    void showRetry(CGAppUpdateSession session) {
        if (isCurrentSession(session)) {
            activeDialogController.showRetry();
        }
    }

    void dismiss() {
        if (activeDialogController != null) {
            // After dismissal the reference is nulled, so later session-scoped updates become
            // no-ops.
            activeDialogController.dismiss();
            activeDialogController = null;
        }
    }

    private void clear(CGAppUpdateDialogController controller) {
        // The identity check keeps a late close or failure from an older dialog from clearing a
        // newer active one.
        if (activeDialogController == controller) {
            activeDialogController = null;
        }
    }

    /**
     * Sessions are compared by reference, not by content.
     */
    private boolean isCurrentSession(CGAppUpdateSession session) {
        return session != null
                && activeDialogController != null
                && activeDialogController.isShowing()
                && activeDialogController.getSession() == session;
    }

    private CGAppUpdateDialogController createDialogController(final CGAppUpdateSession session, Activity activity) {
        return new CGAppUpdateDialogController(session, activity, new CGAppUpdateDialogController.Listener() {
            @Override
            public void onPrimaryClick(CGAppUpdateDialogController controller) {
                listener.onPrimaryClick(session);
            }

            @Override
            public void onClosed(CGAppUpdateDialogController controller) {
                // Clearing first means that, while the listener runs, isShowing() and the
                // session-scoped updates already treat this dialog as gone.
                clear(controller);
                listener.onClosed(session);
            }
        });
    }
}
