/*
 * Stand-in for the Unity engine's soft-input helper: a dialog (field h) with a text field and a
 * confirm button, reached as h.c.a.
 */
package com.unity3d.player;

import android.app.Dialog;
import android.content.Context;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class I {
    public final H h;

    public I(Context context, String initialText) {
        h = new H(context, initialText);
    }

    static class H extends Dialog {
        final C c;

        H(Context context, String initialText) {
            super(context);
            LinearLayout layout = new LinearLayout(context);
            EditText text = new EditText(context);
            text.setText(initialText);
            c = new C(new Button(context));
            layout.addView(text);
            layout.addView(c.a);
            setContentView(layout);
            text.requestFocus();
        }
    }

    static class C {
        final Button a;

        C(Button a) {
            this.a = a;
        }
    }
}
