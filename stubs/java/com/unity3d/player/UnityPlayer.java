/*
 * Stand-in for the Unity engine's UnityPlayer, which is not rebuilt here. It holds the activity
 * that the plug-ins use, and UnitySendMessage only logs what a plug-in sends to a game object.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("UnityPlayer", "UnitySendMessage " + gameObject + " " + method + " " + message);
    }
}
