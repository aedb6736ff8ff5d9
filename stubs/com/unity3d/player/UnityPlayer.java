/*
 * Stand-in for the Unity engine's UnityPlayer (the engine is not rebuilt here). UnitySendMessage
 * logs one line per message, under the tag "Unity", so that a run and the tests can read what the
 * game's scripts would receive.
 */
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer
{
	public static void UnitySendMessage(String object, String method, String arg)
	{
		Log.i("Unity", object + "." + method + "(" + arg + ")");
	}
}
