// A plain stand-in for the Unity engine, which sets currentActivity to the game's Activity.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    /**
     * Stays null here until a test assigns it.
     */
    public static Activity currentActivity;
}
