package com.welletec.fatapptrunk;

import com.unity3d.player.UnityPlayer;

/**
 * Hands messages from the Java modules to the game's objects.
 */
public final class UnityHelper {
    private UnityHelper() {}

    public static void sendMessage(String gameObject, String method, String message) {
        // The game looks up the object and the method by name; the message is always a string.
        UnityPlayer.UnitySendMessage(gameObject, method, message);
    }
}
