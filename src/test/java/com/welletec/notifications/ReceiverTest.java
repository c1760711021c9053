/*
 * Sends two broadcasts to Receiver and checks the notifications it posts. Each is filed under its
 * ID_EXTRA, shows its title and text, uses the app's small icon and color, and opens
 * LauncherActivity with the game's tag and id copied from the broadcast. The second broadcast,
 * with a different tag and id, shows that each notification's pending intent keeps its own extras.
 */
package com.welletec.notifications;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ReceiverTest {

    @Test
    public void broadcastPostsNotificationThatOpensLauncherWithGameTagAndId() {
        Context context = RuntimeEnvironment.getApplication();
        Intent broadcast = new Intent(context, Receiver.class)
                .putExtra(Receiver.ID_EXTRA, 7)
                .putExtra(Receiver.TITLE_EXTRA, "Come back")
                .putExtra(Receiver.TEXT_EXTRA, "Your horse is rested")
                .putExtra(Receiver.GAME_DEFINED_TAG_EXTRA, "energy")
                .putExtra(Receiver.GAME_DEFINED_ID_EXTRA, 42);
        context.sendBroadcast(broadcast);
        // The broadcast is delivered on the main looper, so the looper is idled before the
        // notification is looked up.
        ShadowLooper.idleMainLooper();

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(7);
        assertEquals("Come back", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Your horse is rested", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Icon and color are compared by raw resource id, so they must match the app's generated
        // resource values.
        assertEquals(0x7f020084, notification.getSmallIcon().getResId());
        assertEquals(context.getResources().getColor(0x7f0d0035, null), notification.color);

        // The saved intent is the one the pending intent will fire, so its component and extras
        // are what the launcher receives.
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("com.welletec.blockybronco.LauncherActivity", opened.getComponent().getClassName());
        assertEquals("energy", opened.getStringExtra(Receiver.GAME_DEFINED_TAG_EXTRA));
        assertEquals(42, opened.getIntExtra(Receiver.GAME_DEFINED_ID_EXTRA, 0));

        // a second notification opens the launcher with its own tag and id
        context.sendBroadcast(new Intent(context, Receiver.class)
                .putExtra(Receiver.ID_EXTRA, 8)
                .putExtra(Receiver.GAME_DEFINED_TAG_EXTRA, "gift")
                .putExtra(Receiver.GAME_DEFINED_ID_EXTRA, 43));
        ShadowLooper.idleMainLooper();
        // If the two pending intents shared extras, this one would still carry energy and 42; gift
        // and 43 show it keeps its own.
        Intent second = shadowOf(shadowOf(manager).getNotification(8).contentIntent).getSavedIntent();
        assertEquals("gift", second.getStringExtra(Receiver.GAME_DEFINED_TAG_EXTRA));
        assertEquals(43, second.getIntExtra(Receiver.GAME_DEFINED_ID_EXTRA, 0));
    }
}
