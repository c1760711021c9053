/*
 * Checks LauncherActivity's two paths. As task root, it keeps the launch intent's extras in
 * LauncherActivity.intentExtras and starts UnityPlayerActivity in a new, cleared task without
 * animation. Otherwise, it finishes and starts nothing. Task root is set on the shadow before
 * setup, because setup runs onCreate.
 */
package com.welletec.blockybronco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    @Test
    public void taskRootKeepsExtrasAndStartsPlayerInClearedTask() {
        Intent launch = new Intent(Intent.ACTION_MAIN).putExtra("com.welletec.notifications.TagFromGame", "daily");
        ActivityController<LauncherActivity> controller = Robolectric.buildActivity(LauncherActivity.class, launch);
        shadowOf(controller.get()).setIsTaskRoot(true);
        Activity launcher = controller.setup().get();

        // intentExtras is static, so the extras stay readable after the launcher has handed over
        // to the player.
        assertEquals("daily", LauncherActivity.intentExtras.get().getString("com.welletec.notifications.TagFromGame"));
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(UnityPlayerActivity.class.getName(), started.getComponent().getClassName());
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        // Masking with the three flags checks that each one is set while allowing any others.
        assertEquals(flags, started.getFlags() & flags);
    }

    @Test
    public void notTaskRootFinishes() {
        ActivityController<LauncherActivity> controller = Robolectric.buildActivity(LauncherActivity.class);
        shadowOf(controller.get()).setIsTaskRoot(false);
        Activity launcher = controller.setup().get();
        // No activity is started at all on this path, not even the player.
        assertTrue(launcher.isFinishing());
        assertEquals(null, shadowOf(launcher).getNextStartedActivity());
    }
}
