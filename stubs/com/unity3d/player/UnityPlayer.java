// Stand-in for the Unity engine's com.unity3d.player.UnityPlayer, with only what the plugin calls.
// In a game, Unity supplies the real class; the plugin's jar does not hold this one.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;

    /**
     * This stub only prints the call to standard output, unlike Unity, which passes the message to
     * that method on the named GameObject.
     */
    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        System.out.println("UnitySendMessage " + gameObject + "." + methodName + " " + message);
    }
}
