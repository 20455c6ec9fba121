package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for the Unity engine's player activity, which hosts the game. The engine can't be had
 * here, so this is a plain activity; the game's calls reach BaseActivity's public methods directly.
 */
public class UnityPlayerActivity extends Activity {
}
