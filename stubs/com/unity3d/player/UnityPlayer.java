package com.unity3d.player;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Unity engine's UnityPlayer: UnitySendMessage calls a method of a game object
 * in the engine. Here it prints each message and keeps it, as what the game received.
 */
public class UnityPlayer {

    public static final List<String> sentMessages = new ArrayList<>();

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        String line = gameObject + "." + methodName + "(" + message + ")";
        System.out.println("[game] " + line);
        sentMessages.add(line);
    }
}
