/*
 * Hosts the Unity player. onCreate stores the activity and the application context in AppGlobals,
 * starts Fabric, and sets an InputUnityPlayer wired to this activity's InputAgent as the content
 * view. Lifecycle callbacks go to both the player and AppGlobals.lifecycle, and key, touch and
 * generic motion events the activity receives are injected into the player.
 */
package com.welletec.blockybronco;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;

import com.welletec.fatapptrunk.AppGlobals;
import com.unity3d.player.UnityPlayer;

import io.fabric.unity.android.FabricInitializer;

public class UnityPlayerActivity extends Activity {
    protected UnityPlayer unityPlayer;
    /**
     * Created with the activity and handed to the player in onCreate, so touches on the player's
     * view reach this agent.
     */
    @Keep
    protected InputAgent mInputAgent = new InputAgent();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Comes before setContentView, since window features cannot be requested once content is
        // added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // Set first in onCreate, before the player is created and before
        // AppGlobals.lifecycle.onCreate runs.
        AppGlobals.activity = this;
        AppGlobals.appContext = getApplicationContext();

        FabricInitializer.initializeFabric(this, FabricInitializer.Caller.Android);

        getWindow().setFormat(PixelFormat.RGBX_8888);

        unityPlayer = new InputUnityPlayer(this, mInputAgent);
        setContentView(unityPlayer);
        unityPlayer.requestFocus();
        // Called last, once the player is in place.
        AppGlobals.lifecycle.onCreate(savedInstanceState);
    }

    // Quit Unity
    @Override
    protected void onDestroy ()
    {
        // Lifecycle listeners hear of the destroy before the player quits.
        AppGlobals.lifecycle.onDestroy();
        unityPlayer.quit();
        super.onDestroy();
    }

    // Pause Unity
    @Override
    protected void onPause()
    {
        super.onPause();
        // The player pauses after the framework call and before AppGlobals.lifecycle is told;
        // onResume keeps the same order.
        unityPlayer.pause();
        AppGlobals.lifecycle.onPause();
    }

    // Resume Unity
    @Override
    protected void onResume()
    {
        super.onResume();
        unityPlayer.resume();
        AppGlobals.lifecycle.onResume();
    }

    // Notify Unity of the configuration change.
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        unityPlayer.configurationChanged(newConfig);
    }

    // Notify Unity of the focus change.
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        unityPlayer.windowFocusChanged(hasFocus);
    }

    // Force injection of multiple-key events by overriding dispatchKeyEvent().
    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        // ACTION_MULTIPLE key events skip normal dispatch and go straight to the player.
        if (event.getAction() == KeyEvent.ACTION_MULTIPLE)
            return unityPlayer.injectEvent(event);
        return super.dispatchKeyEvent(event);
    }

    // Pass any events not handled by (unfocused) views straight to UnityPlayer
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)     { return unityPlayer.injectEvent(event); }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)   { return unityPlayer.injectEvent(event); }
    @Override
    public boolean onTouchEvent(MotionEvent event)          { return unityPlayer.injectEvent(event); }
    @Override
    public boolean onGenericMotionEvent(MotionEvent event)  { return unityPlayer.injectEvent(event); }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are passed on after the framework has handled them.
        AppGlobals.lifecycle.onActivityResult(requestCode, resultCode, data);
    }
}
