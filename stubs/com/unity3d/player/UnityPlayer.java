/*
 * Stand-in for the Unity engine's UnityPlayer, with only the members the plug-in calls. It is
 * compiled for the build and tests and left out of the plug-in jar: a game's Unity build brings
 * the real engine.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    /**
     * Logs what the game would receive, as "gameObject.methodName: message" under the tag Unity.
     */
    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i("Unity", gameObject + "." + methodName + ": " + message);
    }
}
