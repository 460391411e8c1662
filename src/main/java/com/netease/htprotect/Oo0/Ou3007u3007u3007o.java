/*
 * Runnable that holds a Context and, when run, passes it to Ou3007o8ooOou3007.access$3200,
 * ignoring any Exception that call throws.
 */
package com.netease.htprotect.Oo0;

import android.content.Context;

final class Ou3007u3007u3007o implements Runnable {
    final Context O8〇oO8〇88;

    Ou3007u3007u3007o(Context context) {
        this.O8〇oO8〇88 = context;
    }

    @Override
    public final void run() {
        try {
            Ou3007o8ooOou3007.access$3200(this.O8〇oO8〇88);
        } catch (Exception unused) {
        }
    }
}
