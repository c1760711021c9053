/*
 * Subclasses UnityPlayer so that view size changes and touch events reach an InputAgent before
 * UnityPlayer's own handling.
 */
package com.welletec.blockybronco;

import android.content.ContextWrapper;
import android.view.MotionEvent;

import com.unity3d.player.UnityPlayer;

public class InputUnityPlayer extends UnityPlayer {

    private final InputAgent inputAgent;

    public InputUnityPlayer(ContextWrapper contextWrapper, InputAgent agent) {
        super(contextWrapper);
        inputAgent = agent;
    }

    @Override
    public void onSizeChanged(int newx, int newy, int oldx, int oldy)
    {
        // Updated first so the agent scales later touches to the new size.
        inputAgent.setScreenSize(newx, newy);
        super.onSizeChanged(newx, newy, oldx, oldy);
    }

    @Override
    public boolean onTouchEvent(MotionEvent me) {
        // The agent's result is ignored; the return value comes from UnityPlayer.
        inputAgent.processMotionEvent(me);
        return super.onTouchEvent(me);
    }
}
