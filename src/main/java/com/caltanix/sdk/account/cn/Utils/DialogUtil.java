/*
 * Builds dialogs for the CN account views.
 */
package com.caltanix.sdk.account.cn.Utils;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

/**
 * Dialogs of the CN account views.
 */
public class DialogUtil {

    /**
     * A dialog showing the view, without title and with the navigation bar hidden.
     */
    public static Dialog buildNoNavigationDialog(Context context, View view) {
        Dialog dialog = new Dialog(context);
        // Must come before setContentView, because Android rejects window features once content is
        // added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        // With immersive sticky, a swipe brings the navigation bar back for a moment and it hides
        // again by itself.
        dialog.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        return dialog;
    }
}
