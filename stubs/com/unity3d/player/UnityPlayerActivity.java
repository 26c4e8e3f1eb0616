/*
 * Stand-in for the Unity engine's com.unity3d.player.UnityPlayerActivity: a plain Activity, since
 * the engine that would render the game's screens is not rebuilt here.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
