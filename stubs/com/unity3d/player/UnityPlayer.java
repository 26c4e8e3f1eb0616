/*
 * Stand-in for the Unity engine's com.unity3d.player.UnityPlayer: the engine is not rebuilt here.
 * UnitySendMessage keeps each message it is sent, in order, and prints it, so that the example
 * and the tests can read what the game's scripts would have received.
 */
package com.unity3d.player;

import java.util.ArrayList;
import java.util.List;

public final class UnityPlayer {

    /** Each message as {gameObject, method, message}, oldest first. */
    public static final List<String[]> messages = new ArrayList<>();

    private UnityPlayer() {
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        synchronized (messages) {
            messages.add(new String[]{gameObject, method, message});
        }
        System.out.println("UnitySendMessage(" + gameObject + ", " + method + ", " + message + ")");
    }
}
