package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for the Unity engine's UnityPlayer (not rebuilt here): only the field the project reads.
 * Unity sets it to the game's Activity; the example and the tests set it themselves.
 */
public class UnityPlayer {

    public static Activity currentActivity;
}
