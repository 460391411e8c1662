/*
 * Stand-in for the Unity engine's game view. It holds the engine's virtual send button under id
 * 1057292290.
 */
package com.unity3d.player;

import android.content.Context;
import android.widget.Button;
import android.widget.FrameLayout;

public class k extends FrameLayout {
    public k(Context context) {
        super(context);
        Button sendButton = new Button(context);
        sendButton.setId(1057292290);
        addView(sendButton);
    }
}
