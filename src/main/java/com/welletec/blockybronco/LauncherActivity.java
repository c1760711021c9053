/*
 * Saves the launching intent's extras in a static reference, then either starts
 * UnityPlayerActivity in a fresh task when this activity is the task root, or just finishes.
 */
package com.welletec.blockybronco;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Keep;

import java.util.concurrent.atomic.AtomicReference;

public class LauncherActivity extends Activity {

    @Keep public static AtomicReference<Bundle> intentExtras = new AtomicReference<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Stored before the branch, so it happens in both cases; getExtras can be null, and then
        // null is stored.
        intentExtras.set(getIntent().getExtras());

        if (isTaskRoot()) {
            Intent intent = new Intent(this, UnityPlayerActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        } else {
            finish();
        }
    }
}
