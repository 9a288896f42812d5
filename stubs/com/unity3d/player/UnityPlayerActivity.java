/*
 * Stand-in for the Unity engine's host activity (com.unity3d.player.UnityPlayerActivity). The
 * engine is not part of this build: this is a plain Activity, so that the app's activity runs.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
