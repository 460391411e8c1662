/*
 * A dialog whose whole content is an indeterminate ProgressBar in the given theme; it stays hidden
 * until the caller calls show.
 */
package com.caltanix.sdk.utils.view;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

/**
 * A spinner shown while a page loads.
 */
public class DDCommonLoadingDialog extends Dialog {
    public DDCommonLoadingDialog(Context context, int themeResId) {
        super(context, themeResId);
        setContentView(new ProgressBar(context));
    }
}
